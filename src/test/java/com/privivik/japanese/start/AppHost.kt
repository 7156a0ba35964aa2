package com.privivik.japanese.start

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.privivik.japanese.R
import com.privivik.japanese.activity.MainActivity
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.MyWordDatabase
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The host's part of a start, as Android plays it: starts the activity an intent resolves to in the manifest, runs
 * the main thread while the app's own background work goes on, creates each activity the app starts, and makes the
 * taps a user makes. It adds nothing to the app.
 */
class AppHost {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var current: Activity
    val started = mutableListOf<Activity>()

    init {
        // the device's storage: 4 GB, half of it free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000)
        // a new process: what an earlier start in this JVM left in static fields (the open databases, the
        // view-model factory that lifecycle keeps with its application) is not its own
        MyDatabase.closeInstance()
        MyWordDatabase.closeInstance()
        AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // installed now
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime =
            System.currentTimeMillis()
    }

    /** Opens the app from its launcher icon. */
    fun launch(): Activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /**
     * The first run on a fresh install, with the taps a user makes: picks [language] and goes on, waits for the
     * dictionary download, pages through the intro, denies the overlay permission, here and on the main screen.
     * [show] is called on each screen on the way, by its name.
     */
    fun firstRun(language: String = "English", show: (String) -> Unit = {}) {
        launch()
        runUntil { "ChooseLanguageFragment" in fragments() }
        show("choose-language")
        tap(text = language)
        tap(R.id.btnContinue)
        runUntil { "IntroFragment" in fragments() }
        show("intro")
        repeat(5) { tap(R.id.btnNext) }
        tap(android.R.id.button2)
        runUntil { current is MainActivity }
        show("main")
        tap(android.R.id.button2)
    }

    /** Opens [intent] in the activity that the manifest's intent filters give it to. */
    fun open(intent: Intent): Activity {
        val target = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        return start(Intent(intent).setClassName(target.packageName, target.name))
    }

    private fun start(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        current = Robolectric.buildActivity(type, intent).setup().get()
        started += current
        return current
    }

    /**
     * Runs the main thread, its clock going on with real time, until [done] holds (true) or 30 s pass (false). An
     * activity that the app starts meanwhile is created and becomes [current].
     */
    fun runUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(app).nextStartedActivity?.let { intent -> if (intent.component != null) start(intent) }
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The fragments shown in [current] (nested ones included), by class name. */
    fun fragments(): List<String> {
        val activity = current as? FragmentActivity ?: return emptyList()
        fun names(fragments: List<Fragment>): List<String> = fragments.filter { it.isVisible }
            .flatMap { listOf(it.javaClass.simpleName) + names(it.childFragmentManager.fragments) }
        return names(activity.supportFragmentManager.fragments)
    }

    /** The shown views of [current]'s open dialog, or else of its window, in the order of the view tree. */
    private fun shownViews(): List<View> {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && activityOf(it.context) === current }
        return views(dialog?.window?.decorView ?: current.window.decorView)
    }

    private fun activityOf(context: Context): Activity? =
        context as? Activity ?: (context as? ContextWrapper)?.baseContext?.let { activityOf(it) }

    private fun views(view: View): List<View> =
        if (!view.isShown) emptyList()
        else listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** The texts of the shown views, in the order of the view tree. */
    fun texts(): List<String> = shownViews().mapNotNull { (it as? TextView)?.text?.toString() }
        .filter { it.isNotBlank() }

    /** Taps the shown view with [id], or else the one whose text is [text] (the view that takes the click). */
    fun tap(id: Int = View.NO_ID, text: String? = null) {
        val all = shownViews()
        val view = all.firstOrNull { id != View.NO_ID && it.id == id }
            ?: all.first { (it as? TextView)?.text?.toString() == text }
        var target: View = view
        while (!target.hasOnClickListeners() && target.parent is View) target = target.parent as View
        target.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What the screen shows: the activity, its fragments and the texts. */
    fun report(): String = "activity: ${current.javaClass.name}\nfragments: ${fragments()}\ntexts: ${texts()}"

    /** Draws [current]'s window (native graphics) into a PNG [file]. */
    fun screenshot(file: File) {
        val root = current.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The shown views (of [current]'s open dialog, or else of its window), in the order of the view tree. */
    fun shown(): List<View> = shownViews()

    /** The shown view with [id]. */
    fun view(id: Int): View = shownViews().first { it.id == id }

    /** Drags a finger across the shown view with [id] through [points] (x to y, in the view's pixels): down, moves, up. */
    fun drag(id: Int, vararg points: Pair<Float, Float>) {
        val view = view(id)
        val start = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                points.lastIndex -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            val event = MotionEvent.obtain(start, start + 20L * i, action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The user taps Allow on the permission dialog that the app opened last. */
    fun allow() {
        val request = shadowOf(current).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val gallery = mutableMapOf<Uri, File>()

    /** Puts [picture] in the phone's gallery: a JPEG file in its pictures folder, known to the media store by its Uri. */
    fun galleryPicture(picture: Bitmap): Uri {
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IMG_${gallery.size + 1}.jpg")
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { picture.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.size + 1L)
        if (gallery.isEmpty()) ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
                gallery[uri]?.let { file -> MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(file.path)) } }
            override fun getType(uri: Uri) = "image/jpeg"
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        gallery[uri] = file
        return uri
    }

    /** The phone's network: connected (Wi-Fi) or none. */
    fun network(connected: Boolean) {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(if (!connected) null else ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }
}
