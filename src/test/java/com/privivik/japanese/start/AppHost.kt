package com.privivik.japanese.start

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.privivik.japanese.R
import com.privivik.japanese.activity.MainActivity
import com.privivik.japanese.database.JLPTDatabase
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.MyWordDatabase
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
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
        // view-model factory that lifecycle keeps with its application, the storage roots FileProvider read) is not its own
        MyDatabase.closeInstance()
        MyWordDatabase.closeInstance()
        JLPTDatabase.closeInstance()
        AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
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
        while (!target.hasOnClickListeners() && !target.isClickable && target.parent is View) target = target.parent as View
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

    /**
     * Types [text] into the shown field with [id], as the keyboard does (it replaces what the field held); with
     * [enter], then presses the keyboard's action key (search, done, go).
     */
    fun type(id: Int, text: String, enter: Boolean = false) {
        val field = shownViews().first { it.id == id } as EditText
        field.requestFocus()
        field.setText(text)
        field.setSelection(text.length)
        if (enter) field.onEditorAction(field.imeOptions and EditorInfo.IME_MASK_ACTION)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The device's media player: a stream whose URL answers gets ready to play ([durationMs] long); one that does
     * not never gets ready, as a player that cannot load it.
     */
    fun playMedia(durationMs: Int = 60_000) = ShadowMediaPlayer.setMediaInfoProvider { source ->
        val url = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
        val served = runCatching { (URL(url).openConnection() as HttpURLConnection).responseCode == 200 }.getOrDefault(false)
        ShadowMediaPlayer.MediaInfo(durationMs, if (served) 0 else -1)
    }

    /** Picks row [position] of the shown drop-down list (a Spinner) with [id], as a user does from its list. */
    fun choose(id: Int, position: Int) {
        (shownViews().first { it.id == id } as AdapterView<*>).setSelection(position)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the view whose text is [text] in the shown fragment [fragment] (by class name), as [tap] does. */
    fun tapIn(fragment: String, text: String) {
        fun all(fragments: List<Fragment>): List<Fragment> = fragments.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
        val root = all((current as FragmentActivity).supportFragmentManager.fragments)
            .first { it.isVisible && it.javaClass.simpleName == fragment }.requireView()
        var target = views(root).first { (it as? TextView)?.text?.toString() == text }
        while (!target.hasOnClickListeners() && !target.isClickable && target.parent is View) target = target.parent as View
        target.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Chooses the item [id] of [current]'s options menu (in its bar or its overflow list). */
    fun tapMenu(id: Int) {
        shadowOf(current).clickMenuItem(id)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
