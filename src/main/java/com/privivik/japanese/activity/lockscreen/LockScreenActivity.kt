/*
 * Shows one Japanese word or entry at a time over the lock screen and lets the user dismiss it
 * with a quick upward swipe. onCreate reads the category id from the intent. A positive id shows
 * the shuffled entry list shared through ScreenOnOffReceiver; any other id shows random words
 * drawn from the databases one at a time and kept in a growing history list. Entries are shown at
 * once, then filled in on a background coroutine with a missing meaning or phonetic and an
 * optional reading in brackets. The companion keeps a static instance and an isUnlock flag that
 * other code reads, and clearAll resets both in onDestroy.
 */
package com.privivik.japanese.activity.lockscreen

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextClock
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.privivik.japanese.R
import com.privivik.japanese.activity.SplashActivity
import com.privivik.japanese.adapter.PickWallpaperAdapter
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.model.Entry
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.LocaleHelper
import com.privivik.japanese.utils.MiniKanjiHelper
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.WanaKanaJava
import com.privivik.japanese.utils.capitalizeFirstText
import java.util.Calendar
import java.util.Collections
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The layout must be set before the init methods run, because every view is looked up with
 * findViewById. currentPosition indexes whichever list the chosen mode uses, either words or
 * entries.
 */
class LockScreenActivity : AppCompatActivity() {
    private var categoryID: Long = 0
    private var words: MutableList<Word?>? = null
    private var entries: List<Entry>? = null
    /**
     * A value of -1 means nothing is shown yet, so the first "next" step lands on index 0 or adds
     * the first word.
     */
    private var currentPosition = -1
    /**
     * Touch start and current Y positions of the swipe on layout_container, compared in the touch
     * listener.
     */
    private var y1: Float = 0f
    private var y2: Float = 0f
    /**
     * Wall-clock millis at ACTION_DOWN and ACTION_UP, used to require a fast swipe.
     */
    private var startTouchTime: Long = 0
    private var endTouchTime: Long = 0

    /**
     * Created lazily, so it is built only the first time loadEntry needs a romaji reading.
     */
    internal val wanaKanaJava: WanaKanaJava by lazy {
        WanaKanaJava(false)
    }

    /**
     * Window flags are added before super.onCreate, so the activity can appear over the keyguard
     * and wake the screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Cleared here and set back to true by finish, finishAffinity and clearAll, so while the
        // activity is being shown it stays false.
        isUnlock = false
        // A missing "KEEP" extra counts as true. Only an explicit false closes the activity
        // without showing anything.
        if (intent.getBooleanExtra("KEEP", true)) {
            hideSystemUI()
            instance = this
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_lock_screen)
            categoryID = intent.getLongExtra(KEY_CATEGORY_ID, -1)
            // Ids below -4 have no display mode, so the activity closes at once. Ids -4 to 0 pick
            // word sources, and positive ids pick the entry list.
            if (categoryID < -4) {
                finishAffinity()
                return
            }
            initViewComponents()
            initUI()
            if (categoryID > 0) {
                setupToDisplayEntry()
            } else {
                setupToDisplayWord()
            }
        } else {
            super.onCreate(savedInstanceState)
            finishAffinity()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent that carries KEEP=false closes an instance that is already on screen.
        if (!intent.getBooleanExtra("KEEP", true)) {
            finishAffinity()
        }
    }

    //region Init World or Sentence
    private fun initViewComponents() {
        val btnSpeak = findViewById<ImageButton>(R.id.btn_speak_lock)
        val clockTime = findViewById<TextClock>(R.id.clock_time)
        val clockDate = findViewById<TextClock>(R.id.clock_date)

        // Both the 12-hour and 24-hour patterns are set to the same value, so the clock shows
        // "HH:mm" whatever the system time setting is.
        clockTime.format12Hour = "HH:mm"
        clockTime.format24Hour = "HH:mm"
        clockDate.format12Hour = "EEE, dd/MM/yyyy"
        clockDate.format24Hour = "EEE, dd/MM/yyyy"

        btnSpeak.setOnClickListener {
            // The text is read from the view at click time, so speech follows whichever word or
            // entry is shown now in either mode.
            val tvWord = findViewById<TextView>(R.id.tv_lock_word)
            val text = tvWord.text.toString()
            if (text.isNotEmpty()) {
                onSpeak(text, LanguageHelper.isJapanese(text), null)
            }
        }
    }

    private fun initUI() {
        setupSlideUpView()
    }

    private fun setupSlideUpView() {
        val imgBackground = findViewById<ImageView>(R.id.img_background)
        val layoutContainer = findViewById<LinearLayout>(R.id.layout_container)
        val layoutContent = findViewById<LinearLayout>(R.id.layout_content)
        val prefs = PreferencesHelper(this)
        val position = prefs.lockPosition
        // 1977 marks a custom image picked by the user
        if (position == 1977 && prefs.lockScreenImagePath.isNotEmpty()) {
            imgBackground.setImageBitmap(
                BitmapFactory.decodeFile(
                    prefs.lockScreenImagePath,
                    null
                )
            )
        } else if (position >= 0 && position < PickWallpaperAdapter.drawableIDs.size) {
            val id = PickWallpaperAdapter.drawableIDs[position]
            Glide.with(this)
                .load(id)
                .placeholder(id)
                .into(imgBackground)
        } else {
            val id =
                PickWallpaperAdapter.drawableIDs[Random().nextInt(PickWallpaperAdapter.drawableIDs.size)]
            Glide.with(this)
                .load(id)
                .placeholder(id)
                .into(imgBackground)
        }

        // Returning true takes every event, so ACTION_MOVE and ACTION_UP reach this listener.
        layoutContainer.setOnTouchListener { _: View?, t: MotionEvent ->
            when (t.action) {
                MotionEvent.ACTION_DOWN -> {
                    y1 = t.y
                    val c = Calendar.getInstance()
                    startTouchTime = c.time.time
                }
                MotionEvent.ACTION_MOVE -> {
                    y2 = t.y
                    // Only upward drags move the content. Downward motion leaves it where it is.
                    if (y2 < y1) {
                        layoutContent.translationY = y2 - y1
                    }
                }
                MotionEvent.ACTION_UP -> {
                    y2 = t.y
                    endTouchTime = Calendar.getInstance().time.time
                    // Unlock needs an upward travel of more than 250 px within 400 ms, for example
                    // y1=900 and y2=600 in 300 ms. A slower or shorter drag springs back over 40
                    // ms.
                    if (((y1 - y2) > 250) && endTouchTime - startTouchTime < 400) {
                        finishAffinity()
                    } else {
                        val anim = layoutContent.animate().translationY(0f)
                        anim.duration = 40
                    }
                }
            }
            true
        }
    }
    //endregion

    //region Display Word
    private fun setupToDisplayWord() {
        // An empty list with currentPosition -1 makes displayNextWord add the first random word.
        words = mutableListOf()
        initUIWord()
        displayNextWord()
    }

    private fun setupToDisplayEntry() {
        // The same list object as the receiver's is used, so shuffling below also reorders the
        // receiver's list.
        entries = ScreenOnOffReceiver.entries
        initUIEntry()
        // With nothing to show, the activity closes rather than showing empty text.
        if (entries.isNullOrEmpty()) {
            finishAffinity()
        } else {
            Collections.shuffle(entries)
            displayNextEntry()
        }
    }

    /**
     * Both close paths set isUnlock, so outside code sees the lock screen as gone.
     */
    override fun finishAffinity() {
        isUnlock = true
        super.finishAffinity()
    }

    override fun finish() {
        isUnlock = true
        super.finish()
    }

    /**
     * SplashActivity receives the mode in "POSITION" and the shown text in "WORD". This activity
     * and its task are then closed.
     */
    private fun goToApp(type: Int, word: String?) {
        val intent = Intent(this, SplashActivity::class.java)
        intent.putExtra("POSITION", type)
        intent.putExtra("WORD", word)
        startActivity(intent)
        finishAffinity()
    }

    private fun initUIWord() {
        val btnGoToApp = findViewById<LinearLayout>(R.id.btn_go_to_app)
        val btnNext = findViewById<TextView>(R.id.btn_lock_word_next)
        val btnPrev = findViewById<TextView>(R.id.btn_lock_word_prev)
        btnGoToApp.setOnClickListener {
            // An index outside the list, or a null word, makes the click do nothing.
            val currentWord = if (currentPosition < 0 || currentPosition >= words!!.size) {
                null
            } else {
                words!![currentPosition]
            }
            if (isFinishing || currentWord == null) {
                return@setOnClickListener
            }
            var type = 0
            // Ids -4, -3 and -2 map to the fixed types 0, 1 and 3. For -1 the word's own id is
            // sent. Category 0 keeps type 0.
            when (categoryID.toInt()) {
                -4 -> type = 0
                -3 -> type = 1
                -2 -> type = 3
                -1 -> type = currentWord.id
            }
            goToApp(type, currentWord.word)
        }

        btnNext.setOnClickListener {
            this.displayNextWord()
        }
        btnPrev.setOnClickListener {
            this.displayPrevWord()
        }
    }

    /**
     * The categoryID parameter shadows the field of the same name. Ids -4 to -1 draw from
     * MyDatabase, with -1 seeded by MyWordDatabase.randomHistory, and any other id draws from
     * MyWordDatabase by category.
     */
    private fun getRandomWordNotCategory(database: MyWordDatabase, categoryID: Long): Word? {
        val db = MyDatabase.getInstance(applicationContext, false)
        return when (categoryID.toInt()) {
            -4 -> db.getRandomWord(this, null)
            -3 -> db.randomWordKanji
            -2 -> db.randomWordGrammar
            -1 -> {
                val histories = database.randomHistory
                db.getRandomWord(this, histories)
            }
            else -> {
                database.getRandomWordByIdCategory(categoryID)
            }
        }
    }

    /**
     * Public entry that moves forward in whichever mode this activity chose in onCreate.
     */
    fun displayRandom() {
        if (categoryID > 0) {
            displayNextEntry()
        } else {
            displayNextWord()
        }
    }

    private fun displayNextWord() {
        val database = MyWordDatabase.getInstance(applicationContext)
        // At the end of the history a new random word is fetched and appended. For example, with
        // size 0 and position -1 the check -1 >= -1 is true, the first word is added and the
        // position becomes 0. Otherwise the next word already stored is shown again.
        if (currentPosition >= words!!.size - 1) {
            // add more
            val word = getRandomWordNotCategory(database, categoryID)
            words!!.add(word)
            setupWord(word)
            currentPosition = words!!.size - 1
        } else if (currentPosition < words!!.size - 1) {
            // go to next position in exist list
            currentPosition++
            setupWord(words!![currentPosition])
        }
    }

    private fun displayPrevWord() {
        val database = MyWordDatabase.getInstance(applicationContext)
        // Going back from an empty history fetches a first word instead of wrapping.
        if (words!!.isEmpty()) {
            // add the first word
            val word = getRandomWordNotCategory(database, categoryID)
            words!!.add(word)
            setupWord(word)
            currentPosition = 0
        } else {
            // go to previous word
            currentPosition--
            if (currentPosition < 0) {
                currentPosition = words!!.size - 1
            }
            setupWord(words!![currentPosition])
        }
    }

    private fun setupWord(randomWord: Word?) {
        val tvWord = findViewById<TextView>(R.id.tv_lock_word)
        val tvPrononce = findViewById<TextView>(R.id.tv_lock_phonetic)
        val tvMean = findViewById<TextView>(R.id.tv_lock_mean)

        // An empty word or phonetic is hidden with GONE, which frees its space. An empty meaning
        // uses INVISIBLE and keeps its space.
        if (randomWord!!.word != null && randomWord.word!!.isNotEmpty()) {
            tvWord.visibility = View.VISIBLE
            tvWord.text = randomWord.word
        } else {
            tvWord.visibility = View.GONE
        }

        if (randomWord.phonetic != null && randomWord.phonetic!!.isNotEmpty()) {
            tvPrononce.visibility = View.VISIBLE
            tvPrononce.text = randomWord.phonetic
        } else {
            tvPrononce.visibility = View.GONE
        }

        if (randomWord.mean != null && randomWord.mean!!.isNotEmpty()) {
            tvMean.visibility = View.VISIBLE
            tvMean.text = randomWord.mean
        } else {
            tvMean.visibility = View.INVISIBLE
        }
    }

    fun hideSystemUI() {
        // On KitKat and later, immersive flags hide both the status bar and the navigation bar.
        // Older versions only set layout flags, and the bars stay visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val decorView = window.decorView
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or (
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN))
        } else {
            val decorView = window.decorView
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        }
    }
    //endregion

    //region Display Word or Sentence
    private fun initUIEntry() {
        val btnGoToApp = findViewById<LinearLayout>(R.id.btn_go_to_app)
        val btnNext = findViewById<TextView>(R.id.btn_lock_word_next)
        val btnPrev = findViewById<TextView>(R.id.btn_lock_word_prev)
        btnGoToApp.setOnClickListener {
            // The same guard as in word mode, but types are taken from the entry's type string
            // instead of the category id.
            val currentWord = if (currentPosition < 0 || currentPosition >= entries!!.size) {
                null
            } else {
                entries!![currentPosition]
            }
            if (isFinishing || currentWord == null) {
                return@setOnClickListener
            }
            var type = 0
            // "kanji" maps to 1 and every grammar spelling maps to 3. Any other type, or a null
            // type, keeps 0.
            if (currentWord.type != null) {
                when (currentWord.type) {
                    "kanji" -> type = 1
                    "grammar" -> type = 3
                    "grammar_detail" -> type = 3
                    "grammarDetail" -> type = 3
                }
            }
            goToApp(type, currentWord.word)
        }

        btnNext.setOnClickListener {
            this.displayNextEntry()
        }
        btnPrev.setOnClickListener {
            this.displayPrevEntry()
        }
    }

    private fun displayNextEntry() {
        // Entries wrap in both directions. For example, with 5 entries, next from index 4 goes to
        // 0 and prev from 0 goes to 4.
        currentPosition++
        if (currentPosition >= entries!!.size) {
            currentPosition = 0
        }
        setupEntry(entries!![currentPosition])
    }

    private fun displayPrevEntry() {
        currentPosition--
        if (currentPosition < 0) {
            currentPosition = entries!!.size - 1
        }
        setupEntry(entries!![currentPosition])
    }

    /**
     * Shows the stored fields at once, then passes the entry to loadEntry, which may fill in more
     * and redraw it through setEntry.
     */
    private fun setupEntry(entry: Entry) {
        val tvWord = findViewById<TextView>(R.id.tv_lock_word)
        val tvPrononce = findViewById<TextView>(R.id.tv_lock_phonetic)
        val tvMean = findViewById<TextView>(R.id.tv_lock_mean)

        if (entry.word != null && entry.word!!.isNotEmpty()) {
            tvWord.visibility = View.VISIBLE
            tvWord.text = entry.word
        } else {
            tvWord.visibility = View.GONE
        }

        if (entry.phonetic != null && entry.phonetic!!.isNotEmpty()) {
            tvPrononce.visibility = View.VISIBLE
            tvPrononce.text = entry.phonetic
        } else {
            tvPrononce.visibility = View.GONE
        }

        if (entry.mean != null && entry.mean!!.isNotEmpty()) {
            tvMean.visibility = View.VISIBLE
            tvMean.text = entry.mean!!.capitalizeFirstText()
        } else {
            tvMean.visibility = View.INVISIBLE
        }

        // The hienThiHanViet preference decides whether loadEntry adds the bracketed reading.
        loadEntry(entry, PreferencesHelper(this).hienThiHanViet)
    }

    private fun loadEntry(entryx: Entry, hienthihanviet: Boolean) {
        // An entry already completed is drawn at once. The coroutine below still runs for it.
        if (entryx.isFixed) {
            setEntry(entryx)
        }
        lifecycleScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                val word: String? = entryx.word
                var phonetic =
                    if (entryx.phonetic == null || entryx.phonetic == "null") "" else entryx.phonetic!!
                when (entryx.type) {
                    "word", "kanji", "grammar", "grammarDetail", "grammar_detail" -> {
                        // For dictionary-type entries without a meaning, one lookup fills both
                        // meaning and phonetic. The found phonetic is used only if none was
                        // stored. With a meaning but no phonetic, only the phonetic is looked up.
                        if (entryx.mean.isNullOrBlank() || entryx.mean == "null") {
                            val database = MyDatabase.getInstance(this@LockScreenActivity)
                            val result = database.getMeanAndPhoneticEntry(
                                this@LockScreenActivity,
                                word!!,
                                entryx.type ?: "word",
                                entryx.server_key,
                                entryx.id,
                                true
                            )
                            entryx.mean = result.mean ?: ""
                            if (phonetic == "") phonetic = result.phonetic ?: ""
                        } else if (phonetic == "") {
                            val database = MyDatabase.getInstance(this@LockScreenActivity)
                            phonetic = database.getPhoneticByWord(word!!) ?: ""
                        }
                    }
                    "jaja", "jaen" -> {
                        if (phonetic == "") {
                            val database = MyDatabase.getInstance(this@LockScreenActivity)
                            phonetic = database.getPhoneticByWord(word!!) ?: ""
                        }
                    }
                }
                var romaji = ""
                // A phonetic that already contains 「 has had its reading added. This check stops a
                // second pass from appending it again when the same entry is reloaded.
                if (!phonetic.contains("「") && hienthihanviet) {
                    // For the "javn3" database a per-character MiniKanjiHelper result is built,
                    // only for words of at most 5 characters. For other databases the phonetic is
                    // turned into romaji.
                    if (MyDatabase.getDatabaseName() == "javn3") {
                        if (word!!.length <= 5) {
                            // Splitting on an empty regex leaves an empty first element, which the
                            // loop skips by starting at index 1. Characters with an empty result
                            // add nothing.
                            val tu = word.split("".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                            for (i in 1 until tu.size) {
                                val cn = tu[i]
                                val g = MiniKanjiHelper.getResult(cn)
                                if (g != "") {
                                    romaji += " $g"
                                }
                            }
                        }
                    } else {
                        if (phonetic.isBlank()) {
                            romaji = ""
                        } else {
                            romaji = wanaKanaJava.toRomaji(phonetic)
                        }
                    }
                }
                // For example, a phonetic "abc" with reading "xyz" becomes "abc「xyz」". An empty
                // reading leaves the phonetic unchanged.
                phonetic = if (romaji.isNotBlank()) {
                    "$phonetic「${romaji}」"
                } else {
                    phonetic
                }
                entryx.phonetic = phonetic
                // The entry object is changed in place, so revisiting it later shows the completed
                // text right away.
                entryx.isFixed = true
            }
            // This runs back on the main dispatcher after withContext returns, so the views are
            // touched on the UI thread.
            setEntry(entryx)
        }
    }

    internal fun setEntry(entry: Entry) {
        if (entries.isNullOrEmpty()) return
        // Only redraws when the entry is still the one at currentPosition. A slow load for an
        // entry the user has already moved past is dropped.
        if (entry.id == entries!![currentPosition].id) {
            if (this@LockScreenActivity.isFinishing) {
                return
            }
            val tvWord = findViewById<TextView>(R.id.tv_lock_word)
            val tvPrononce = findViewById<TextView>(R.id.tv_lock_phonetic)
            val tvMean = findViewById<TextView>(R.id.tv_lock_mean)

            tvWord.text = entry.word
            // Unlike setupEntry, blank or "null" values here are hidden with GONE.
            if (entry.phonetic.isNullOrBlank() || entry.phonetic == "null") {
                tvPrononce.visibility = View.GONE
            } else {
                tvPrononce.text = entry.phonetic
                tvPrononce.visibility = View.VISIBLE
            }
            if (entry.mean.isNullOrBlank() || entry.mean == "null") {
                tvMean.visibility = View.GONE
            } else {
                // "jaja" and "jaen" meanings are shown as HTML, with newlines turned into <br />
                // so line breaks survive parsing.
                if (entry.type == "jaja" || entry.type == "jaen") {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tvMean.text = Html.fromHtml(
                            entry.mean!!.replace("\n", "<br />"),
                            Html.FROM_HTML_MODE_COMPACT
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        tvMean.text = Html.fromHtml(entry.mean!!.replace("\n", "<br />"))
                    }
                } else {
                    tvMean.text = entry.mean!!.capitalizeFirstText()
                }
                tvMean.visibility = View.VISIBLE
            }
        }
    }
    //endregion

    fun onSpeak(text: String, isJapanese: Boolean, languageCode: String?) {
        (application as? SpeakCallback)?.onSpeak(text, isJapanese, languageCode)
    }

    /**
     * Back closes the whole task in the same way as a swipe, so isUnlock is set.
     */
    override fun onBackPressed() {
        finishAffinity()
    }

    /**
     * Called from onDestroy. It drops the static reference and the shared entry list, so a later
     * launch in entry mode finds nothing and closes unless the receiver sets the list again.
     */
    fun clearAll() {
        isUnlock = true
        instance = null
        ScreenOnOffReceiver.entries = null
    }

    //region Override Method
    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped by LocaleHelper before any resources load, so views use the
        // locale it returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onDestroy() {
        clearAll()
        super.onDestroy()
        // Passing 0, 0 turns off the exit transition animation.
        overridePendingTransition(0, 0)
    }
    //endregion

    companion object {
        const val KEY_CATEGORY_ID = "CATE_ID"
        /**
         * Static handle to the live activity. It is set in onCreate and cleared in clearAll.
         */
        var instance: LockScreenActivity? = null
        /**
         * The JvmName annotations give Java callers distinct method names that do not clash with
         * the property accessors Kotlin generates for instance and isUnlock.
         */
        @JvmName("callGetInstance") fun getInstance() = instance
        var isUnlock = false
        @JvmName("callSetUnlock") fun setUnlock(isUnlock: Boolean) { this.isUnlock = isUnlock }
        @JvmName("callIsUnlock") fun isUnlock() = isUnlock
    }
}
