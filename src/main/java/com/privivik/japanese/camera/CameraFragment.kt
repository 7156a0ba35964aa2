/*
 * Runs the camera screen: it shows a live preview and lets the user capture a photo or pick one
 * from the gallery, then compresses the image and passes its path to the host activity. A capture
 * goes through CameraView to CameraFragmentCallback, which writes the bytes on backgroundHandler
 * and calls compressorImage. A gallery pick goes through the permission check, ACTION_PICK,
 * onActivityResult and getPath before reaching compressorImage. ocrFilePath is set by
 * ocrInitCallback and is non-blank only when local Japanese trained data passes the size check; it
 * lets capture run offline and is sent along with every compressed image. The camera starts in
 * onResume and stops in onPause.
 */
package com.privivik.japanese.camera

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.camera.google.base.AspectRatio
import com.privivik.japanese.camera.google.base.Constants
import com.privivik.japanese.camera.untils.OcrInitAsyncTask
import com.privivik.japanese.camera.view.CameraView
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.fragment.UpgradeBSDFragment
import com.privivik.japanese.listener.AdsEventCallback
import com.privivik.japanese.listener.PictureTakenCallback
import com.privivik.japanese.listener.StringCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.utils.AlertHelper
import com.privivik.japanese.utils.isNetWork

import id.zelory.compressor.Compressor

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.lang.ref.WeakReference

class CameraFragment : BaseFragment(), View.OnClickListener {

    private lateinit var zoomIb: ImageButton
    /**
     * false means the view uses Constants.DEFAULT_ASPECT_RATIO; true means 16:9. Each zoom_ib
     * click flips it.
     */
    private var isZoom = false
    private lateinit var flashIb: ImageButton
    /**
     * Index shared by FLASH_OPTIONS and FLASH_ICONS, so the icon and the camera flash mode always
     * change together.
     */
    private var mCurrentFlash: Int = 0
    private var listener: PictureTakenCallback? = null
    private lateinit var mCameraView: CameraView
    private lateinit var btnDownloadOcr: AppCompatButton
    /**
     * Created lazily by backgroundHandler; onDestroy quits its looper and resets it to null.
     */
    private var mBackgroundHandler: Handler? = null
    /**
     * Directory that holds tessdata when the trained data has been verified, otherwise blank. When
     * non-blank, it allows capture and gallery picks without a network.
     */
    private var ocrFilePath = ""
    /**
     * Root passed to every OcrInitAsyncTask run; stays empty when external storage is not mounted,
     * and downloadOcr then passes the empty string.
     */
    private var ocrPath: String = ""
    private var mDisposable: CompositeDisposable? = null
    /**
     * Makes onResume issue the system camera request at most once per fragment instance, so a
     * denial does not trigger the prompt again on every resume.
     */
    private var isCameraPermissionRequested = false

    /**
     * Receives a directory path from OcrInitAsyncTask; a blank value means no data, and any other
     * value is checked for tessdata/jpn.traineddata before it is accepted.
     */
    private val ocrInitCallback = object : StringCallback {

        override fun execute(prog: String) {
            // A result that arrives after detach changes neither the views nor ocrFilePath.
            if (isDetached) {
                return
            } else {
                if (prog.trim().isEmpty()) {
                    btnDownloadOcr.visibility = View.VISIBLE
                    btnDownloadOcr.isEnabled = true
                    ocrFilePath = ""
                } else {
                    val tessDir = File("$prog/tessdata")
                    val data = if (tessDir.exists()) {
                        val array = tessDir.listFiles()
                        array?.firstOrNull {
                            !it.isDirectory && it.name == "jpn.traineddata"
                        }
                    } else null
                    // length() is in bytes, and integer division gives KiB. A 31,000,000-byte file
                    // gives 30273 > 30000 and counts as downloaded; a 30,000,000-byte file gives
                    // 29296 and does not. A missing file makes data null.
                    val isDownloaded = data != null && (data.length() / 1024) > 30000
                    if (isDownloaded) {
                        btnDownloadOcr.visibility = View.GONE
                        btnDownloadOcr.isEnabled = false
                        ocrFilePath = prog
                    } else {
                        // A file that is too small or absent brings the download button back and
                        // clears ocrFilePath.
                        btnDownloadOcr.visibility = View.VISIBLE
                        btnDownloadOcr.isEnabled = true
                        ocrFilePath = ""
                    }
                }
            }
        }

    }

    /**
     * A [Handler] for running tasks in the background.
     */
    val backgroundHandler: Handler
        get() {
            // Starts one HandlerThread on first access; later calls reuse it until onDestroy quits
            // its looper.
            if (mBackgroundHandler == null) {
                val thread = HandlerThread("background")
                thread.start()
                mBackgroundHandler = Handler(thread.looper)
            }
            return mBackgroundHandler!!
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_camera, container, false)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement PictureTakenCallback.
        listener = context as PictureTakenCallback
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mCameraView = view.findViewById(R.id.camera)
        flashIb = view.findViewById(R.id.flash_ib)
        zoomIb = view.findViewById(R.id.zoom_ib)
        btnDownloadOcr = view.findViewById(R.id.btn_download_ocr)
        val takePictureFab: FloatingActionButton = view.findViewById(R.id.take_picture_fab)

        zoomIb.setOnClickListener(this)
        flashIb.setOnClickListener(this)
        takePictureFab.setOnClickListener(this)
        view.findViewById<ImageButton>(R.id.back_ib).setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.btn_gallery).setOnClickListener(this)
        btnDownloadOcr.setOnClickListener(this)

        // Must run after the views are found above, because initUi uses mCameraView and flashIb.
        initUi()
        val storageDirectory = getStorageDirectory()
        if (storageDirectory != null) {
            ocrPath = storageDirectory.toString()
            // The first check runs with the fourth argument true; downloadOcr runs the same task
            // with false. Both report to ocrInitCallback.
            OcrInitAsyncTask(WeakReference<Context>(context), "jpn", "Japanese", true, 0, ocrInitCallback).execute(ocrPath)
        }
    }

    /**
     * Initialized when the fragment is constructed and keeps a reference to this fragment for
     * compressorImage and backgroundHandler.
     */
    private val mCallback: CameraFragmentCallback = CameraFragmentCallback(this)

    private fun initUi() {
        mCameraView.addCallback(mCallback)
        // Resets to index 0 so the icon and the camera mode agree after the view is recreated.
        mCurrentFlash = 0
        flashIb.setImageResource(FLASH_ICONS[mCurrentFlash])
        mCameraView.flash = FLASH_OPTIONS[mCurrentFlash]
        if (context != null && requireContext().packageManager
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
        ) {
            flashIb.visibility = View.VISIBLE
        } else {
            flashIb.visibility = View.GONE
        }
        // Only a hint; capture is still allowed offline when ocrFilePath is non-blank.
        if (!isNetWork(context)) {
            Toast.makeText(context, R.string.message_suggestion_ocr_no_internet, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called from the background handler after a capture and from the main thread after a gallery
     * pick. Compression runs on the io scheduler and the result arrives on the main thread. The
     * disposable is created lazily and cleared in onDestroy, which drops pending results. Returns
     * silently when detached.
     */
    fun compressorImage(fileImage: File) {
        val fragmentContext = context ?: return
        if (mDisposable == null) {
            mDisposable = CompositeDisposable()
        }
        mDisposable?.add(
            Compressor(fragmentContext).compressToFileAsFlowable(fileImage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ file ->
                    listener?.onPostCompressor(file.absolutePath, ocrFilePath)
                }, { throwable ->
                    throwable?.let {
                        it.printStackTrace()
                        Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                    }
                }))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back_ib -> listener?.onBack()
            R.id.take_picture_fab -> {
                // Capture needs premium, a premium day, or a positive numDetectImage count;
                // otherwise the premium dialog is shown. getImageFormGallery applies the same
                // gate.
                if (preferencesHelper.isPremium || preferencesHelper.isPremiumDay || preferencesHelper.numDetectImage > 0) {
                    if (isNetWork(context) || !ocrFilePath.trim().isEmpty()) {
                        // onPreCompressor is called before takePicture, so the host is notified
                        // before the picture reaches CameraFragmentCallback.
                        listener?.onPreCompressor()
                        mCameraView.takePicture()
                    } else {
                        Toast.makeText(context, R.string.detect_image_invalid, Toast.LENGTH_SHORT).show()
                    }
                    // Tracked whenever the quota gate passes, even if the offline toast was shown
                    // instead of a capture.
                    trackEvent("click", "capture", "camera")
                } else {
                    showDialogPremium()
                }
            }
            R.id.btn_gallery -> {
                checkPermissionAndPickImage()
            }
            R.id.flash_ib -> {
                // Cycles the modes in order, for example (2 + 1) % 3 = 0 wraps from the last mode
                // back to the first.
                mCurrentFlash = (mCurrentFlash + 1) % FLASH_OPTIONS.size
                flashIb.setImageResource(FLASH_ICONS[mCurrentFlash])
                mCameraView.flash = FLASH_OPTIONS[mCurrentFlash]
            }
            R.id.zoom_ib -> {
                if (isZoom) {
                    mCameraView.aspectRatio = Constants.DEFAULT_ASPECT_RATIO
                    zoomIb.setImageResource(R.drawable.ic_zoom_out)
                } else {
                    mCameraView.aspectRatio = AspectRatio.of(16, 9)
                    zoomIb.setImageResource(R.drawable.ic_zoom_in)
                }
                // Flipped after the ratio and icon are set, so the next click takes the other
                // branch.
                isZoom = isZoom.not()
            }
            R.id.btn_download_ocr -> {
                downloadOcr()
            }
        }
    }

    /**
     * The first callback asks the host for a rewarded video only if it implements
     * AdsEventCallback. The second shows UpgradeBSDFragment in the child fragment manager and
     * tracks the click.
     */
    private fun showDialogPremium() {
        AlertHelper.showCustomDialog(
            requireContext(),
            getString(R.string.title_no_scans_image, preferencesHelper.limitImage),
            getString(R.string.upgrade_scan_image),
            getString(R.string.xem_qc_de_dung_thu),
            getString(R.string.title_upgrade),
            getString(R.string.no)
            , object : VoidCallback {
                override fun execute() {
                    (context as? AdsEventCallback)?.onShowRewardedVideo()
                }
            }, object : VoidCallback {
                override fun execute() {
                    val upgradeBSD = UpgradeBSDFragment()
                    upgradeBSD.show(childFragmentManager, upgradeBSD.tag)
                    trackEvent("click", "upgrade", "camera")
                }
            }, null)
    }

    /**
     * When online, it reruns the OCR task and disables the button until ocrInitCallback either
     * hides it or re-enables it. When offline, it shows a non-cancelable dialog whose positive
     * button calls downloadOcr again, so the user can retry until a network is present or they
     * cancel.
     */
    private fun downloadOcr() {
        if (isNetWork(context)) {
            OcrInitAsyncTask(WeakReference<Context>(context), "jpn", "Japanese", false, 0, ocrInitCallback).execute(ocrPath)
            btnDownloadOcr.isEnabled = false
        } else {
            val builder = AlertDialog.Builder(requireContext())
            builder.setTitle(R.string.error_no_internet)
                .setMessage(R.string.message_download_data_ocr)
                .setPositiveButton(android.R.string.yes) { _, _ ->
                    downloadOcr()
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show()
        }
    }

    /**
     * Returns null when storage is not mounted or the fragment is detached.
     */
    private fun getStorageDirectory(): File? {
        val state = Environment.getExternalStorageState()
        if (state == Environment.MEDIA_MOUNTED && context != null)
            return requireContext().getExternalFilesDir(Environment.MEDIA_MOUNTED)
        return null
    }

    private fun checkPermissionAndPickImage() {
        if (context == null) return
        if (ActivityCompat.checkSelfPermission(
                requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            try {
                (activity as? BaseActivity)?.isStartActivity = true
                requestPermissions(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    REQUEST_PICK_FROM_GALLERY
                )
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }
        } else {
            getImageFormGallery()
        }
    }

    /**
     * There are three cases. If the permission is granted, the camera starts. If a rationale is
     * needed, ConfirmationDialogFragment shows and its OK button asks again. Otherwise the system
     * request is made once. After that single request, later resumes without the permission do
     * nothing, and the camera stays stopped.
     */
    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            mCameraView.start()
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                requireActivity(), Manifest.permission.CAMERA
            )
        ) {
            ConfirmationDialogFragment
                .newInstance(
                    R.string.camera_permission_confirmation,
                    arrayOf(Manifest.permission.CAMERA),
                    REQUEST_CAMERA_PERMISSION,
                    R.string.camera_permission_not_granted
                )
                .show(childFragmentManager, FRAGMENT_DIALOG)
        } else if (!isCameraPermissionRequested) {
            isCameraPermissionRequested = true
            (activity as? BaseActivity)?.isStartActivity = true
            requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                REQUEST_CAMERA_PERMISSION
            )
        }
    }

    private fun getImageFormGallery() {
        if (preferencesHelper.isPremium || preferencesHelper.isPremiumDay || preferencesHelper.numDetectImage > 0) {
            try {
                // Opening the picker needs a network or local OCR data. ActivityNotFoundException
                // is caught when no app handles ACTION_PICK.
                if (isNetWork(context) || !ocrFilePath.trim().isEmpty()) {
                    val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    startActivityForResult(photoPickerIntent, PICK_IMAGE_REQUEST)
                } else {
                    Toast.makeText(context, R.string.detect_image_invalid, Toast.LENGTH_SHORT).show()
                }
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                Toast.makeText(context, R.string.not_support_features, Toast.LENGTH_SHORT).show()
            }
        } else {
            showDialogPremium()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful picks with a Uri go on; an unresolvable path quietly ends the flow.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data
            if (uri != null) {
                val path = getPath(uri) ?: return
                val fileImage = File(path)
                compressorImage(fileImage)
            }
        }
    }

    /**
     * Resolves a content Uri to a file path through the DATA column and reads only the first row.
     * Returns null when detached, when the query returns no cursor, or when the cursor has no row
     * or no DATA column.
     */
    private fun getPath(uri: Uri): String? {
        if (context == null) return null
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor: Cursor? = requireContext().contentResolver.query(uri, projection, null, null, null)
        if (cursor != null) {
            try {
                val column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                if (column_index < 0 || !cursor.moveToFirst()) return null
                return cursor.getString(column_index)
            } finally {
                cursor.close()
            }
        }
        return null
    }

    override fun onPause() {
        // Stopped before super, mirroring the start in onResume.
        mCameraView.stop()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Empty results mean the request was interrupted; treated as cancelled.
        if (grantResults.isEmpty()) return
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Each request asks for exactly one permission, so any other non-empty array size throws.
            if (permissions.size != 1 || grantResults.size != 1) {
                throw RuntimeException("Error on requesting camera permission.")
            }
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // A denial only shows a toast; the camera stays stopped.
                Toast.makeText(context, R.string.camera_permission_not_granted, Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == REQUEST_PICK_FROM_GALLERY) {
            if (permissions.size != 1 || grantResults.size != 1) {
                throw RuntimeException("Error on requesting camera permission.")
            }
            // When the permission is granted, the picker opens at once through the same quota and
            // network gate.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, R.string.error_permission_gallery_deny, Toast.LENGTH_SHORT).show()
            } else {
                //pick file
                getImageFormGallery()
            }
        }
    }

    override fun onDestroy() {
        // Cleared first, so compression results that are still pending never reach the listener
        // after destroy.
        mDisposable?.clear()
        super.onDestroy()
        if (mBackgroundHandler != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // quitSafely lets posts that are already due, such as a pending file write, run
                // before the thread ends; quit on older APIs discards them.
                mBackgroundHandler!!.looper.quitSafely()
            } else {
                mBackgroundHandler!!.looper.quit()
            }
            mBackgroundHandler = null
        }
    }

    /**
     * Asks the user to confirm a permission request.
     */
    class ConfirmationDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Throws when the dialog was not created through newInstance.
            val args = this.arguments!!
            return AlertDialog.Builder(requireContext())
                .setMessage(args.getInt(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    val permissions = args.getStringArray(ARG_PERMISSIONS)
                        ?: throw IllegalArgumentException()
                    (activity as? BaseActivity)?.isStartActivity = true
                    requestPermissions(permissions, args.getInt(ARG_REQUEST_CODE))
                }
                .setNegativeButton(android.R.string.cancel) { dialog, which ->
                    Toast.makeText(
                        context, args.getInt(ARG_NOT_GRANTED_MESSAGE), Toast.LENGTH_SHORT
                    ).show()
                }
                .create()
        }

        companion object {

            private const val ARG_MESSAGE = "message"
            private const val ARG_PERMISSIONS = "permissions"
            private const val ARG_REQUEST_CODE = "request_code"
            private const val ARG_NOT_GRANTED_MESSAGE = "not_granted_message"

            fun newInstance(
                message: Int,
                permissions: Array<String>,
                requestCode: Int,
                notGrantedMessage: Int
            ): ConfirmationDialogFragment {
                // Stores all four values in arguments so that a recreated dialog shows the same
                // text and request code.
                val fragment = ConfirmationDialogFragment()
                val args = Bundle()
                args.putInt(ARG_MESSAGE, message)
                args.putStringArray(ARG_PERMISSIONS, permissions)
                args.putInt(ARG_REQUEST_CODE, requestCode)
                args.putInt(ARG_NOT_GRANTED_MESSAGE, notGrantedMessage)
                fragment.arguments = args
                return fragment
            }
        }

    }

    companion object {

        /**
         * The request codes differ, so onRequestPermissionsResult and onActivityResult can route
         * each result.
         */
        private const val REQUEST_CAMERA_PERMISSION = 111
        private const val REQUEST_PICK_FROM_GALLERY = 234

        private const val PICK_IMAGE_REQUEST = 123
        private const val FRAGMENT_DIALOG = "dialog"

        // Flash modes in the same order as FLASH_ICONS: auto, off, on
        private val FLASH_OPTIONS = intArrayOf(
            3,
            0,
            1
        )

        private val FLASH_ICONS = intArrayOf(
            R.drawable.ic_flash_auto,
            R.drawable.ic_flash_off,
            R.drawable.ic_flash_on
        )
    }

}
