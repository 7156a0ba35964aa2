package com.privivik.japanese.camera.view

import android.content.Context
import android.hardware.Camera
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.privivik.japanese.camera.google.base.AspectRatio
import com.privivik.japanese.camera.google.base.Constants
import java.io.IOException
import kotlin.math.abs

/**
 * The camera preview: [start] opens the device's back camera (or its only one) and shows its
 * picture, [takePicture] hands the JPEG bytes to the callbacks, [stop] closes the camera. On a
 * device without a camera, or when it cannot be opened, the callbacks are told it is closed.
 */
@Suppress("DEPRECATION")
class CameraView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs), SurfaceHolder.Callback {

    /** What the camera reports; every method does nothing unless overridden. */
    abstract class Callback {
        open fun onCameraOpened(cameraView: CameraView) {}
        open fun onCameraClosed(cameraView: CameraView) {}
        open fun onPictureTaken(cameraView: CameraView, data: ByteArray) {}
    }

    private val callbacks = ArrayList<Callback>()
    private val surfaceView = SurfaceView(context)
    private var camera: Camera? = null
    private var surfaceReady = false

    /** One of Constants.FLASH_*; applied now if the camera is open, else when it opens. */
    var flash: Int = Constants.FLASH_AUTO
        set(value) {
            field = value
            camera?.let { applyParameters(it) }
        }

    var aspectRatio: AspectRatio = Constants.DEFAULT_ASPECT_RATIO
        set(value) {
            field = value
            camera?.let {
                it.stopPreview()
                applyParameters(it)
                if (surfaceReady) startPreview(it)
            }
        }

    init {
        addView(surfaceView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        surfaceView.holder.addCallback(this)
    }

    fun addCallback(callback: Callback) {
        callbacks.add(callback)
    }

    fun start() {
        if (camera != null) return
        val opened = try {
            openCamera()
        } catch (e: RuntimeException) {
            // In use by another app, or refused by the system.
            e.printStackTrace()
            null
        }
        if (opened == null) {
            callbacks.forEach { it.onCameraClosed(this) }
            return
        }
        camera = opened
        applyParameters(opened)
        if (surfaceReady) startPreview(opened)
        callbacks.forEach { it.onCameraOpened(this) }
    }

    fun stop() {
        val c = camera ?: return
        camera = null
        c.stopPreview()
        c.release()
        callbacks.forEach { it.onCameraClosed(this) }
    }

    /** Does nothing while the camera is closed. */
    fun takePicture() {
        val c = camera ?: return
        c.takePicture(null, null) { data, _ ->
            callbacks.forEach { it.onPictureTaken(this, data) }
            // The preview stops after a capture; it goes on unless the camera was closed meanwhile.
            if (camera === c && surfaceReady) c.startPreview()
        }
    }

    private fun openCamera(): Camera? {
        val count = Camera.getNumberOfCameras()
        if (count == 0) return null
        val info = Camera.CameraInfo()
        for (id in 0 until count) {
            Camera.getCameraInfo(id, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return Camera.open(id)
        }
        return Camera.open(0)
    }

    private fun applyParameters(c: Camera) {
        try {
            val parameters = c.parameters
            val mode = when (flash) {
                Constants.FLASH_OFF -> Camera.Parameters.FLASH_MODE_OFF
                Constants.FLASH_ON -> Camera.Parameters.FLASH_MODE_ON
                Constants.FLASH_TORCH -> Camera.Parameters.FLASH_MODE_TORCH
                Constants.FLASH_RED_EYE -> Camera.Parameters.FLASH_MODE_RED_EYE
                else -> Camera.Parameters.FLASH_MODE_AUTO
            }
            if (parameters.supportedFlashModes?.contains(mode) == true) parameters.flashMode = mode
            val ratio = aspectRatio.toFloat()
            parameters.supportedPreviewSizes?.minByOrNull { abs(it.width.toFloat() / it.height - ratio) }?.let {
                parameters.setPreviewSize(it.width, it.height)
            }
            parameters.supportedPictureSizes?.filter { abs(it.width.toFloat() / it.height - ratio) < 0.01f }
                ?.maxByOrNull { it.width * it.height }?.let { parameters.setPictureSize(it.width, it.height) }
            c.parameters = parameters
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
    }

    private fun startPreview(c: Camera) {
        try {
            c.setPreviewDisplay(surfaceView.holder)
            c.startPreview()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        camera?.let { startPreview(it) }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        camera?.stopPreview()
    }
}
