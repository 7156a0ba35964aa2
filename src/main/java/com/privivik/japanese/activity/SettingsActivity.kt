/*
 * Hosts the app's settings screen. It loads stored preferences into checkboxes, switches and
 * labels, writes changes back to preferencesHelper, and starts or stops the reminder worker, the
 * lock-screen service and the floating quick-search service. initUI runs first and makes this
 * activity the click and checked-change listener for the controls, then a background GetListMyWord
 * task fills categoryList and the folder labels. Turning the lock screen on passes through a
 * premium check, an optional rewarded video and the overlay permission, and onActivityResult
 * finishes that flow after the system settings screen returns. Picking a lock-screen wallpaper
 * goes through a storage permission request, the gallery picker and image compression, and five of
 * the toggles are saved only in onStop while the rest are saved the moment they change.
 */
package com.privivik.japanese.activity

import android.app.Activity
import android.app.TimePickerDialog
import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.privivik.japanese.R
import com.privivik.japanese.activity.chathead.ChatHeadService
import com.privivik.japanese.activity.lockscreen.LockScreenService
import com.privivik.japanese.adapter.CategorySelectionAdapter
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.fragment.UpgradeBSDFragment
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.listener.AdsCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.Category
import com.privivik.japanese.utils.AlertHelper
import com.privivik.japanese.utils.RomUtils
import com.privivik.japanese.utils.SpeakTextHelper
import com.privivik.japanese.utils.ThemeHelper
import com.privivik.japanese.utils.collapse
import com.privivik.japanese.utils.expand
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import com.privivik.japanese.utils.search.DialogHelper
import com.privivik.japanese.widget.WidgetProvider
import com.privivik.japanese.workers.RemindWorker
import de.greenrobot.event.EventBus
import id.zelory.compressor.Compressor
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_settings.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Acts as its own click, checked-change and rewarded-video listener, so onClick and
 * onCheckedChanged switch on the view id to tell the controls apart.
 */
class SettingsActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener, View.OnClickListener, RewardedVideoAdListener {
    /**
     * Ids of the categories chosen for the widget, reminders and lock screen, copied from
     * preferences in initUI, with -1 as the default until then. For reminders and lock screen,
     * negative ids name the built-in lists (-1 history, -2 grammar, -3 kanji, -4 vocabulary) and
     * ids of zero or more name a user category.
     */
    private var idWidget: Long = -1
    private var idRemind: Long = -1
    private var idLockScreen: Long = -1
    /**
     * User categories from the database, null until GetListMyWord finishes. The widget, reminder
     * and lock-screen dialogs all read it.
     */
    private var categoryList: List<Category>? = null
    /**
     * Created on the first compression and keeps a handle to its subscription.
     */
    private var mDisposable: CompositeDisposable? = null
    /**
     * Created only for users who aren't premium, so the lifecycle forwards use safe calls on it.
     */
    private var mRewardedVideoAd: RewardedVideoAd? = null
    /**
     * Opened lazily on first access, which happens inside GetListMyWord's background work.
     */
    private val myWordDatabase: MyWordDatabase by lazy { MyWordDatabase.getInstance(this) }


    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult. The overlay
     * permission requests use the literals 197 and 1977 instead.
     */
    private val REQUEST_PICK_FROM_GALLERY = 596
    private val PICK_IMAGE_REQUEST = 824

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val toolbar = toolbar
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        // initUI fills and wires the controls before the banner and the rewarded ad are requested.
        initUI()
        val adBanner = AdBanner(this, preferencesHelper)
        val frameLayout = findViewById<View>(R.id.adView) as FrameLayout
        adBanner.banner(frameLayout, object : AdsCallback {
            override fun updateLayoutWithBanner(heightBanner: Int) {
                if (!isFinishing) {
                    // Bottom padding is rebuilt from the top padding plus the banner height, so
                    // the last settings rows stay above the banner. For example, top padding 16
                    // and a banner of 50 gives bottom padding 66. The isFinishing check skips the
                    // change if the banner reports after the activity has begun finishing.
                    nestedScrollView.setPadding(nestedScrollView.paddingLeft, nestedScrollView.paddingTop, nestedScrollView.paddingRight, nestedScrollView.paddingTop + heightBanner)
                }
            }
        })
        // Premium users never get a rewarded-ad instance, which leaves mRewardedVideoAd null for
        // the lifecycle forwards below.
        if (!preferencesHelper.isPremium) {
            initRewardedVideo()
        }
        trackScreen("settings","SettingsActivity")
    }

    /**
     * Creates the ad instance, registers this activity for its events and starts loading one ad at
     * once.
     */
    private fun initRewardedVideo() {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        mRewardedVideoAd!!.rewardedVideoAdListener = this
        loadRewardedVideoAd()
    }

    /**
     * Runs when the user picks the ad option in the trial dialog. A loaded ad is shown, and
     * onRewarded later turns the lock screen on. Otherwise the switch is unchecked, which through
     * onCheckedChanged collapses the lock-screen section and stops LockScreenService, and a toast
     * tells whether the network is reachable.
     */
    private fun showRewardedVideo() {
        setStartActivity(true)
        if (mRewardedVideoAd?.isLoaded == true) {
            mRewardedVideoAd?.show()
        } else {
            // Recreates the instance if it is missing, so a later attempt can find an ad already
            // loaded.
            if (mRewardedVideoAd == null) initRewardedVideo()
            switchLockScreen.isChecked = false
            if (isNetWork(this)) {
                Toast.makeText(this, getString(R.string.try_unity_later), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, getString(R.string.error_no_internet_connect_continue), Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Starts loading the next ad as soon as the shown one closes.
     */
    override fun onRewardedVideoAdClosed() {
        loadRewardedVideoAd()
    }

    /**
     * The reward turns the lock screen on directly and bypasses the premium check in
     * onCheckedChanged. The switch is still checked, because it was toggled on before the trial
     * dialog appeared.
     */
    override fun onRewarded(item: RewardItem?) {
        showLockScreen(true)
    }

    /**
     * Requires mRewardedVideoAd to exist. The ad unit id comes from preferencesHelper.idUnity.
     */
    private fun loadRewardedVideoAd() {
        mRewardedVideoAd!!.loadAd(preferencesHelper.idUnity, AdRequest.Builder().build())
    }

    /**
     * The remaining rewarded-video events need no action here.
     */
    override fun onRewardedVideoStarted() {
    }

    override fun onRewardedVideoAdOpened() {
    }

    override fun onRewardedVideoCompleted() {
    }

    override fun onRewardedVideoAdLeftApplication() {
    }

    override fun onRewardedVideoAdLoaded() {
    }

    override fun onRewardedVideoAdFailedToLoad(i: Int) {
    }

    /**
     * These three lifecycle forwards do nothing for premium users, whose ad instance was never
     * created.
     */
    override fun onResume() {
        super.onResume()
        mRewardedVideoAd?.resume(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        mRewardedVideoAd?.destroy(this)
    }

    override fun onPause() {
        super.onPause()
        mRewardedVideoAd?.pause(this)
    }

    /**
     * Copies every stored setting into its control before the change listeners are registered, so
     * these first assignments don't fire onCheckedChanged, open permission dialogs or start
     * services. It then starts GetListMyWord.
     */
    private fun initUI() {
        // When the screen is opened with IS_SCROLL_TO_LOCK, the scroll waits for layout through
        // post, because cardNotification.bottom is known only after measuring.
        if (intent.getBooleanExtra("IS_SCROLL_TO_LOCK", false)) {
            nestedScrollView.post(Runnable { nestedScrollView.scrollTo(0, cardNotification.bottom) })
        }
        // Voice id 309 shows the men's voice label, and any other value, including 308, shows the
        // women's label.
        if (preferencesHelper.voiceId != 309) {
            tv_select_voice.text = getString(R.string.women_voice)
        } else {
            tv_select_voice.text = getString(R.string.men_voice)
        }
        // handwriteSize is the index 0, 1 or 2 chosen in showDialogSize. Any other value leaves
        // the label as the layout set it.
        when (preferencesHelper.handwriteSize) {
            0 -> tv_select_size.text = getString(R.string.small)
            1 -> tv_select_size.text = getString(R.string.standard)
            2 -> tv_select_size.text = getString(R.string.large)
        }
        idWidget = preferencesHelper.idWidget
        idRemind = preferencesHelper.idRemind
        idLockScreen = preferencesHelper.idLockScreen
        cbCopyAutoTranslate.isChecked = preferencesHelper.isCopyToTranslate
        var enableQuickSearch = preferencesHelper.enableQuickSearch
        var enableLockScreen = preferencesHelper.isLockScreen
        // Without overlay permission on API 23 and later, both features show as off even if stored
        // as on. onStop then writes the off state back for both.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
            enableQuickSearch = false
            enableLockScreen = false
        }
        cbQuickSearch.isChecked = enableQuickSearch
        switchLockScreen.isChecked = enableLockScreen
        tv_select_voice.setOnClickListener(this)
        btn_time_start.setOnClickListener(this)
        btn_time_end.setOnClickListener(this)
        tv_select_size.setOnClickListener(this)
        btn_remind_folder.setOnClickListener(this)
        btn_select_lock_word_list.setOnClickListener(this)
        tv_select_bg_lock.setOnClickListener(this)
        // preferencesHelper.theme is used as an index into themeListArray, the same array
        // showDialogTheme lists.
        val themes = resources.getStringArray(R.array.themeListArray)
        tv_select_theme.text = themes[preferencesHelper.theme]
        tv_select_theme.setOnClickListener(this)
        setupTextSearchByVoice()
        text_select_voice_search.setOnClickListener(this)
        // Only hour and minute are set, on today's date, because these calendars exist only to
        // format HH:mm. For example, hour 7 and minute 5 show as 07:05.
        val calendarStart = Calendar.getInstance()
        calendarStart[Calendar.HOUR_OF_DAY] = preferencesHelper.hourRemindStart
        calendarStart[Calendar.MINUTE] = preferencesHelper.minuteRemindStart
        val calendarEnd = Calendar.getInstance()
        calendarEnd[Calendar.HOUR_OF_DAY] = preferencesHelper.hourRemindEnd
        calendarEnd[Calendar.MINUTE] = preferencesHelper.minuteRemindEnd
        val df = SimpleDateFormat("HH:mm", Locale.getDefault())
        btn_time_start.text = df.format(calendarStart.time)
        btn_time_end.text = df.format(calendarEnd.time)
        btn_number_of_remind.text = preferencesHelper.numberRemind.toString()
        btn_number_of_remind.setOnClickListener(this)
        cbHanViet.isChecked = preferencesHelper.hienThiHanViet
        cbFurigana.isChecked = preferencesHelper.isShowFurigana
        switchRemind.isChecked = preferencesHelper.isRemind
        cbKeepScreenOn.isChecked = preferencesHelper.isKeepScreenOn
        cbFillCopy.isChecked = preferencesHelper.isFillCopyToSearch
        cbCopyAutoTranslate.setOnCheckedChangeListener(this)
        cbFillCopy.setOnCheckedChangeListener(this)
        cbQuickSearch.setOnCheckedChangeListener(this)
        cbKeepScreenOn.setOnCheckedChangeListener(this)
        switchRemind.setOnCheckedChangeListener(this)
        tv_select_category.setOnClickListener(this)
        switchLockScreen.setOnCheckedChangeListener(this)
        // The reminder and lock-screen detail sections open or close to match the restored switch
        // states.
        if (switchRemind.isChecked) {
            expand(expandableLayout)
        } else {
            collapse(expandableLayout)
        }

        if (switchLockScreen.isChecked) {
            expand(expandableLayoutLockScreen)
        } else {
            collapse(expandableLayoutLockScreen)
        }

        // Loads categories off the main thread. The widget, reminder and lock-screen labels stay
        // unset until onPostExecute.
        GetListMyWord().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Routes every click registered in initUI by view id. Any other id falls through to the empty
     * branch.
     */
    override fun onClick(v: View?) {
        if (v == null) return
        when (v.id) {
            R.id.btn_time_end -> {
                // The end-time picker opens at the stored end time in 24-hour form. Both calendars
                // use today's date, with the stored start and the picked end, so the gap is
                // measured within one day. Start 08:00 with end 09:00 gives 60 minutes and is
                // saved; end 08:30 gives 30, an end before the start gives a negative number, and
                // both show the error toast.
                val timePickerStart = TimePickerDialog(this, R.style.TimePicker, TimePickerDialog.OnTimeSetListener { view, hour, minute ->
                    val calendarStart = Calendar.getInstance()
                    calendarStart[Calendar.HOUR_OF_DAY] = preferencesHelper.hourRemindStart
                    calendarStart[Calendar.MINUTE] = preferencesHelper.minuteRemindStart
                    val calendarEnd = Calendar.getInstance()
                    calendarEnd[Calendar.HOUR_OF_DAY] = hour
                    calendarEnd[Calendar.MINUTE] = minute
                    val timeEnd = calendarEnd.timeInMillis
                    val timeStart = calendarStart.timeInMillis
                    // start and end must be at least 59 minutes apart
                    if ((timeEnd - timeStart) / (60 * 1000) >= 59) {
                        val df = SimpleDateFormat("HH:mm", Locale.getDefault())
                        btn_time_end.text = df.format(calendarEnd.time)
                        preferencesHelper.hourRemindEnd = hour
                        preferencesHelper.minuteRemindEnd = minute
                        // Reschedules the reminder worker after the new end time is stored.
                        RemindWorker.startScheduleReminder(this,false)
                    } else {
                        Toast.makeText(this, R.string.error_select_time_remind, Toast.LENGTH_SHORT).show()
                    }
                }, preferencesHelper.hourRemindEnd, preferencesHelper.minuteRemindEnd, true)
                timePickerStart.show()
            }
            R.id.btn_time_start -> {
                // Works like the end picker: the picked start is checked against the stored end
                // with the same 59-minute rule. For example, a stored end of 22:00 accepts a start
                // up to 21:01.
                val timePickerEnd = TimePickerDialog(this, R.style.TimePicker, TimePickerDialog.OnTimeSetListener { view, hour, minute ->
                    val calendarEnd = Calendar.getInstance()
                    calendarEnd[Calendar.HOUR_OF_DAY] = preferencesHelper.hourRemindEnd
                    calendarEnd[Calendar.MINUTE] = preferencesHelper.minuteRemindEnd
                    val calendarStart = Calendar.getInstance()
                    calendarStart[Calendar.HOUR_OF_DAY] = hour
                    calendarStart[Calendar.MINUTE] = minute
                    val timeEnd = calendarEnd.timeInMillis
                    val timeStart = calendarStart.timeInMillis
                    if ((timeEnd - timeStart) / (60 * 1000) >= 59) {

                        val df = SimpleDateFormat("HH:mm", Locale.getDefault())
                        btn_time_start.text = df.format(calendarStart.time)
                        preferencesHelper.hourRemindStart = hour
                        preferencesHelper.minuteRemindStart = minute
                        RemindWorker.startScheduleReminder(this,false)
                    } else {
                        Toast.makeText(this, R.string.error_select_time_remind, Toast.LENGTH_SHORT).show()
                    }
                }, preferencesHelper.hourRemindStart, preferencesHelper.minuteRemindStart, true)
                timePickerEnd.show()
            }
            R.id.text_select_voice_search -> {
                chooseLanguage()
            }
            R.id.tv_select_voice -> {
                val popup = tv_select_voice
                showPopupMenu(popup)
            }
            // The widget dialog lists only user categories, so when none are loaded a toast shows
            // instead.
            R.id.tv_select_category -> if (categoryList != null && categoryList!!.isNotEmpty()) {
                showDialogWidget()
            } else {
                Toast.makeText(this@SettingsActivity, getString(R.string.no_data_widget), Toast.LENGTH_SHORT).show()
            }
            R.id.tv_select_size -> {
                showDialogSize()
            }
            R.id.btn_remind_folder -> {
                showRemindFolders()
            }
            R.id.btn_select_lock_word_list -> {
                showSelectLockScreenFolder()
            }
            R.id.tv_select_bg_lock -> {
                showSelectLockWallpaperDialog()
            }
            R.id.tv_select_theme -> {
                showDialogTheme()
            }
            R.id.btn_number_of_remind -> {
                showNumberOfRemind()
            }
            else -> {
            }
        }
    }

    /**
     * Lists themeListArray with the stored theme checked. A pick stores the index, updates the
     * label, closes the dialog and applies the theme through ThemeHelper.
     */
    private fun showDialogTheme() {
        val builder = AlertDialog.Builder(this).setTitle(getString(R.string.choose_theme))

        val arrayAdapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, resources.getStringArray(R.array.themeListArray))
        builder.setSingleChoiceItems(arrayAdapter, preferencesHelper.theme) { dialog, which ->
            preferencesHelper.theme = which
            val themes = resources.getStringArray(R.array.themeListArray)
            tv_select_theme.text = themes[preferencesHelper.theme]
            dialog.dismiss()
            ThemeHelper.applyTheme(which)
        }
        builder.show()
    }

    /**
     * Builds a list with the four built-in sources first (ids -4 vocabulary, -3 kanji, -2 grammar,
     * -1 history), followed by any user categories. The tapped row's id is stored as idRemind and
     * its name shown on the button.
     */
    private fun showRemindFolders() {
        val result = ArrayList<Category>()
        val vocabulary = Category()
        vocabulary.name = getString(R.string.title_vocabulary)
        vocabulary.date = ""
        vocabulary.id = -4L
        result.add(vocabulary)
        val kanji = Category()
        kanji.name = getString(R.string.title_kanji)
        kanji.date = ""
        kanji.id = -3L
        result.add(kanji)
        val grammar = Category()
        grammar.name = getString(R.string.title_grammar)
        grammar.date = ""
        grammar.id = -2L
        result.add(grammar)
        val history = Category()
        history.name = getString(R.string.history)
        history.date = ""
        history.id = -1L
        result.add(history)
        if (categoryList != null && categoryList!!.isNotEmpty()) {
            result.addAll(categoryList!!)
        }
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.remind_folders)
        val adapter = CategorySelectionAdapter(this, result)
        builder.setNegativeButton(R.string.close) { dialog, _ -> dialog.dismiss() }
        // The index is a position in result, so 0 picks vocabulary (-4) and 4 picks the first user
        // category.
        builder.setAdapter(adapter) { _, index ->
            btn_remind_folder.text = (adapter.getItem(index) as Category).name
            preferencesHelper.idRemind = (adapter.getItem(index) as Category).id
        }
        builder.show()
    }

    /**
     * Builds the same list as showRemindFolders, but the chosen id is stored as idLockScreen and
     * shown on the lock-screen folder button.
     */
    private fun showSelectLockScreenFolder() {
        val result = ArrayList<Category>()
        val vocabulary = Category()
        vocabulary.name = getString(R.string.title_vocabulary)
        vocabulary.date = ""
        vocabulary.id = -4L
        result.add(vocabulary)
        val kanji = Category()
        kanji.name = getString(R.string.title_kanji)
        kanji.date = ""
        kanji.id = -3L
        result.add(kanji)
        val grammar = Category()
        grammar.name = getString(R.string.title_grammar)
        grammar.date = ""
        grammar.id = -2L
        result.add(grammar)
        val history = Category()
        history.name = getString(R.string.history)
        history.date = ""
        history.id = -1L
        result.add(history)
        if (categoryList != null && categoryList!!.isNotEmpty()) {
            result.addAll(categoryList!!)
        }
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.lock_screen_folders)
        val adapter = CategorySelectionAdapter(this, result)
        builder.setNegativeButton(R.string.close) { dialog, _ -> dialog.dismiss() }
        builder.setAdapter(adapter) { _, index ->
            btn_select_lock_word_list.text = (adapter.getItem(index) as Category).name
            preferencesHelper.idLockScreen = (adapter.getItem(index) as Category).id
        }
        builder.show()
    }

    /**
     * The dialog's pick-image callback leads to the permission check and then to the gallery.
     */
    private fun showSelectLockWallpaperDialog() {
        DialogHelper.showDialogPickLockWallpaper(this) {
            checkPermissionAndPickImage()
        }
    }

    /**
     * Opens the gallery at once when read access is already granted. Otherwise it asks for access
     * on API 23 and later, and the flow continues in onRequestPermissionsResult. Below API 23 with
     * the permission missing, nothing happens, and a RuntimeException from the request is printed
     * and swallowed.
     */
    private fun checkPermissionAndPickImage() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setStartActivity(true)
                    requestPermissions(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_PICK_FROM_GALLERY)
                }
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }

        } else {
            getImageFormGallery()
        }
    }

    /**
     * Asks a gallery app for an image from external media, and the result arrives in
     * onActivityResult under PICK_IMAGE_REQUEST. If no app can handle the request, the exception
     * is only printed.
     */
    private fun getImageFormGallery() {
        try {
            val i = Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(i, PICK_IMAGE_REQUEST)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }

    }

    /**
     * Returns null when the resolver gives no cursor, or the cursor has no row or no DATA column.
     * Otherwise it returns the DATA column of the first row, which is the file path used for
     * compression.
     */
    private fun getPath(uri: Uri): String? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = contentResolver.query(uri, projection, null, null, null)
        return if (cursor != null) {
            try {
                val column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                // A negative column index means the provider has no DATA column, and a false
                // moveToFirst means the cursor has no rows.
                if (column_index < 0 || !cursor.moveToFirst()) null else cursor.getString(column_index)
            } finally {
                // Closing in finally releases the cursor even when getString throws.
                cursor.close()
            }
        } else null
    }

    /**
     * Compresses the picked image on the io scheduler and handles the result on the main thread,
     * so the preference writes and the toast run on the UI thread. On success the compressed
     * file's path becomes the lock-screen image and lockPosition is set to 1977. On failure the
     * error is printed, a toast is shown and the stored image stays as it was.
     */
    private fun compressorImage(imageFile: File) {
        if (mDisposable == null) {
            mDisposable = CompositeDisposable()
        }
        mDisposable!!.add(Compressor(this)
                .compressToFileAsFlowable(imageFile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ file ->
                    preferencesHelper.lockScreenImagePath = file.absolutePath
                    preferencesHelper.lockPosition = 1977
                }, { throwable ->
                    throwable.printStackTrace()
                    Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                }))
    }

    /**
     * The stored count is one-based and the list index zero-based. A stored 3 checks row 2, and
     * tapping row 0 stores and shows 1.
     */
    private fun showNumberOfRemind() {
        val builder = AlertDialog.Builder(this)
                .setTitle(getString(R.string.remind_per_day))

        val arrayAdapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, resources.getStringArray(R.array.number_of_remind_arrays))
        builder.setSingleChoiceItems(arrayAdapter, preferencesHelper.numberRemind - 1) { dialog, which ->
            preferencesHelper.numberRemind = which + 1
            btn_number_of_remind.text = (which + 1).toString()
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * Handles every switch and checkbox wired in initUI. Copy-to-translate, keep-screen-on and
     * remind are saved here at once. Quick search and lock screen change services and permissions
     * here, and their stored flags are saved in onStop.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
        if (compoundButton == null) return
        when (compoundButton.id) {
            R.id.cbCopyAutoTranslate -> {
                preferencesHelper.isCopyToTranslate = isChecked
                // Posts an event naming which setting changed, so subscribers can react to the new
                // value.
                EventBus.getDefault().post(EventSettingHelper(EventSettingHelper.StateChange.AUTO_TRANSLATE_COPIED))
            }
            R.id.cbKeepScreenOn -> {
                preferencesHelper.isKeepScreenOn = isChecked
                EventBus.getDefault().post(EventSettingHelper(EventSettingHelper.StateChange.KEEP_SCREEN_ON))
            }
            // Checking quick search on API 23 or later without overlay permission opens a dialog
            // that can't be cancelled. Allow opens the system overlay settings with request 197,
            // and deny unchecks the box again. Unchecking stops ChatHeadService, with its STATE
            // set to 0 before the stop and to -1 after.
            R.id.cbQuickSearch -> {
                if (isChecked) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(this)) {
                            val builder = AlertDialog.Builder(this)
                            builder.setIcon(R.drawable.ic_alert)
                            builder.setTitle(R.string.permission_appear_on_top)
                                    .setMessage(R.string.show_quick_search)
                                    .setPositiveButton(R.string.action_allow) { dialog, which ->
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                    Uri.parse("package:$packageName"))
                                            // The outcome is read in onActivityResult under 197,
                                            // which sets the box from the real permission state.
                                            startActivityForResult(intent, 197)
                                        }

                                    }
                                    .setNegativeButton(R.string.action_deny) { dialog, which ->
                                        cbQuickSearch.isChecked = false
                                    }
                            builder.setCancelable(false)
                            builder.show()
                        }
                    }
                } else {
                    ChatHeadService.STATE = 0
                    stopService(Intent(this, ChatHeadService::class.java))
                    ChatHeadService.STATE = -1
                }
            }
            // Turning the switch on without isPremium or isPremiumDay goes to the trial dialog.
            // Every other change, including turning it off, goes straight to showLockScreen.
            R.id.switchLockScreen -> if (isChecked && !preferencesHelper.isPremium && !preferencesHelper.isPremiumDay) {
                showDialogTrial()
            } else {
                showLockScreen(isChecked)
            }
            // The worker is scheduled or stopped at once, and the section expands or collapses to
            // match, before isRemind is saved.
            R.id.switchRemind -> {
                if (isChecked) {
                    expand(expandableLayout)
                    RemindWorker.startScheduleReminder(this,false)
                } else {
                    collapse(expandableLayout)
                    RemindWorker.stopScheduleReminder(this)
                }
                preferencesHelper.isRemind = isChecked
            }
            else -> {
            }
        }
    }

    /**
     * Offers three choices through AlertHelper. The first callback plays the rewarded video, the
     * second opens UpgradeBSDFragment and unchecks the switch, and the third only unchecks it.
     * Each uncheck reenters onCheckedChanged with false, which collapses the section and stops
     * LockScreenService.
     */
    private fun showDialogTrial() {
        AlertHelper.showCustomDialog(this,
                getString(R.string.notification_),
                getString(R.string.premium_only),
                getString(R.string.xem_qc_de_dung_thu),
                getString(R.string.title_upgrade),
                getString(R.string.no),
                object : VoidCallback {
                    override fun execute() {
                        showRewardedVideo()
                    }
                },
                object : VoidCallback {
                    override fun execute() {
                        val upgradeBSDFragment = UpgradeBSDFragment()
                        upgradeBSDFragment.show(supportFragmentManager, upgradeBSDFragment.tag)
                        switchLockScreen.isChecked = false
                    }
                },
                object : VoidCallback {
                    override fun execute() {
                        switchLockScreen.isChecked = false
                    }
                }
        )
    }

    /**
     * When overlay permission is present, turning on expands the lock-screen section and starts
     * LockScreenService as a foreground service. On API 23 or later without the permission, a
     * dialog that can't be cancelled either opens overlay settings with request 1977, finished in
     * onActivityResult, or unchecks the switch and collapses the section. Turning off collapses
     * the section and stops the service.
     */
    private fun showLockScreen(isChecked: Boolean) {
        if (isChecked) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    val builder = AlertDialog.Builder(this)
                    builder.setIcon(R.drawable.ic_alert)
                    builder.setTitle(R.string.permission_appear_on_top)
                            .setMessage(R.string.show_word_on_lockscreen)
                            .setPositiveButton(R.string.action_allow) { dialog, which ->
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + packageName))
                                    startActivityForResult(intent, 1977)
                                }

                            }
                            .setNegativeButton(R.string.action_deny) { dialog, _ ->
                                switchLockScreen.isChecked = false
                                collapse(expandableLayoutLockScreen)
                            }
                    builder.setCancelable(false)
                    builder.show()
                } else {
                    expand(expandableLayoutLockScreen)
                    ContextCompat.startForegroundService(applicationContext, Intent(this, LockScreenService::class.java))
                }
            } else {
                expand(expandableLayoutLockScreen)
                ContextCompat.startForegroundService(applicationContext, Intent(this, LockScreenService::class.java))
            }
        } else {
            collapse(expandableLayoutLockScreen)
            stopService(Intent(this, LockScreenService::class.java))
        }
    }

    /**
     * Picks the voice from a popup menu anchored to the label. The stored id, the label and
     * SpeakTextHelper.mapNameUrl change only when the chosen id differs from the stored one, so
     * choosing the current voice leaves the map as it is.
     */
    private fun showPopupMenu(popup: TextView) {
        val optionsPopupMenu = PopupMenu(this, popup)
        optionsPopupMenu.menuInflater.inflate(R.menu.popup_menu_voice, optionsPopupMenu.menu)
        optionsPopupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_nam -> if (preferencesHelper.voiceId != 309) {
                    preferencesHelper.voiceId = 309
                    tv_select_voice.text = getString(R.string.men_voice)
                    val mapNameUrlMen = SpeakTextHelper.mapNameUrl
                    mapNameUrlMen?.clear()
                }
                R.id.action_nu -> if (preferencesHelper.voiceId != 308) {
                    preferencesHelper.voiceId = 308
                    tv_select_voice.text = getString(R.string.women_voice)
                    val mapNameUrlWomen = SpeakTextHelper.mapNameUrl
                    mapNameUrlWomen?.clear()
                }
            }
            // Returning true marks the click as handled for both items.
            true
        }
        optionsPopupMenu.show()
    }

    /**
     * Maps the stored voice-search code to a label. The empty string, ja and any unknown code all
     * show Japanese, and some labels cover several codes, such as fil-PH, fil and tl.
     */
    private fun setupTextSearchByVoice() {
        when (preferencesHelper.voiceSearchCode) {
            "en" -> {
                text_select_voice_search.setText(R.string.english)
            }
            "ja-JP", "ja", "" -> {
                text_select_voice_search.setText(R.string.japan)
            }
            "zh-CN" -> {
                text_select_voice_search.setText(R.string.china)
            }
            "zh-TW" -> {
                text_select_voice_search.setText(R.string.taiwan)
            }
            "fil-PH", "fil", "tl" -> {
                text_select_voice_search.setText(R.string.filipino)
            }
            "id" -> {
                text_select_voice_search.setText(R.string.indonesia)
            }
            "ko" -> {
                text_select_voice_search.setText(R.string.korean)
            }
            "vi" -> {
                text_select_voice_search.setText(R.string.vietnam)
            }
            else -> {
                text_select_voice_search.setText(R.string.japan)
            }
        }
    }

    private fun chooseLanguage() {
        val builder = AlertDialog.Builder(this)
                .setTitle(getString(R.string.select_language))

        val arrayAdapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, resources.getStringArray(R.array.language_arrays))
        // Row positions map to codes as the inverse of getPositionSelect, and any other row stores
        // ja-JP. For example, row 6 stores tl, and a stored fil-PH reopens with row 6 checked.
        builder.setSingleChoiceItems(arrayAdapter, getPositionSelect()) { dialog, which ->
            preferencesHelper.voiceSearchCode = when (which) {
                0 -> "en"
                1 -> "ja-JP"
                2 -> "ko"
                3 -> "vi"
                4 -> "zh-TW"
                5 -> "zh-CN"
                6 -> "tl"
                7 -> "id"
                else -> {
                    "ja-JP"
                }
            }
            setupTextSearchByVoice()
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * Returns the row to check in chooseLanguage. An empty or unknown code gets -1, which checks
     * no row.
     */
    private fun getPositionSelect(): Int {
        return when (preferencesHelper.voiceSearchCode) {
            "en" -> 0
            "ja-JP", "ja" -> 1
            "ko" -> 2
            "vi" -> 3
            "zh-TW" -> 4
            "zh-CN" -> 5
            "fil-PH", "fil", "tl" -> 6
            "id" -> 7
            else -> -1
        }

    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Sets the reminder button text for the four built-in negative ids. Any other id leaves the
     * text unchanged.
     */
    private fun setupRemindFolder() {
        when (idRemind) {
            -1L -> btn_remind_folder.text = getString(R.string.history)
            -2L -> btn_remind_folder.text = getString(R.string.title_grammar)
            -3L -> btn_remind_folder.text = getString(R.string.title_kanji)
            -4L -> btn_remind_folder.text = getString(R.string.title_vocabulary)
        }
    }

    /**
     * Sets the lock-screen folder button text for the four built-in negative ids. Any other id
     * leaves the text unchanged.
     */
    private fun setupLockScreenFolder() {
        when (idLockScreen) {
            -1L -> btn_select_lock_word_list.text = getString(R.string.history)
            -2L -> btn_select_lock_word_list.text = getString(R.string.title_grammar)
            -3L -> btn_select_lock_word_list.text = getString(R.string.title_kanji)
            -4L -> btn_select_lock_word_list.text = getString(R.string.title_vocabulary)
        }
    }

    /**
     * Reads user categories off the main thread. onPostExecute then fills categoryList and the
     * widget, reminder and lock-screen labels.
     */
    private inner class GetListMyWord : AsyncTask<Void, Void, List<Category>>() {

        override fun doInBackground(vararg voids: Void): List<Category> {
            // getCategory is called with true and the ordering stored in
            // preferencesHelper.orderCategoryBy.
            return myWordDatabase.getCategory(true, preferencesHelper.orderCategoryBy)
        }

        override fun onPostExecute(result: List<Category>?) {
            super.onPostExecute(result)
            // Skips all view work if the activity is finishing by the time the task completes.
            if (isFinishing) {
                return
            }
            // With no categories, the widget label reads no_data_widget, only built-in folder ids
            // can show a name, and categoryList keeps its earlier value.
            if (result == null || result.isEmpty()) {
                tv_select_category.text = getString(R.string.no_data_widget)
                setupRemindFolder()
                setupLockScreenFolder()
            } else {
                categoryList = result
                // A stored widget id is looked up by id. If it is no longer in the list the label
                // reads no_data_widget, but the stored id is kept. With no stored id, the first
                // category's name is shown.
                if (idWidget != -1L) {
                    var isFound = false
                    for (cat in result) {
                        if (cat.id == idWidget) {
                            tv_select_category.text = cat.name
                            idWidget = cat.id
                            isFound = true
                            break
                        }
                    }
                    if (!isFound) {
                        tv_select_category.text = getString(R.string.no_data_widget)
                    }
                } else {
                    tv_select_category.text = result[0].name
                }
                // Ids of zero or more point to user categories. One missing from the list falls
                // back to -1, the history list, both here and in preferences. For example, a
                // stored 12 with categories 3 and 7 becomes -1, and the button shows the history
                // label.
                if (idRemind >= 0) {
                    var isFound = false
                    for (cat in result) {
                        if (cat.id == idRemind) {
                            btn_remind_folder.text = cat.name
                            idRemind = cat.id
                            isFound = true
                            break
                        }
                    }
                    if (!isFound) {
                        idRemind = -1
                        preferencesHelper.idRemind = -1
                        setupRemindFolder()
                    }
                } else {
                    setupRemindFolder()
                }

                // Applies the same lookup and fallback to the lock-screen list.
                if (idLockScreen >= 0) {
                    var isFound = false
                    for (cat in result) {
                        if (cat.id == idLockScreen) {
                            btn_select_lock_word_list.text = cat.name
                            idLockScreen = cat.id
                            isFound = true
                            break
                        }
                    }
                    if (!isFound) {
                        idLockScreen = -1
                        preferencesHelper.idLockScreen = -1
                        setupLockScreenFolder()
                    }
                } else {
                    setupLockScreenFolder()
                }

            }
        }
    }

    /**
     * Called only when categoryList is non-empty, as checked in onClick. A choice stores the
     * category id as idWidget and tells every placed WidgetProvider widget to reload its
     * page_flipper data.
     */
    private fun showDialogWidget() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.select_my_word)
        val adapter = CategorySelectionAdapter(this, categoryList!!)
        builder.setNegativeButton(R.string.close) { dialog, _ -> dialog.dismiss() }
        builder.setAdapter(adapter) { _, index ->
            tv_select_category.text = (adapter.getItem(index) as Category).name
            preferencesHelper.idWidget = categoryList!![index].id
            val updateWidget = AppWidgetManager.getInstance(this)
            val ids = updateWidget.getAppWidgetIds(ComponentName(this, WidgetProvider::class.java))
            updateWidget.notifyAppWidgetViewDataChanged(ids, R.id.page_flipper)
        }
        builder.show()
    }

    /**
     * Reuses Category as a row model, with date holding each size's description. The tapped index
     * 0, 1 or 2 is stored as handwriteSize and matches the labels chosen in initUI.
     */
    private fun showDialogSize() {
        val result = ArrayList<Category>()
        val small = Category()
        small.name = getString(R.string.small)
        small.date = getString(R.string.desc_small_screen)
        result.add(small)
        val standard = Category()
        standard.name = getString(R.string.standard)
        standard.date = getString(R.string.desc_standard_screen)
        result.add(standard)
        val large = Category()
        large.name = getString(R.string.large)
        large.date = getString(R.string.desc_large_screen)
        result.add(large)
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.select_size)
        val adapter = CategorySelectionAdapter(this, result)
        builder.setNegativeButton(R.string.close) { dialog, _ -> dialog.dismiss() }
        builder.setAdapter(adapter) { _, index ->
            tv_select_size.text = (adapter.getItem(index) as Category).name
            preferencesHelper.handwriteSize = index
        }
        builder.show()
    }


    /**
     * Empty or longer result arrays, as when the request is interrupted, count as denied. Only a
     * single granted result opens the gallery.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PICK_FROM_GALLERY) {
            if (permissions.size != 1 || grantResults.size != 1) {
                Toast.makeText(this, R.string.error_permission_gallery_deny, Toast.LENGTH_SHORT).show()
                return
            }
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.error_permission_gallery_deny, Toast.LENGTH_SHORT).show()
            } else {
                getImageFormGallery()
            }
        }
    }

    /**
     * Finishes three flows: 197 for the quick-search overlay permission, 1977 for the lock-screen
     * overlay permission, and a successful image pick.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The checkbox follows the real permission. Setting it to false reenters onCheckedChanged
        // and stops ChatHeadService.
        if (requestCode == 197) {
            val canDrawOverlays: Boolean
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canDrawOverlays = Settings.canDrawOverlays(this)
            } else {
                canDrawOverlays = true
            }
            cbQuickSearch.isChecked = canDrawOverlays
            // When overlay access is present and RomUtils reports the matching ROM, a vendor
            // permission editor is also opened, with a toast asking for background start. If no
            // such screen exists, the exception is only printed.
            if (canDrawOverlays && RomUtils.isXiaomi()) {
                try {
                    startActivity(Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", packageName))
                    Toast.makeText(this, R.string.please_grant_start_in_background, Toast.LENGTH_SHORT).show()
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }

            }
        } else if (requestCode == 1977) {
            // Below API 23 the permission counts as granted, and the switch and service are left
            // as they are. From API 23 the switch follows the permission. When it is granted, the
            // section expands and LockScreenService starts here, because the switch was already
            // checked and setting it again fires no change. When it is denied, unchecking reenters
            // onCheckedChanged and the section collapses.
            var canDrawOverlays = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canDrawOverlays = Settings.canDrawOverlays(this)
                switchLockScreen.isChecked = canDrawOverlays
                if (switchLockScreen.isChecked) {
                    expand(expandableLayoutLockScreen)
                    ContextCompat.startForegroundService(applicationContext, Intent(this, LockScreenService::class.java))
                } else collapse(expandableLayoutLockScreen)
            }
            if (canDrawOverlays && RomUtils.isXiaomi()) {
                try {
                    startActivity(Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", packageName))
                    Toast.makeText(this, R.string.please_grant_start_in_background, Toast.LENGTH_SHORT).show()
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }

            }
        } else if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
            // If getPath returns no path, nothing is compressed and the stored image stays as it
            // was.
            if (data != null && data.data != null) {
                val path = getPath(data.data!!)
                if (path != null) {
                    compressorImage(File(path))
                }
            }
        }
    }

    /**
     * Writes five controls back to preferences as the activity stops, so the stored values match
     * what the screen last showed, including the overlay features that initUI forced off.
     */
    override fun onStop() {
        preferencesHelper.isShowFurigana = cbFurigana.isChecked
        preferencesHelper.enableQuickSearch = cbQuickSearch.isChecked
        preferencesHelper.hienThiHanViet = cbHanViet.isChecked
        preferencesHelper.isLockScreen = switchLockScreen.isChecked
        preferencesHelper.isFillCopyToSearch = cbFillCopy.isChecked
        super.onStop()
    }

    /**
     * A REMOVE_ADS event with isPremium now set turns the lock screen on through showLockScreen
     * without touching the switch. Without premium, or for any other event, the lock-screen switch
     * is turned off, which stops LockScreenService through onCheckedChanged.
     */
    override fun onSettingsChange(onEvent: EventSettingHelper) {
        super.onSettingsChange(onEvent)
        if (onEvent.state == EventSettingHelper.StateChange.REMOVE_ADS) {
            if (preferencesHelper.isPremium) {
                showLockScreen(true)
            } else {
                switchLockScreen.isChecked = false
            }
        } else {
            switchLockScreen.isChecked = false
        }
    }

}
