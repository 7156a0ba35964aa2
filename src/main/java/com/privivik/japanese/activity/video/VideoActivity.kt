/*
 * Plays a YouTube video next to its lyric sentences and lets the user tap words to look them up.
 * When the player is ready, the video id is taken from the intent URL, and VideoViewModel's lyrics
 * stream drives the sentence shown in the WebView, the page counter and the vocabulary list. A tap
 * on a word, from the list or from the sentence HTML through the JavaScript bridge, runs a
 * dictionary search. If no exact match comes back, it falls back to machine translation. The
 * result is shown in a bottom sheet that it shares with the settings panel. isPlay, isResumeVideo
 * and the player's state callbacks together keep the play button in step with playback, pausing it
 * for speech and other screens.
 */
package com.privivik.japanese.activity.video

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.viewModels

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.activity.search.SearchWordActivity
import com.privivik.japanese.activity.word.PlusActivity
import com.privivik.japanese.adapter.VocabAdapter
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.fragment.translate.TranslateFragment
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.google.ads.AdInterval
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.listener.StringCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.RESULT_TYPE
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.model.json.MeanJsonObject
import com.privivik.japanese.utils.capitalizeFirstText
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.search.DialogHelper
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.DefaultPlayerUiController

import kotlinx.android.synthetic.main.activity_video.*

import java.lang.ref.WeakReference
import java.net.URL

/**
 * Serves as the player event listener, as the click and checkbox listener, and as the VoidCallback
 * that the view model calls back after speech.
 */
class VideoActivity : BaseActivity(), YouTubePlayerListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener,
    VoidCallback {

    /**
     * Set only in onReady, so it stays null until the player has loaded; the methods that
     * dereference it with !! rely on that having happened.
     */
    private var youTubePlayer: YouTubePlayer? = null

    private var adInterval: AdInterval? = null

    /**
     * Mirrors whether the video is playing. It is set by the play button, by pauseVideo and
     * resumeVideo, by loadLyrics and by onStateChange.
     */
    private var isPlay = false

    /**
     * Lyrics id from the "ID" extra, -1 when absent; it is passed with keyWord to
     * getCurrentLyrics.
     */
    private var id = -1

    /**
     * Video link from the "URL" extra. An empty value makes extractYoutubeId return "undefined",
     * which leads to showError.
     */
    private var url = ""

    private var keyWord = ""

    /**
     * Trimmed text of the last tapped word. The translation fallback translates this text and
     * shows it as the headword.
     */
    private var query = ""

    private var sheetBehavior: BottomSheetBehavior<LinearLayout>? = null

    private val viewModel: VideoViewModel by viewModels()

    /**
     * "undefined" is the sentinel that extractYoutubeId returns when it finds no id.
     */
    private var videoId = "undefined"

    /**
     * Word currently shown in the sheet, either a dictionary match or a Word built from a
     * translation. The add, speak, image and detail actions all act on it.
     */
    private var word: Word? = null

    /**
     * True only when pauseVideo stopped a playing video, so resumeVideo restarts playback the app
     * paused and never playback the user paused.
     */
    private var isResumeVideo = false

    /**
     * Stays null until the first lyrics arrive with a word list. The first non-null listword
     * therefore also loads the video.
     */
    private var adapter: VocabAdapter? = null

    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, so this and the fullscreen
        // flags come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_video)
        // Registers this activity so the view model can call execute() and resume the video.
        viewModel.setSpeakListener(this)
        adInterval = AdInterval(WeakReference(this), preferencesHelper)
        // Missing extras fall back to -1 and empty strings rather than null.
        intent?.let {
            id = it.getIntExtra("ID", -1)
            url = it.getStringExtra("URL") ?: ""
            keyWord = it.getStringExtra("WORD") ?: ""
        }
        initView()
        val adBanner = AdBanner(this, preferencesHelper)
        adBanner.banner(adView, null)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initView() {
        // The repeat icon reflects the stored repeat-one-sentence preference. The ib_replay click
        // toggles both the preference and this icon.
        if (preferencesHelper.isRepeatSentenceVideo()) {
            ib_replay.setImageResource(R.drawable.ic_repeat_one)
        } else {
            ib_replay.setImageResource(R.drawable.ic_repeat)
        }
        btn_setting.setOnClickListener(this)
        btn_pre.setOnClickListener(this)
        btn_next.setOnClickListener(this)
        ib_replay.setOnClickListener(this)
        ib_share.setOnClickListener(this)
        btn_add_word.setOnClickListener(this)
        btn_txt_to_speech.setOnClickListener(this)
        btn_search_image.setOnClickListener(this)
        btn_play.setOnClickListener(this)
        cbFurigana.isChecked = preferencesHelper.isShowFurigana()
        cbRomaji.isChecked = preferencesHelper.isShowRomaji()
        // Romaji stays at its layout visibility unless the saved preference is on;
        // onCheckedChanged handles later changes.
        if (cbRomaji.isChecked) {
            tv_romaji.visibility = View.VISIBLE
        }
        cbFurigana.setOnCheckedChangeListener(this)
        cbRomaji.setOnCheckedChangeListener(this)
        webView.settings.javaScriptEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()
        // Registered as "JSInterface", the name the injected script calls. The callback hops to
        // the UI thread because JavaScript bridge calls arrive on another thread, and it then runs
        // the same lookup as a list tap.
        webView.addJavascriptInterface(TranslateFragment.JavaScriptInterface(object : StringCallback {
            override fun execute(str: String) {
                runOnUiThread { itemVocabClick.execute(str) }
            }
        }), "JSInterface")
        sheetBehavior = BottomSheetBehavior.from(bottom_sheet)
        // Only swaps the settings button icon: a close icon while expanded, the settings icon
        // while collapsed. Other states leave the icon as it is.
        sheetBehavior!!.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        btn_setting.setImageResource(R.drawable.btn_settings)
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        btn_setting.setImageResource(R.drawable.ic_close)
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
        // The player is set up before loadWord; lyrics are only requested later, from onReady.
        initializeYoutubePlayer()
        loadWord()
        val link = SpannableString(getString(R.string.detail))
        val clickableSpan = object : ClickableSpan() {
            // Opens the full dictionary entry for the current word. It does nothing while there is
            // no word or its text is empty.
            override fun onClick(textView: View) {
                if (word == null || word?.word.isNullOrEmpty()) return
                val intent = Intent(this@VideoActivity, SearchWordActivity::class.java)
                intent.putExtra("TYPE_WORD", "javi")
                intent.putExtra("Type", "WORD")
                intent.putExtra("WORD", word?.word)
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        // The clickable span covers the whole label. LinkMovementMethod is required for taps on a
        // ClickableSpan to reach onClick.
        link.setSpan(clickableSpan, 0, link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        link.setSpan(UnderlineSpan(), 0, link.length, 0)
        look_up_tv.text = link
        look_up_tv.movementMethod = LinkMovementMethod.getInstance()
    }

    @SuppressLint("SetTextI18n")
    private fun loadWord() {
        // A dictionary result counts only when its first entry has type MATCHES. Anything else,
        // including an empty list, starts a translation of the tapped text.
        viewModel.mWords.observe(this) {
            if (!it.isNullOrEmpty() && it[0].type == RESULT_TYPE.MATCHES) {
                progress_bar.visibility = View.GONE
                word = it[0]
                layout_word.visibility = View.VISIBLE
                layout_setting.visibility = View.GONE
                word_tv.text = word?.word ?: ""
                phonetic_tv.text = if (word?.phonetic.isNullOrEmpty()) "" else "「${word?.phonetic}」"
                // Stored meanings may be a JSON array; getMeansString flattens them before the
                // first letter is capitalised.
                mean_tv.text = (word?.mean ?: "").getMeansString().capitalizeFirstText()
                sheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
            } else {
                // A Japanese query is translated from "ja" to the app's target code, and any other
                // query from that code into "ja".
                val from = if (LanguageHelper.isJapanese(query)) "ja" else MyDatabase.getTranToCode()
                val to = if (from != "ja") "ja" else MyDatabase.getTranToCode()
                viewModel.translate(from, to, query, MyDatabase.getLanguageApp())
            }
        }
        // Handles the translation fallback and reuses the current Word, retyping it as
        // AUTO_TRANSLATE. Because of that type, btn_add_word sends "word" as its type.
        viewModel.translation.observe(this) {
            progress_bar.visibility = View.GONE
            val sentences = it.sentences
            if (!sentences.isNullOrEmpty()) {
                if (word == null) {
                    word = Word()
                }
                word?.word = query
                word?.type = RESULT_TYPE.AUTO_TRANSLATE
                val sbTrans = StringBuffer()
                val sbZyu = StringBuffer()
                // Joins the translation of every sentence whose original text is non-empty, plus
                // every non-blank transliteration, with no separator. For example, two sentences
                // translated as "Hello." and " World." give "Hello. World.".
                for (s in sentences) {
                    if (!s.orig.isNullOrEmpty()) {
                        sbTrans.append(s.trans)
                    }
                    if (!s.srcTranslit.isNullOrBlank()) {
                        sbZyu.append(s.srcTranslit)
                    }
                }
                word?.mean = sbTrans.toString()
                word?.phonetic = sbZyu.toString()
                word_tv.text = query
                mean_tv.text = sbTrans.toString()
                layout_word.visibility = View.VISIBLE
                layout_setting.visibility = View.GONE
                // Expands the sheet only if it is not already expanded.
                if (sheetBehavior!!.state != BottomSheetBehavior.STATE_EXPANDED) {
                    sheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
                }
                phonetic_tv.text = if (word?.phonetic.isNullOrEmpty()) "" else "「${word?.phonetic}」"
            }
        }
    }

    /**
     * Shared handler for word taps from VocabAdapter and from the WebView bridge. It ignores blank
     * text, collapses the sheet while searching, records the trimmed query and shows the spinner.
     * The result then arrives through the mWords observer in loadWord.
     */
    private val itemVocabClick = object : StringCallback {
        override fun execute(str: String) {
            if (!str.trim().isNullOrEmpty()) {
                if (sheetBehavior!!.state != BottomSheetBehavior.STATE_COLLAPSED) {
                    sheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
                }
                query = str.trim()
                val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
                progressBar.visibility = View.VISIBLE
                // The untrimmed string is passed to the search, while query keeps the trimmed
                // form.
                viewModel.searchWords(applicationContext, myDatabase, str)
            }
        }
    }

    /**
     * Given to VocabAdapter so that speaking a list item first pauses the video. The view model's
     * later execute() call can then resume it through isResumeVideo.
     */
    private val speakCallback = object : SpeakCallback {
        override fun onSpeak(text: String, isJapanese: Boolean, languageCode: String?) {
            pauseVideo()
            viewModel.onSpeak(text, isJapanese, languageCode)
        }

        override fun setSpeakListener(speakListener: VoidCallback?) {}
    }

    @SuppressLint("SetTextI18n")
    override fun onClick(v: View?) {
        when (v?.id) {
            // The sheet holds both the word details and the settings panel, so opening it from
            // this button switches it to settings first.
            R.id.btn_setting -> {
                if (sheetBehavior!!.state != BottomSheetBehavior.STATE_EXPANDED) {
                    layout_word.visibility = View.GONE
                    layout_setting.visibility = View.VISIBLE
                    sheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
                } else {
                    sheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
            // Detaches the player listener and disables the button for 250 ms so that progress
            // callbacks fired by the seek cannot move the lyric position again. The view model
            // returns the new sentence start in milliseconds, and seekTo takes seconds.
            R.id.btn_pre -> {
                v!!.isEnabled = false
                youtube_player?.removeYouTubePlayerListener(this)
                val time = viewModel.previous()
                if (time >= 0) {
                    youTubePlayer!!.seekTo(time / 1000f)
                    if (viewModel.getCurrentPosition() >= 0 && viewModel.getLyrics() != null) {
                        // Shows the position as 1-based: position 2 out of 10 lyrics reads "3 /
                        // 10".
                        tv_page.text = "${viewModel.getCurrentPosition() + 1} / ${viewModel.getLyrics()?.size}"
                    }
                }
                // Re-enables the button and re-attaches the listener only if the activity is still
                // alive after the delay.
                Handler().postDelayed({
                    if (!this@VideoActivity.isFinishing) {
                        v.isEnabled = true
                        youtube_player?.addYouTubePlayerListener(this@VideoActivity)
                    }
                }, 250)
            }
            // Same sequence as btn_pre, but moves to the following sentence.
            R.id.btn_next -> {
                v!!.isEnabled = false
                youtube_player?.removeYouTubePlayerListener(this)
                val time = viewModel.next()
                if (time >= 0) {
                    youTubePlayer!!.seekTo(time / 1000f)
                    if (viewModel.getCurrentPosition() >= 0 && viewModel.getLyrics() != null) {
                        tv_page.text = "${viewModel.getCurrentPosition() + 1} / ${viewModel.getLyrics()?.size}"
                    }
                }
                Handler().postDelayed({
                    if (!this@VideoActivity.isFinishing) {
                        v.isEnabled = true
                        youtube_player?.addYouTubePlayerListener(this@VideoActivity)
                    }
                }, 250)
            }
            // Flips the repeat-one-sentence preference. onCurrentSecond and the ENDED state read
            // that preference on every call.
            R.id.ib_replay -> {
                if (preferencesHelper.isRepeatSentenceVideo()) {
                    preferencesHelper.setRepeatSentenceVideo(false)
                    ib_replay.setImageResource(R.drawable.ic_repeat)
                } else {
                    preferencesHelper.setRepeatSentenceVideo(true)
                    ib_replay.setImageResource(R.drawable.ic_repeat_one)
                }
            }
            R.id.btn_play -> {
                if (youTubePlayer != null) {
                    // Updates the icon and the flag straight away; onStateChange confirms them
                    // when the player reports PLAYING or PAUSED.
                    if (isPlay) {
                        btn_play.setImageResource(R.drawable.ayp_ic_play_36dp)
                        youTubePlayer!!.pause()
                    } else {
                        btn_play.setImageResource(R.drawable.ayp_ic_pause_36dp)
                        youTubePlayer!!.play()
                    }
                    isPlay = !isPlay
                }
            }
            R.id.btn_add_word -> {
                // Adding needs both word text and a meaning.
                if (word == null || word?.word.isNullOrEmpty() || word?.mean.isNullOrEmpty()) return
                val intent = Intent(this, PlusActivity::class.java)
                val bundle = Bundle()
                val data = word ?: return
                bundle.putString("word", data.word)
                // mean is known to be non-empty here because of the check above, and the JSON
                // meanings are flattened to a comma list.
                bundle.putString("mean", data.mean!!.getMeansString())
                bundle.putString("phonetic", data.phonetic ?: "")
                // Dictionary entries carry their direction as "javi" or "vija" from isJaVi;
                // translated text is sent as "word".
                if (data.type != RESULT_TYPE.AUTO_TRANSLATE) {
                    bundle.putString("type", if (data.isJaVi) "javi" else "vija")
                } else {
                    bundle.putString("type", "word")
                }
                bundle.putInt("id", data.id)
                bundle.putInt("favorite", data.favorite)
                intent.putExtra("PlusActivity", bundle)
                // Pauses before leaving, so onResume can restart the video when the user comes
                // back.
                pauseVideo()
                startActivity(intent)
            }
            R.id.btn_txt_to_speech -> {
                word?.word?.let { word ->
                    if (word.isNotEmpty()) {
                        pauseVideo()
                        // Japanese is detected from the word itself, and no language code is
                        // passed.
                        viewModel.onSpeak(word, LanguageHelper.isJapanese(word), null)
                    }
                }
            }
            R.id.btn_search_image -> {
                word?.let { word ->
                    if (word.word.isNullOrEmpty()) return
                    // Image search needs a connection; without one, only a toast is shown.
                    if (isNetWork(this)) {
                        DialogHelper.showDialogSearchImage(this, word.word ?: "", preferencesHelper.getRegexLinkImage())
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_internet_connect_continue,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless playing. Otherwise it marks the video for resumption, which is how a
     * pause for speech, another screen or onPause is undone later.
     */
    private fun pauseVideo() {
        if (isPlay) {
            btn_play.setImageResource(R.drawable.ayp_ic_play_36dp)
            youTubePlayer!!.pause()
            isPlay = false
            isResumeVideo = true
        }
    }

    override fun onPause() {
        super.onPause()
        pauseVideo()
    }

    override fun onResume() {
        super.onResume()
        resumeVideo()
    }

    /**
     * Clears the flag first, so one pause leads to at most one automatic resume. It only plays if
     * something else has not already started playback.
     */
    private fun resumeVideo() {
        if (isResumeVideo) {
            isResumeVideo = false
            if (!isPlay) {
                btn_play.setImageResource(R.drawable.ayp_ic_pause_36dp)
                youTubePlayer!!.play()
                isPlay = true
            }
        }
    }


    /**
     * Called back by the view model, registered in onCreate, and resumes a video that the app
     * paused for speech.
     */
    override fun execute() {
        resumeVideo()
    }

    private fun initializeYoutubePlayer() {
        // Observing the lifecycle lets the player view react to the activity's lifecycle events.
        lifecycle.addObserver(youtube_player)
        // Automatic initialization is off in the layout: the player starts here without the web
        // controls, and the library's own controls are shown without title, play/pause and menu.
        youtube_player!!.initialize(this, IFramePlayerOptions.Builder().controls(0).build())
        // The custom controller hides the title, play/pause and menu, because play/pause is
        // handled by btn_play.
        youtube_player.getYouTubePlayerWhenReady(object : YouTubePlayerCallback {
            override fun onYouTubePlayer(youTubePlayer: YouTubePlayer) {
                youtube_player.setCustomPlayerUi(DefaultPlayerUiController(youtube_player, youTubePlayer).apply {
                    showVideoTitle(false)
                    showPlayPauseButton(false)
                    showMenuButton(false)
                }.rootView)
            }
        })
    }

    override fun onApiChange(youTubePlayer: YouTubePlayer) {
        //ignore
    }

    /**
     * In repeat mode, the current time in milliseconds goes to checkRepeat, and a positive start
     * time means jump back. For example, 12.5 s becomes 12500 ms, and a returned 8000 seeks to 8.0
     * s. A result of 0 or less causes no seek. Outside repeat mode, the time only advances the
     * lyric position.
     */
    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
        if (preferencesHelper.isRepeatSentenceVideo()) {
            val startTime = viewModel.checkRepeat((second * 1000).toInt())
            if (startTime > 0) {
                youTubePlayer.seekTo(startTime / 1000f)
            }
        } else viewModel.updateLyrics((second * 1000).toInt())
    }

    override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
        when (error) {
            // Only VIDEO_NOT_FOUND is handled; it increments the stored ticket count, as showError
            // also does. All other errors are ignored.
            PlayerConstants.PlayerError.VIDEO_NOT_FOUND -> {
                val n = preferencesHelper.getNumTicket()
                preferencesHelper.setNumTicket(n + 1)
            }
            else -> {
            }
        }
    }

    override fun onPlaybackQualityChange(
        youTubePlayer: YouTubePlayer,
        playbackQuality: PlayerConstants.PlaybackQuality
    ) {
        //ignore
    }

    override fun onPlaybackRateChange(
        youTubePlayer: YouTubePlayer,
        playbackRate: PlayerConstants.PlaybackRate
    ) {
        //ignore
    }

    /**
     * First point at which the player can be used. It stores the player and then either requests
     * the lyrics or shows the error message when no id can be read from the URL.
     */
    override fun onReady(youTubePlayer: YouTubePlayer) {
        this.youTubePlayer = youTubePlayer
        videoId = extractYoutubeId(url)
        if (videoId != "undefined") {
            loadLyrics()
        } else {
            showError()
        }
    }

    private fun extractYoutubeId(url: String?): String {
        if (url?.trim()?.isEmpty() == true) return "undefined"
        var id = "undefined"
        url?.let {
            try {
                val query = URL(it).query
                if (query != null) {
                    val param = query.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // Later "v" parameters overwrite earlier ones.
                    for (row in param) {
                        val param1 = row.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        if (param1[0] == "v") {
                            id = param1[1]
                        }
                    }
                } else {
                    if (it.contains("embed") && it.contains("/")) {
                        id = it.substring(it.lastIndexOf("/") + 1)
                    } else if (it.contains("youtu.be") && it.contains("/") && it.lastIndexOf("/") < it.length) {
                        id = it.substring(it.lastIndexOf("/") + 1)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return id
    }

    override fun onStateChange(
        youTubePlayer: YouTubePlayer,
        state: PlayerConstants.PlayerState
    ) {
        // PLAYING also reveals the bottom sheet the first time playback starts; PLAYING and PAUSED
        // keep isPlay and the icon in step with the player.
        when (state) {
            PlayerConstants.PlayerState.PLAYING -> {
                if (bottom_sheet.visibility != View.VISIBLE) {
                    bottom_sheet.visibility = View.VISIBLE
                }
                btn_play.setImageResource(R.drawable.ayp_ic_pause_36dp)
                isPlay = true
            }
            PlayerConstants.PlayerState.PAUSED -> {
                btn_play.setImageResource(R.drawable.ayp_ic_play_36dp)
                isPlay = false
            }
            PlayerConstants.PlayerState.ENDED -> {
                // When the video ends in repeat mode, playback jumps to the start time from
                // getStartTimeEnded if it is positive. Otherwise, when next() returns zero or
                // more, it seeks to 0 s.
                if (preferencesHelper.isRepeatSentenceVideo()) {
                    val startTime = viewModel.getStartTimeEnded()
                    if (startTime > 0) {
                        youTubePlayer.seekTo(startTime / 1000f)
                    }
                } else {
                    if (viewModel.next() >= 0) {
                        youTubePlayer.seekTo(0f)
                    }
                }
            }
            else -> {}
        }
    }


    override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {
        //Ignore
    }

    override fun onVideoId(youTubePlayer: YouTubePlayer, videoId: String) {
        //Ignore
    }

    override fun onVideoLoadedFraction(youTubePlayer: YouTubePlayer, loadedFraction: Float) {
        //Ignore
    }

    /**
     * Reveals the message view only if it is hidden, shows the generic error text and increments
     * the stored ticket count.
     */
    private fun showError() {
        if (mess_tv.visibility != View.VISIBLE)
            mess_tv.visibility = View.VISIBLE
        mess_tv.text = getString(R.string.something_went_wrong)
        val n = preferencesHelper.getNumTicket()
        preferencesHelper.setNumTicket(n + 1)
    }

    private fun loadLyrics() {
        // The first non-null word list loads the video at the view model's start time, converted
        // from milliseconds with 0 as a fallback for negative values. It also creates the
        // vocabulary adapter. Later emissions only replace the adapter's items.
        viewModel.getCurrentLyrics(id, keyWord).observe(this) { datum ->
            if (datum != null) {
                if (datum.listword != null) {
                    if (adapter == null) {
                        val startTime = viewModel.getStartTime()
                        youTubePlayer!!.loadVideo(videoId, if (startTime >= 0) startTime / 1000f else 0f)
                        isPlay = true
                        btn_play.setImageResource(R.drawable.ayp_ic_pause_36dp)
                        rv_vocab.isNestedScrollingEnabled = false
                        adapter = VocabAdapter(this, datum.listword ?: return@observe, itemVocabClick, speakCallback)
                        rv_vocab.adapter = adapter
                    } else {
                        adapter?.setItems(datum.listword ?: return@observe)
                        adapter?.notifyDataSetChanged()
                    }
                }
                val sentenceValue = datum.sentenceValue
                // The plain sentence is shown right away. The annotated version from
                // sentenceAnalytics replaces it when it arrives.
                webView.loadDataWithBaseURL(null, setupHtml(sentenceValue ?: ""), "text/html", "utf-8", null)
                tv_romaji.text = datum.sentenceRo ?: ""
                sentenceValue?.let {
                    if (!it.isNullOrEmpty()) {
                        // The furigana preference and the dark-mode state are read now, so a
                        // changed checkbox only affects the next sentence analysed.
                        viewModel.analyticsSentence(it, preferencesHelper.isShowFurigana(), isDarkMode())
                    }
                }
                // Updates the counter only while the position lies inside the lyrics list; the
                // elvis return leaves this emission when the size is null.
                if (viewModel.getCurrentPosition() >= 0 && viewModel.getLyrics() != null && viewModel.getCurrentPosition() < viewModel.getLyrics()?.size ?: return@observe)
                    tv_page.text = "${viewModel.getCurrentPosition() + 1} / ${viewModel.getLyrics()?.size}"

                if (mess_tv.visibility != View.GONE) {
                    mess_tv.visibility = View.GONE
                }
            } else {
                // A null emission shows the error only when there are no lyrics at all, so a gap
                // after lyrics have loaded stays silent.
                if (viewModel.getLyrics() == null || viewModel.getLyrics()?.isEmpty() == true) {
                    showError()
                }
            }
        }
        viewModel.sentenceAnalytics.observe(this) { string ->
            if (!string.isNullOrEmpty()) {
                // The tap and copy script is appended only to the annotated HTML, so the plain
                // placeholder sentence has no clickable words.
                webView.loadDataWithBaseURL(null, setupHtml(string) + css, "text/html", "utf-8", null)
            }
        }
    }

    /**
     * Script injected after the annotated sentence. Each element with class "dicWin" sends its
     * text to JSInterface.onClickText, after the <rt> parts and any remaining tags are removed.
     * Copying hides <rt> text through an element with id "ruby-copy" while the selection is put on
     * the clipboard, then clears it again.
     */
    private val css = "<script type=\"text/javascript\">\n" +
            "    var dictWins = document.getElementsByClassName(\"dicWin\");\n" +
            "                for (var i = 0; i < dictWins.length; i++) {\n" +
            "                    dictWins[i].addEventListener(\"click\", function (e) {\n" +
            "                     var contentHtml = e.currentTarget.innerHTML;\n" +
            "                     var content = '';\n" +
            "\n" +
            "                     content = contentHtml.replace(/<rt.*?<\\/rt>/g, \"\");\n" +
            "                     content = content.replace(/<.*?>/g, \"\");\n" +
            "\n" +
            "                     content = content.trim();\n" +
            "                     if (content != '') {\n" +
            "                             if (window.JSInterface) {\n" +
            "                                window.JSInterface.onClickText(content);\n" +
            "                             }\n" +
            "                     }\n" +
            "                     });\n" +
            "                }\n" +
            "\n" +
            " document.addEventListener('copy', function(e) {\n" +
            "                e.preventDefault();\n" +
            "\n" +
            "                document.getElementById(\"ruby-copy\").innerHTML = \"rt { display: none; }\";\n" +
            "\n" +
            "                window.event.clipboardData.setData('text', window.getSelection().toString());\n" +
            "\n" +
            "                document.getElementById(\"ruby-copy\").innerHTML = \"\";\n" +
            "            });\n" +
            "</script>"


    /**
     * Wraps the sentence in a paragraph coloured for the theme: white in night mode, grey
     * otherwise.
     */
    private fun setupHtml(value: String): String {
        val textColor = if (isDarkMode()) "#ffffff" else "#525252"
        val html = "<p " + " style=\"color: " + textColor + "\">" + value + "</p>"
        return html
    }

    private fun isDarkMode(): Boolean {
        // Keeps only the night-mode bits of uiMode before comparing them.
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * The furigana box only stores the preference for the next analysis, while the romaji box also
     * shows or hides the romaji line at once.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id) {
            R.id.cbFurigana -> {
                preferencesHelper.setShowFurigana(isChecked)
            }
            R.id.cbRomaji -> {
                preferencesHelper.setShowRomaji(isChecked)
                tv_romaji.visibility = if (isChecked) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Parses the text as a JSON list of meanings and joins the non-null ones with ", ". For
     * example, [{"mean":"a"},{"mean":null},{"mean":"b"}] gives "a, b". A null or empty list gives
     * an empty result. A JsonSyntaxException returns the original text unchanged.
     */
    private fun String.getMeansString(): String {
        try {
            val means =
                Gson().fromJson<List<MeanJsonObject>>(this, object : TypeToken<List<MeanJsonObject>>() {}.type)
            var mean = ""
            if (means != null && means.isNotEmpty()) {
                for (i in means.indices) {
                    val item = means[i]
                    if (item.mean == null) continue
                    mean += if (mean != "") ", " + item.mean else item.mean
                }
            }
            return mean
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
        return this
    }

    override fun onDestroy() {
        // The interval ad is requested before teardown. The player listener is removed before
        // release, and the JavaScript bridge is removed before the WebView is destroyed.
        adInterval?.showIntervalAds()
        adInterval = null
        youtube_player.removeYouTubePlayerListener(this)
        youtube_player.release()
        webView.stopLoading()
        webView.removeJavascriptInterface("JSInterface")
        webView.removeAllViews()
        webView.onPause()
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Back first leaves fullscreen, then collapses an open sheet, and only then closes the
     * activity.
     */
    override fun onBackPressed() {
        if (youtube_player.isFullScreen()) {
            youtube_player.exitFullScreen()
        } else {
            if (sheetBehavior!!.state != BottomSheetBehavior.STATE_COLLAPSED) {
                sheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
            } else {
                super.onBackPressed()
            }
        }
    }
}
