package com.privivik.japanese.start

import android.app.Activity
import android.app.Application
import android.app.Service
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RemoteViewsService
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.privivik.japanese.R
import com.privivik.japanese.activity.MainActivity
import com.privivik.japanese.database.JLPTDatabase
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.MyWordDatabase
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.WeakHashMap

/**
 * The host's part of a start, as Android plays it: starts the activity an intent resolves to in the manifest, runs
 * the main thread while the app's own background work goes on, creates each activity the app starts, and makes the
 * taps a user makes. It adds nothing to the app.
 */
class AppHost {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var current: Activity
    val started = mutableListOf<Activity>()
    /** Every activity intent the app started, its own and other apps', in order. */
    val opened = mutableListOf<Intent>()
    private val answers = mutableMapOf<String, (Intent) -> Intent?>()

    /** An activity on the back stack: its controller, the app's request that started it and who made it for a result. */
    private class Screen(val controller: ActivityController<out Activity>, val request: Intent, val caller: Activity?) {
        var resumed = true
    }
    private val stack = mutableListOf<Screen>()

    init {
        // the device's storage: 4 GB, half of it free, mounted
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // installed now
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime =
            System.currentTimeMillis()
    }

    /** Opens the app from its launcher icon. */
    fun launch(): Activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /**
     * The first run on a fresh install, with the taps a user makes: picks [language] and goes on, waits for the
     * dictionary download, pages through the intro, denies the overlay permission, here and on the main screen (where it is asked).
     * With [allowOverlay], the intro's prompt is allowed instead, and the user comes back from the settings screen it opens.
     * [show] is called on each screen on the way, by its name.
     */
    fun firstRun(language: String = "English", allowOverlay: Boolean = false, show: (String) -> Unit = {}) {
        launch()
        runUntil { "ChooseLanguageFragment" in fragments() }
        show("choose-language")
        tap(text = language)
        tap(R.id.btnContinue)
        runUntil { "IntroFragment" in fragments() }
        show("intro")
        repeat(5) { tap(R.id.btnNext) }
        if (allowOverlay) {
            answer(Settings.ACTION_MANAGE_OVERLAY_PERMISSION) { null }
            tap(android.R.id.button1)
        } else tap(android.R.id.button2)
        runUntil { current is MainActivity }
        show("main")
        // the main screen asks for it unless it asks for feedback or a rating instead
        if (current.getString(R.string.permission_appear_on_top) in texts()) tap(android.R.id.button2)
    }

    /** Opens [intent] in the activity that the manifest's intent filters give it to. */
    fun open(intent: Intent): Activity {
        val target = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        return start(Intent(intent).setClassName(target.packageName, target.name))
    }

    /** Plays the other app that the app starts with [action]: it answers [result]'s intent (RESULT_OK), or, for
     * null, RESULT_CANCELED, to the activity that started it for a result. */
    fun answer(action: String, result: (Intent) -> Intent?) {
        answers[action] = result
    }

    private fun start(intent: Intent, caller: Activity? = null, request: Intent = intent): Activity {
        val below = stack.lastOrNull()?.takeIf { it.resumed && !it.controller.get().isFinishing }
        below?.apply { controller.pause(); resumed = false }
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(type, intent).setup()
        stack += Screen(controller, request, caller)
        current = controller.get()
        started += current
        return current
    }

    /**
     * Runs the main thread, its clock going on with real time, until [done] holds (true) or 30 s pass (false). An
     * activity of the app that the app starts meanwhile is created and becomes [current], the one below it paused;
     * one that finishes is destroyed, its result goes back to the activity that started it for one, and the one below
     * it is resumed. What the app starts outside itself is kept in [opened] and answered by [answer].
     */
    fun runUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            startRequested()
            finishFinished()
            startServices()
            finishPageLoads()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    private fun startRequested() {
        while (true) {
            val request = shadowOf(current).nextStartedActivityForResult ?: return
            shadowOf(app).nextStartedActivity
            val intent = request.intent
            val caller = current.takeIf { request.requestCode >= 0 }
            opened += intent
            val own = intent.component?.takeIf { it.packageName == app.packageName }?.let { intent }
                ?: app.packageManager.queryIntentActivities(intent, 0)
                    .firstOrNull { it.activityInfo.packageName == app.packageName }
                    ?.let { Intent(intent).setClassName(app.packageName, it.activityInfo.name) }
            if (own != null) start(own, caller, intent)
            else answers[intent.action]?.let { answer ->
                val data = answer(intent)
                caller?.let { shadowOf(it).receiveResult(intent, if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data) }
            }
        }
    }

    private fun finishFinished() {
        for (screen in stack.filter { it.controller.get().isFinishing }) {
            stack -= screen
            val activity = screen.controller.get()
            screen.caller?.takeIf { !it.isFinishing }?.let {
                shadowOf(it).receiveResult(screen.request, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
            }
            if (screen.resumed) screen.controller.pause()
            screen.controller.stop().destroy()
        }
        val top = stack.lastOrNull() ?: return
        if (!top.resumed) {
            top.controller.resume()
            top.resumed = true
        }
        current = top.controller.get()
    }

    private val pagesLoaded = WeakHashMap<WebView, Any>()

    /** The web views in [current]'s window, shown or not (as a pager's other pages). */
    fun webViews(): List<WebView> {
        fun pages(view: View): List<WebView> = (view as? WebView)?.let { listOf(it) }
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { pages(g.getChildAt(it)) } } ?: emptyList()
        return pages(current.window.decorView)
    }

    /** A page given to a web view of [current] (not a script run in it) finishes loading, as the device reports it. */
    private fun finishPageLoads() {
        for (page in webViews()) {
            val shadow = shadowOf(page)
            val url = shadow.lastLoadedUrl?.takeIf { !it.startsWith("javascript:") }
            val load: Any = shadow.lastLoadDataWithBaseURL ?: url ?: continue
            if (pagesLoaded.put(page, load) != load) shadow.webViewClient?.onPageFinished(page, url ?: "about:blank")
        }
    }

    /** The fragments shown in [current] (nested ones included), by class name. */
    fun fragments(): List<String> {
        val activity = current as? FragmentActivity ?: return emptyList()
        fun names(fragments: List<Fragment>): List<String> = fragments.filter { it.isVisible }
            .flatMap { listOf(it.javaClass.simpleName) + names(it.childFragmentManager.fragments) }
        return names(activity.supportFragmentManager.fragments)
    }

    /** The shown views of [current]'s topmost window that takes input (an open dialog, a popup menu, else its own; not
     * a field's error popup), in the order of the view tree. */
    fun shownViews(): List<View> {
        val top = windows().lastOrNull { it.isShown && activityOf(it.context) === current &&
            ((it.layoutParams as? WindowManager.LayoutParams)?.flags ?: 0) and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }
        return views(top ?: current.window.decorView)
    }

    /** The device's windows (their root views), the topmost last. */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<*>)
            .filterIsInstance<View>()
    }

    private fun activityOf(context: Context): Activity? =
        context as? Activity ?: (context as? ContextWrapper)?.baseContext?.let { activityOf(it) }

    /** [view] and the shown views in it; of a pager's pages, only the current one is shown. */
    private fun views(view: View): List<View> =
        if (!view.isShown) emptyList()
        else listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).map { group.getChildAt(it) }
            .filter { group !is ViewPager || (it.layoutParams as ViewPager.LayoutParams).let { page -> page.isDecor || pagePosition.getInt(page) == group.currentItem } }
            .flatMap { views(it) } } ?: emptyList())

    private val pagePosition = ViewPager.LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }

    /** The texts of the shown views, in the order of the view tree. */
    fun texts(): List<String> = shownViews().mapNotNull { (it as? TextView)?.text?.toString() }
        .filter { it.isNotBlank() }

    /** Taps the shown view with [id], or else the one whose text is [text]: the view itself when it is a compound
     * button, else the nearest view around it that takes the click (clickable), or else its row in a list (a popup
     * menu's item). */
    fun tap(id: Int = View.NO_ID, text: String? = null) = click(shown(id, text))

    /** Clicks [view] when it is a compound button, else the nearest view around it that takes the click. */
    private fun click(view: View) {
        var target: View = view
        while (target !is CompoundButton && !target.hasOnClickListeners() && !target.isClickable && target.parent is View) target = target.parent as View
        target.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the link on [text] in a shown text (the clickable span that covers it). */
    fun tapLink(text: String) {
        val (view, span) = shownViews().filterIsInstance<TextView>().mapNotNull { view ->
            val spanned = view.text as? Spanned ?: return@mapNotNull null
            spanned.getSpans(0, spanned.length, ClickableSpan::class.java)
                .firstOrNull { spanned.substring(spanned.getSpanStart(it), spanned.getSpanEnd(it)) == text }?.let { view to it }
        }.firstOrNull() ?: throw AssertionError("no shown link \"$text\"\n${report()}")
        span.onClick(view)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types [text] into the shown field with [id] (it takes the focus), in place of what it held. */
    fun type(id: Int, text: String) {
        (shown(id, null) as EditText).apply { requestFocus() }.setText(text)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shown(id: Int, text: String?): View = shownViews().firstOrNull {
        if (id != View.NO_ID) it.id == id else (it as? TextView)?.text?.toString() == text
    } ?: throw AssertionError("no shown view ${if (id != View.NO_ID) app.resources.getResourceName(id) else "\"$text\""}\n${report()}")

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
        (shown(id, null) as AdapterView<*>).setSelection(position)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Taps the view whose text is [text] within the shown fragment or activity named [within] (its class's simple
     * name): the nearest view around it that takes the click.
     */
    fun tapIn(within: String, text: String) {
        fun all(fragments: List<Fragment>): List<Fragment> = fragments.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
        val roots = if (current.javaClass.simpleName == within) listOf(current.window.decorView)
            else all((current as FragmentActivity).supportFragmentManager.fragments)
                .filter { it.isVisible && it.javaClass.simpleName == within }.map { it.requireView() }
        fun find() = roots.flatMap { views(it) }.firstOrNull { (it as? TextView)?.text?.toString() == text }
        // a row of a list that is not on the screen yet: the user scrolls the lists to it
        for (list in roots.flatMap { views(it) }.filterIsInstance<RecyclerView>()) {
            for (position in 0 until (list.adapter?.itemCount ?: 0)) {
                if (find() != null) break
                list.scrollToPosition(position)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        click(find() ?: throw AssertionError("no \"$text\" in $within\n${report()}"))
    }

    /** Chooses the item [id] of [current]'s options menu (in its bar or its overflow list). */
    fun tapMenu(id: Int) {
        shadowOf(current).clickMenuItem(id)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the row showing [text] of a shown list (a ListView, as in a dialog's list of choices). */
    fun tapRow(text: String) {
        var row = shown(View.NO_ID, text)
        while (row.parent !is AdapterView<*>) row = row.parent as View
        val list = row.parent as AdapterView<*>
        val position = list.getPositionForView(row)
        list.performItemClick(row, position, list.getItemIdAtPosition(position))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Sets the shown time picker (a TimePickerDialog's) to [hour]:[minute] and confirms it. */
    fun pickTime(hour: Int, minute: Int) {
        val picker = shownViews().filterIsInstance<TimePicker>().first()
        picker.hour = hour
        picker.minute = minute
        tap(android.R.id.button1)
    }

    /**
     * Places the home-screen widget of [provider] ([layout]) and returns the texts of each row of its collection, as
     * the launcher gets them from the app's [service].
     */
    fun widgetRows(provider: Class<out AppWidgetProvider>, layout: Int, service: Class<out RemoteViewsService>): List<List<String>> {
        val id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout)
        val intent = Intent(app, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val factory = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent)
        factory.onCreate()
        factory.onDataSetChanged()
        fun texts(view: View): List<String> = if (view.visibility != View.VISIBLE) emptyList()
            else listOfNotNull((view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }) +
                ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { texts(group.getChildAt(it)) } } ?: emptyList())
        return (0 until factory.count).map { texts(factory.getViewAt(it).apply(app, FrameLayout(app))) }
    }

    /** The app is uninstalled and installed again: its screens end, its databases and preferences are gone. */
    fun reinstall() {
        stack.forEach { it.controller.get().finish() }
        finishFinished()
        MyDatabase.closeInstance()
        MyWordDatabase.closeInstance()
        JLPTDatabase.closeInstance()
        app.databaseList().filterNot { it.startsWith("androidx.work") }.forEach { app.deleteDatabase(it) }
        File(app.applicationInfo.dataDir, "shared_prefs").listFiles()?.forEach {
            app.getSharedPreferences(it.nameWithoutExtension, Context.MODE_PRIVATE).edit().clear().commit()
        }
    }

    /** The services that the app starts are created and started, as Android does (they keep running). */
    private fun startServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val service = app.packageManager.resolveService(intent, 0)?.serviceInfo ?: continue
            val type = Class.forName(service.name).asSubclass(Service::class.java)
            Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
    }

    /** The phone's screen turns off (the system tells the apps that listen). */
    fun screenOff() {
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses the keyboard's action key (search, go, done) in the shown field with [id]. */
    fun enter(id: Int) {
        (shown(id, null) as EditText).run { onEditorAction(imeOptions and EditorInfo.IME_MASK_ACTION) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Turns the phone: the activity on top is made again in the other orientation, as Android does. */
    fun rotate() {
        val config = Configuration(current.resources.configuration)
        config.orientation = if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) Configuration.ORIENTATION_PORTRAIT else Configuration.ORIENTATION_LANDSCAPE
        stack.last().controller.configurationChange(config).visible()
        current = stack.last().controller.get()
        runUntil { true }
    }

    /** Presses the back key. */
    fun back() {
        current.onBackPressed()
        runUntil { true }
    }

    /** What a shown web page's script reaches under [name]: the app's JavaScript interface, for the page to call. */
    fun page(name: String): Any = shownViews().filterIsInstance<WebView>().firstNotNullOf { shadowOf(it).getJavascriptInterface(name) }

    /** The shown view with [id]. */
    fun view(id: Int): View = shown(id, null)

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

    /** The phone loses its network. */
    fun offline() {
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    }

    /** The page in the shown web view [id] goes to [url], as its own script makes it go (a rich-text editor's page
     * so reports what is typed into it). */
    fun pageGoesTo(id: Int, url: String) {
        val page = shown(id, null) as WebView
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, url)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The shown view with [id] in the row of a list that shows [text] (or else on the screen), the least deep one:
     * the row's own, not one of a row nested in it. */
    fun near(text: String, id: Int): View {
        var row: View = shown(View.NO_ID, text)
        while (row.parent is View && row.parent !is RecyclerView && row.parent !is AdapterView<*>) row = row.parent as View
        val shown = views(row).toSet()
        var level = listOf(row)
        while (level.isNotEmpty()) {
            level.firstOrNull { it.id == id && it in shown }?.let { return it }
            level = level.flatMap { (it as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }
        }
        throw AssertionError("no shown view ${app.resources.getResourceName(id)} near \"$text\"\n${report()}")
    }

    /** Taps the view that [near] finds. */
    fun tapNear(text: String, id: Int) {
        near(text, id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types [text] into the only shown field (as a dialog's one field, which has no id). */
    fun type(text: String) {
        shownViews().filterIsInstance<EditText>().single().setText(text)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the tab at [index] of the shown tab strip [id] (tabs that show only an icon). */
    fun tapTab(id: Int, index: Int) {
        (shown(id, null) as TabLayout).getTabAt(index)!!.view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the app's view that floats over other apps (a window of its own over them, as a chat head). */
    fun tapOverlay() {
        val overlay = windows().lastOrNull { it.isShown &&
            (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
            ?: throw AssertionError("no view over other apps\n${report()}")
        views(overlay).first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * The device's media player (robolectric.properties gives it to every test): Robolectric's, which also keeps the
 * playback params it is given and answers them, as a phone's player does from API 23, at normal speed until set.
 */
@Implements(MediaPlayer::class)
class DeviceMediaPlayer : ShadowMediaPlayer() {
    private var params = PlaybackParams().setSpeed(1f)

    @Implementation
    protected fun getPlaybackParams(): PlaybackParams = params

    @Implementation
    protected fun setPlaybackParams(params: PlaybackParams) {
        this.params = params
    }
}
