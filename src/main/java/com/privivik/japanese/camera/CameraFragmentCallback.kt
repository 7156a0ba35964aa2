/*
 * Receives CameraView events for CameraFragment, and only picture capture does any work. It shows
 * a toast, then on the fragment's background handler writes the JPEG bytes to picture.jpg in the
 * app's external Pictures directory, overwriting the previous capture. It then passes the file to
 * compressorImage; a write failure stops there.
 */
package com.privivik.japanese.camera

import android.os.Environment
import android.widget.Toast

import com.privivik.japanese.R
import com.privivik.japanese.camera.view.CameraView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class CameraFragmentCallback internal constructor(private val fragment: CameraFragment) : CameraView.Callback() {

    override fun onCameraOpened(cameraView: CameraView) {
    }

    override fun onCameraClosed(cameraView: CameraView) {
    }

    override fun onPictureTaken(cameraView: CameraView, data: ByteArray) {
        // Drops the picture if the fragment is no longer attached.
        if (fragment.context == null) return
        Toast.makeText(cameraView.context, R.string.picture_taken, Toast.LENGTH_SHORT).show()
        val context = fragment.requireContext()
        fragment.backgroundHandler.post {
            val file = File(
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picture.jpg"
            )
            try {
                FileOutputStream(file).use { os ->
                    os.write(data)
                    os.flush()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return@post
            }
            fragment.compressorImage(file)
        }
    }
}
