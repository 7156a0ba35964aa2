/*
 * Displays one news article, chosen by id, in a WebView, with an audio player bar, a related-news
 * list, and favorite and translation actions. onCreate reads the id and the easy flag and wires
 * the views. After that, DetailNewsViewModel's newsContent LiveData drives each load: on success
 * the fields are filled, the audio player is rebuilt, HtmlHelper builds the page HTML and it is
 * loaded, and then related news is fetched. One MediaPlayer in mp is shared by the play controls,
 * the seek bar, a one-second ticker, a headset receiver and the page's video callbacks, and these
 * pause each other so audio and video don't play together. Page JavaScript calls back through
 * JavaScriptInterface to open a word search or report video state, while native code calls page
 * functions to toggle furigana and underline.
 */
package com.privivik.japanese.activity.news

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.activity.search.SearchWordActivity
import com.privivik.japanese.adapter.NewsAdapter
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.fragment.news.AudioSpeedDF
import com.privivik.japanese.fragment.news.SettingsNewsBSDF
import com.privivik.japanese.fragment.search.HistoryBSDFragment
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.google.ads.AdNativeMedium
import com.privivik.japanese.listener.AdsCallback
import com.privivik.japanese.listener.HistoryCallback
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.listener.ItemNewsCallback
import com.privivik.japanese.listener.StringCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.model.data.NewsItem
import com.privivik.japanese.model.news.NewsContentJSONObject
import com.privivik.japanese.social.untils.BottomViewBehavior
import com.privivik.japanese.utils.AlertHelper
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.news.DownloadAudioHelper
import com.privivik.japanese.utils.news.HtmlHelper
import com.privivik.japanese.view.MyChromeClient
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Receives clicks for its own audio-bar buttons through onClick and learns when async preparation
 * finishes through onPrepared; initUI and initAudio register this instance for both.
 */
open class NewsActivity : BaseActivity(), View.OnClickListener,
    MediaPlayer.OnPreparedListener {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var menuFavorite: MenuItem? = null
    private var title = ""
    private var body = ""
    private var textMore = ""
    private var pubdate = ""
    /**
     * Article id from the "ID" extra; it is empty when the extra is missing, and then initUI
     * returns before any view is bound. It also names the saved audio file, see fileAudio.
     */
    lateinit var newId: String
    private var imageLink = ""
    private var nameLink = ""
    private var link = ""
    /**
     * Embed URL for the HTML template, or empty when the article has no video; checkHasVideo sets
     * it before loadContent reads it.
     */
    private var convertedVideoUrl: String? = null
    /**
     * Source given to MediaPlayer: a local file path when offline with a saved file, otherwise the
     * converted remote URL; empty means initAudio creates no player.
     */
    private var convertedAudioUrl: String? = null
    /**
     * Read from the "IS_EASY" extra and passed to every view-model load and to opened articles, so
     * related items and translations are requested with the same flag.
     */
    var isEasy = true

    private lateinit var newsWebView: WebView
    private lateinit var newsRecyclerView: RecyclerView
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var textMessage: TextView
    private lateinit var progressBar: ProgressBar
    private var badgeTranslateTv: TextView? = null
    /**
     * The single player for the current article. It is null before content arrives, while a reload
     * tears it down, when offline without premium, and after onDestroy, so each audio method
     * checks it first.
     */
    var mp: MediaPlayer? = null
    lateinit var seekBar: AppCompatSeekBar
    private lateinit var totalTime: TextView
    private lateinit var currentTime: TextView
    lateinit var playPauseBtn: ImageButton
    private lateinit var replayBtn: ImageButton
    lateinit var downLoadBtn: ImageButton
    private lateinit var layoutAudio: LinearLayout
    val viewModel: DetailNewsViewModel by viewModels()

    /**
     * Created by the first initAudio and unregistered only in onDestroy, so later reloads don't
     * register a second receiver.
     */
    private var headSetReceiver: HeadSetReceiver? = null
    /**
     * Set when audio is started by the user or by a headset replug, and cleared when page video
     * starts; onPlayVideoCallback reads it to decide whether to pause audio.
     */
    var isPlayAudio: Boolean = false
    /**
     * Records that the last pause came from unplugging the headset, so plugging back in resumes
     * only playback that the unplug interrupted.
     */
    private var isPlayingUnplugged: Boolean = false
    /**
     * Set and cleared by the page's video play and pause callbacks; playPauseAudio reads it to
     * stop the page video before starting audio.
     */
    var isPlayVideo: Boolean = false
    /**
     * Created on the first download request and reused afterwards; cleared in onDestroy.
     */
    private var downloadAudioHelper: DownloadAudioHelper? = null

    private lateinit var htmlHelper: HtmlHelper
    var isFavoriteNews: Boolean = false

    private lateinit var unifiedNativeAdView: UnifiedNativeAdView
    private lateinit var adsCv: CardView
    private var adNativeMedium: AdNativeMedium? = null

    /**
     * Handles taps on the related-news list. Both handlers look up the item by id in the view
     * model's current list and return quietly if it is gone, so a click that arrives after the
     * list changed does nothing.
     */
    private val itemNewCallback: ItemNewsCallback by lazy {
        object : ItemNewsCallback {
            override fun onItemLongClick(id: String) {
                val item = viewModel.news.value?.firstOrNull { it.id == id } ?: return
                // The popup is anchored to the row's view, so a long click on a row that is no
                // longer laid out shows no menu.
                val v = rowOf(id)?.itemView ?: return
                // The item is saved through the view model before the menu appears, whether or not
                // Translate is then chosen.
                viewModel.saveNewsItem(item)
                val popup = PopupMenu(this@NewsActivity, v)
                popup.menuInflater.inflate(R.menu.menu_item_news, popup.menu)
                popup.setOnMenuItemClickListener { menuItem: MenuItem ->
                    if (menuItem.itemId == R.id.translate) {
                        DetailNewsActivity.start(this@NewsActivity, item, isEasy, true)
                        return@setOnMenuItemClickListener true
                    }
                    false
                }
                popup.show()
            }

            override fun onItemClick(id: String) {
                val item = viewModel.news.value?.firstOrNull { it.id == id } ?: return
                // The row's image view is passed only when the holder is a NewsAdapter.ViewHolder;
                // otherwise null is passed.
                DetailNewsActivity.start(this@NewsActivity, item, isEasy, false, (rowOf(id) as? NewsAdapter.ViewHolder)?.imageNews)
            }

            /** The shown row of the related news with this id, if any. */
            private fun rowOf(id: String) = (newsRecyclerView.adapter as? NewsAdapter)?.news?.indexOfFirst { it.id == id }
                ?.let { newsRecyclerView.findViewHolderForAdapterPosition(it) }

        }
    }

    /**
     * AudioSpeedDF calls this after a speed is picked; updateSpeedAudio reads the new preference
     * and applies it only while audio is playing.
     */
    private val audioSpeedCallback: IntegerCallback by lazy {
        object : IntegerCallback {
            override fun execute(value: Int) {
                if (!isFinishing) {
                    updateSpeedAudio()
                }
            }
        }
    }

    /**
     * Self-rescheduling ticker: each run copies the player position into the seek bar, refreshes
     * the time label and posts itself again one second later. playPauseAudio and the headset
     * replug start it, and the pausing paths remove it.
     */
    val onEverySecond: Runnable by lazy {
        Runnable {
            if (!isFinishing) {
                mp?.let { seekBar.progress = it.currentPosition }
                updateTime()
                // Posting on the seek bar means removeCallbacks(onEverySecond) on the same view
                // cancels the pending run; the isFinishing check ends the chain once the activity
                // closes.
                seekBar.postDelayed(onEverySecond, 1000)
            }
        }
    }

    /**
     * Runs when the user confirms the delete prompt from checkDownloadDeleteAudio; the icon
     * switches back to download only when the file existed and File.delete returned true.
     */
    private val deleteFileAudioCallback: VoidCallback by lazy {
        object : VoidCallback {
            override fun execute() {
                if (!isFinishing) {
                    val fileAudio = fileAudio
                    if (fileAudio.exists() && fileAudio.delete()) {
                        downLoadBtn.setImageResource(R.drawable.ic_download)
                    }
                }
            }
        }
    }

    /**
     * Given to DownloadAudioHelper on each download request; after a successful download the
     * button turns into the delete action, which matches the file check in
     * checkDownloadDeleteAudio.
     */
    private val downloadSuccessListener: VoidCallback by lazy {
        object : VoidCallback {
            override fun execute() {
                if (!isFinishing) {
                    downLoadBtn.setImageResource(R.drawable.ic_delete_file)
                }
            }
        }
    }

    /**
     * Searches picked from the history sheet go straight to searchWord with the chosen type.
     */
    private val historyCallback: HistoryCallback by lazy {
        object : HistoryCallback {
            override fun onSearch(query: String, type: String) {
                if (!isFinishing) {
                    searchWord(query, type)
                }
            }
        }
    }

    /**
     * Receives the text that the page reports through JavaScriptInterface.onClickText.
     */
    private val onHighlightClicked: StringCallback by lazy {
        object : StringCallback {
            override fun execute(w: String) {
                // Ignores empty text and the literal string "null", then opens the word search
                // with the same extras that searchWord uses for its default "javi" type.
                if (w != "null" && w.isNotEmpty() && !isFinishing) {
                    val intent = Intent(this@NewsActivity, SearchWordActivity::class.java)
                    intent.putExtra("TYPE_WORD", "javi")
                    intent.putExtra("TYPE", "WORD")
                    intent.putExtra("WORD", w)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Called when the page's video starts. Audio is paused and its ticker stopped so the two don't
     * overlap, and isPlayAudio is cleared even if the player was already paused.
     */
    private val onPlayVideoCallback: VoidCallback by lazy {
        object : VoidCallback {
            override fun execute() {
                if (!isFinishing) {
                    isPlayVideo = true
                    if (isPlayAudio) {
                        mp?.let { mp ->
                            if (mp.isPlaying) {
                                mp.pause()
                                seekBar.removeCallbacks(onEverySecond)
                                playPauseBtn.setImageResource(R.drawable.ic_play_stroke)
                            }
                        }
                        isPlayAudio = false
                    }
                }
            }
        }
    }

    /**
     * Only records that the page video stopped; audio is not resumed.
     */
    private val onPauseVideoCallback: VoidCallback by lazy {
        object : VoidCallback {
            override fun execute() {
                if (!isFinishing) {
                    isPlayVideo = false
                }
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        // A missing "ID" extra becomes an empty id, which makes initUI skip all setup.
        newId = intent.getStringExtra("ID") ?: ""
        isEasy = intent.getBooleanExtra("IS_EASY", true)
        initUI()
    }

    private fun initUI() {
        // This early return leaves every lateinit view unset, which is why onPause, onResume,
        // onSettingsChange and onDetachedFromWindow check newsWebView.isInitialized.
        if (newId.isEmpty()) {
            return
        }
        // HtmlHelper prepares the page template here, and loadContent later uses it to build each
        // article's HTML.
        htmlHelper = HtmlHelper(this@NewsActivity)
        htmlHelper.initHtmlNews(this)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh)
        newsWebView = findViewById(R.id.news_wv)
        newsRecyclerView = findViewById(R.id.rv)
        playPauseBtn = findViewById(R.id.play_pause_btn)
        seekBar = findViewById(R.id.seek_bar)
        totalTime = findViewById(R.id.total_time_tv)
        currentTime = findViewById(R.id.current_time_tv)
        replayBtn = findViewById(R.id.replay_audio_btn)
        downLoadBtn = findViewById(R.id.download_audio_btn)
        nestedScrollView = findViewById(R.id.nested_sv)
        textMessage = findViewById(R.id.text_message)
        progressBar = findViewById(R.id.pb)
        layoutAudio = findViewById(R.id.bottom_ll)
        findViewById<ImageButton>(R.id.prev_btn).setOnClickListener(this)
        findViewById<ImageButton>(R.id.next_btn).setOnClickListener(this)
        findViewById<ImageButton>(R.id.speed_audio_btn).setOnClickListener(this)
        playPauseBtn.setOnClickListener(this)
        downLoadBtn.setOnClickListener(this)
        replayBtn.setOnClickListener(this)
        // The list sits inside the NestedScrollView, so its own nested scrolling is off and the
        // outer view scrolls the page and the list together.
        newsRecyclerView.isNestedScrollingEnabled = false
        newsRecyclerView.setHasFixedSize(true)
        // The audio bar must be a direct CoordinatorLayout child or this cast throws;
        // BottomViewBehavior is attached to it here.
        val layoutAudioParams = layoutAudio.layoutParams as CoordinatorLayout.LayoutParams
        layoutAudioParams.behavior = BottomViewBehavior()
        // Pull-to-refresh reloads the article through the same view-model call as the first load.
        // The spinner is stopped in the observer's error branch or in onPageFinished.
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                viewModel.loadNewsContent(this@NewsActivity, isEasy, newId)
            }
        })

        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeResources(
            android.R.color.holo_blue_dark, android.R.color.holo_green_light,
            android.R.color.holo_orange_light, android.R.color.holo_red_light
        )

        // The WebView is configured before loadNews so that its settings, clients and bridge are
        // in place when loadContent first loads HTML into it.
        setupWebView()
        loadNews()
        // Ads are set up only when a network is present at creation; without one the native ad
        // views stay unbound and adNativeMedium stays null.
        if (isNetWork(this)) {
            AdBanner(this@NewsActivity, preferencesHelper).banner(
                findViewById<FrameLayout>(R.id.adView),
                object : AdsCallback {
                    // Once the banner height is known, the refresh layout's bottom padding is
                    // enlarged and the audio bar's bottom margin is set to that height, so neither
                    // sits under the banner.
                    override fun updateLayoutWithBanner(height: Int) {
                        if (!isFinishing) {
                            swipeRefreshLayout.setPadding(
                                swipeRefreshLayout.paddingLeft, swipeRefreshLayout.paddingTop,
                                swipeRefreshLayout.paddingRight,
                                swipeRefreshLayout.paddingTop + height
                            )
                            val params = layoutAudio.layoutParams as CoordinatorLayout.LayoutParams
                            params.setMargins(0, 0, 0, height)
                            layoutAudio.layoutParams = params
                        }
                    }
                }
            )
            // Each asset view inside the native ad layout is registered with UnifiedNativeAdView
            // before loadNativeAds fills it.
            unifiedNativeAdView = findViewById(R.id.ad_view)
            adsCv = findViewById(R.id.adNativeCardView)
            unifiedNativeAdView.mediaView = unifiedNativeAdView.findViewById<MediaView>(R.id.ad_media)
            unifiedNativeAdView.headlineView = unifiedNativeAdView.findViewById(R.id.ad_headline)
            unifiedNativeAdView.bodyView = unifiedNativeAdView.findViewById(R.id.ad_body)
            unifiedNativeAdView.callToActionView = unifiedNativeAdView.findViewById(R.id.ad_call_to_action)
            unifiedNativeAdView.iconView = unifiedNativeAdView.findViewById(R.id.ad_icon)
            unifiedNativeAdView.priceView = unifiedNativeAdView.findViewById(R.id.ad_price)
            unifiedNativeAdView.starRatingView = unifiedNativeAdView.findViewById(R.id.ad_stars)
            unifiedNativeAdView.storeView = unifiedNativeAdView.findViewById(R.id.ad_store)
            unifiedNativeAdView.advertiserView = unifiedNativeAdView.findViewById(R.id.ad_advertiser)
            adNativeMedium = AdNativeMedium(this@NewsActivity, preferencesHelper)
            adNativeMedium!!.loadNativeAds(adsCv, unifiedNativeAdView)
        }
    }

    private fun loadNews() {
        // Three cases: LOADING only shows the spinner; ERROR, or a result without content, hides
        // it and replaces the page with the error message; anything else counts as success. On
        // success the spinner stays up until onPageFinished hides it.
        viewModel.newsContent.observe(this, Observer<DataResource<NewsContentJSONObject>> { resource ->
            if (resource.status == DataResource.Status.LOADING) {
                progressBar.visibility = View.VISIBLE
            } else if (resource.status == DataResource.Status.ERROR || resource.data?.result?.content == null) {
                progressBar.visibility = View.GONE
                if (swipeRefreshLayout.isRefreshing) {
                    swipeRefreshLayout.isRefreshing = false
                }
                showMessage(getString(R.string.error_load_post))
            } else {
                // The fields are filled before loadContent because it reads them instead of taking
                // the resource; missing text becomes an empty string.
                pubdate = resource.data.result!!.pubDate?:""
                body = resource.data.result!!.content!!.textbody?:""
                textMore = resource.data.result!!.content!!.textmore?: ""
                isFavoriteNews = resource.data.isFavorite
                // menuFavorite is null until the menu is created, and in that case
                // onCreateOptionsMenu applies isFavoriteNews itself.
                menuFavorite?.let {
                    it.setIcon(if (isFavoriteNews) R.drawable.ic_favorite else R.drawable.ic_favorite_stroke_white)
                }
                imageLink = convertImageUrl(resource.data.result!!.content!!.image) ?: ""
                // Video and audio are handled before loadContent: the video URL goes into the
                // HTML, and checkHasAudio tears down the previous player and starts preparing the
                // new one.
                checkHasVideo(resource.data.result!!.content!!.video)
                checkHasAudio(resource.data.result!!.content!!.audio)
                // A missing link or source name falls back to a fixed default before both are
                // passed to the HTML template.
                link = resource.data.result!!.link ?: "https://jpdict.example"
                nameLink = resource.data.result!!.nameLink ?: "NHK"
                title = resource.data.result!!.title ?: ""
                loadContent()
                // Related news is requested only after a successful content load; its result
                // arrives through the news observer below.
                viewModel.loadNews(this, newId, isEasy)
            }
        })
        // Each emission builds a new NewsAdapter with the current furigana preference, replacing
        // the previous adapter.
        viewModel.news.observe(this, Observer<List<NewsItem>> { newsItems ->
            val adapterItemNews = NewsAdapter(
                this, newsItems, preferencesHelper.isShowFurigana,
                itemNewCallback
            )
            newsRecyclerView.adapter = adapterItemNews
        })
        // badgeTranslateTv is null until the menu exists; a count of zero or less hides the badge.
        viewModel.numberOfTrans.observe(this,
            androidx.lifecycle.Observer<Int> { integer ->
                if (integer > 0) {
                    badgeTranslateTv?.text = integer.toString()
                    badgeTranslateTv?.visibility = View.VISIBLE
                } else {
                    badgeTranslateTv?.visibility = View.GONE
                }
            })
        // The first load starts only after all three observers are attached.
        viewModel.loadNewsContent(this, isEasy, newId)
    }

    /**
     * Rebuilds the whole page from the stored fields, which is why font-size changes call it too;
     * dark mode is read from the current configuration on every call.
     */
    private fun loadContent() {
        val content: String = htmlHelper.stringContentNews(
            body,
            title,
            textMore,
            pubdate,
            imageLink,
            convertedVideoUrl ?: "",
            nameLink,
            link,
            isDarkMode(),
        )
        newsWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null)
    }

    /**
     * Turns a relative image reference into an absolute URL. Null, empty, or values containing
     * "http" come back unchanged. A value with "../" has every "../" removed and is appended to a
     * fixed base, so "../images/a.jpg" becomes base + "images/a.jpg". Otherwise a value with a dot
     * is split on dots: "k100.jpg" gives "k100" and "jpg" and becomes a path k100/k100.jpg.
     * Anything else is returned as is.
     */
    private fun convertImageUrl(imageUrl: String?): String? {
        var image = imageUrl
        if (!imageUrl.isNullOrEmpty() && !imageUrl.contains("http")) {
            image = if (imageUrl.contains("../")) {
                "https://www3.nhk.or.jp/news/html/" + imageUrl.replace("../", "")
            } else if (imageUrl.contains(".")) {
                // Only the first two dot-separated parts are used, so "a.b.jpg" yields a/a.b and
                // the rest is dropped.
                val imgs = imageUrl.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                "https://www3.nhk.or.jp/news/easy/${imgs[0]}/${imgs[0]}.${imgs[1]}"
            } else {
                imageUrl
            }
        }

        return image
    }

    /**
     * Runs once prepareAsync from initAudio completes. Only then is the duration known, so the
     * seek bar range and total-time label are set here and the hidden audio bar is shown. Playback
     * does not start until the play button is pressed.
     */
    override fun onPrepared(player: MediaPlayer) {
        if (mp != null) {
            val finalTime = mp!!.duration
            val min = finalTime.div(1000).rem(60)
            val hour = finalTime.div(1000 * 60).rem(60)
            totalTime.text = String.format(Locale.getDefault(), "%d:%02d", hour, min)
            seekBar.max = finalTime
            playPauseBtn.setImageResource(R.drawable.ic_play_stroke)
            currentTime.text = "0:00"
            layoutAudio.visibility = View.VISIBLE
        }
    }

    /**
     * Dispatch for the audio-bar buttons registered in initUI.
     */
    override fun onClick(v: View?) {
        if (v == null) return
        when (v.id) {
            R.id.speed_audio_btn -> {
                showDialogChangeSpeedAudio()
            }
            R.id.prev_btn -> {
                skipBackAudio()
            }
            R.id.next_btn -> {
                skipNextAudio()
            }
            R.id.play_pause_btn -> {
                playPauseAudio()
            }
            R.id.download_audio_btn -> {
                checkDownloadDeleteAudio()
            }
            // Replay toggles a stored preference and applies it to the current player's isLooping;
            // resetAudioMP checks the same preference when a track ends.
            R.id.replay_audio_btn -> {
                preferencesHelper.isReplayAudio = !preferencesHelper.isReplayAudio
                replayBtn.setImageResource(if (preferencesHelper.isReplayAudio) R.drawable.replay_checked else R.drawable.replay_unchecked)
                mp?.isLooping = preferencesHelper.isReplayAudio
            }
        }
    }

    private fun showDialogChangeSpeedAudio() {
        val audioSpeedDF = AudioSpeedDF()
        audioSpeedDF.audioSpeedCallback = audioSpeedCallback
        audioSpeedDF.show(supportFragmentManager, audioSpeedDF.tag)
    }

    /**
     * Toggles playback of the shared player. Playback needs a network or the saved file; without
     * either, a toast says the audio isn't downloaded.
     */
    private fun playPauseAudio() {
        val isOfflineReady = fileAudio.exists()
        val isOnline = isNetWork(this)
        if (!isOnline && !isOfflineReady) {
            if (!isFinishing) Toast.makeText(
                this,
                resources.getString(R.string.audio_not_downloaded),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // mp is null while a new article loads or when checkHasAudio built no player, so the tap
        // does nothing.
        if (mp == null) {
            return
        }
        if (!mp!!.isPlaying) {
            // The page video is toggled through its JavaScript function so that audio and video
            // don't overlap.
            if (isPlayVideo) {
                newsWebView.loadUrl("javascript:playOrPauseVideo()")
                isPlayVideo = false
            }
            mp!!.start()
            isPlayAudio = true
            // Speed is reapplied after start because updateSpeedAudio acts only on a playing
            // player.
            updateSpeedAudio()
            playPauseBtn.setImageResource(R.drawable.ic_pause_audio)
            // The first tick comes one second after start; the pause branch below removes it.
            seekBar.postDelayed(onEverySecond, 1000)
        } else {
            mp!!.pause()
            playPauseBtn.setImageResource(R.drawable.ic_play_stroke)
            seekBar.removeCallbacks(onEverySecond)
        }
    }

    /**
     * Maps the stored speed step to a rate, at 0.1 per step around 5: step 5 gives 1.0, step 3
     * gives 0.8, and step 7 gives 1.2. PlaybackParams need API 23, so older devices keep the
     * normal rate, and initAudio hides the speed button there. An IllegalStateException from the
     * player is printed instead of propagating.
     */
    fun updateSpeedAudio() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isFinishing && mp != null && mp!!.isPlaying) {
            try {
                val speed = 1.0f - (5 - preferencesHelper.audioSpeed) * 0.1f
                mp!!.playbackParams = mp!!.playbackParams.setSpeed(speed)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Whether the file exists decides the button's meaning: download when it is missing, and
     * delete after a yes/no confirmation when it is present.
     */
    private fun checkDownloadDeleteAudio() {
        if (!fileAudio.exists()) {
            showDialogDownloadAudio()
        } else {
            val title: String = resources.getString(R.string.delete_audio_title)
            val desc: String = resources.getString(R.string.delete_audio_desc)
            AlertHelper.showYesNoAlert(
                this,
                R.drawable.ic_alert,
                title,
                desc,
                deleteFileAudioCallback
            )
        }
    }

    /**
     * A download needs premium and a network; non-premium users see the premium alert before any
     * network check.
     */
    private fun showDialogDownloadAudio() {
        // The helper is created once and reused, and its success listener is set again on each
        // call.
        if (downloadAudioHelper == null) downloadAudioHelper = DownloadAudioHelper()
        downloadAudioHelper!!.setDownloadSuccessListener(downloadSuccessListener)
        if (!preferencesHelper.isPremium) {
            downloadAudioHelper!!.showPremiumOnlyAlert(this)
            return
        }
        if (isNetWork(this)) {
            // The helper receives the plain text from getFakeAudioText together with the article
            // id, which also names the saved file.
            val contentNews = getFakeAudioText(this.title, body, textMore)
            downloadAudioHelper!!.getNameAudioAndDownload(contentNews, this, newId)
        } else {
            Toast.makeText(
                this,
                getString(R.string.error_no_internet_connect_continue),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Builds one plain string from the title, body and extra text, joined by "。"; textMore is
     * added only when it is non-empty. convertFakeAudioNews reduces the ruby markup, and
     * Html.fromHtml turns the remaining HTML into plain text, using compact mode on API 24 and up
     * and the one-argument form below that.
     */
    fun getFakeAudioText(title: String, b: String, textMore: String?): String {
        var newContent: String
        val titleNews = convertFakeAudioNews(title)
        newContent = "$titleNews。${
            convertFakeAudioNews(
                if (textMore?.isNotEmpty() == true) {
                    "$b。$textMore"
                } else {
                    b
                }
            )
        }"
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(newContent, Html.FROM_HTML_MODE_COMPACT).toString()
        } else {
            Html.fromHtml(newContent).toString()
        }
    }

    /**
     * Keeps only the ruby readings. The first pattern removes an opening ruby tag, optionally with
     * a six-digit id, through its base text and <rt>; the second removes the closing pair. So
     * "<ruby>日本<rt>にほん</rt></ruby>" becomes "にほん". The lazy .*? stops at the nearest <rt>, so
     * adjacent ruby blocks are removed one at a time.
     */
    private fun convertFakeAudioNews(title: String): String {
        return title.replace("<ruby( id='\\d{6}')*>.*?<rt>".toRegex(), "")
            .replace("</rt></ruby>".toRegex(), "")
    }

    /**
     * Moves back 15 seconds, clamped at the start: from 40000 ms it seeks to 25000, and from 10000
     * it seeks to 0. The seek bar and label are updated at once instead of waiting for the next
     * tick.
     */
    private fun skipBackAudio() {
        if (mp == null) {
            return
        }
        val position = if (mp!!.currentPosition >= 15000) mp!!.currentPosition - 15000 else 0
        mp!!.seekTo(position)
        seekBar.progress = position
        updateTime()
    }

    // Skip seconds 15s music to next time
    private fun skipNextAudio() {
        if (mp == null) {
            return
        }
        // The forward skip is clamped to the duration: with 60000 ms in total, 30000 goes to 45000
        // and 50000 goes to 60000.
        val position =
            if (mp!!.currentPosition <= mp!!.duration - 15000) mp!!.currentPosition + 15000 else mp!!.duration
        mp!!.seekTo(position)
        seekBar.progress = position
        updateTime()
    }

    /**
     * Stores an embeddable URL from HtmlHelper.convertVideoUrl, or an empty string when the
     * article has no video.
     */
    private fun checkHasVideo(videoUrl: String?) {
        convertedVideoUrl =
            if (!videoUrl.isNullOrEmpty()) HtmlHelper.convertVideoUrl(videoUrl) else ""
    }

    private fun checkHasAudio(audioUrl: String?) {
        // Each content load resets the bar and stops and releases the previous player. onPrepared
        // shows the bar again only once the new source is ready.
        layoutAudio.visibility = View.GONE
        convertedAudioUrl = ""
        if (mp != null && mp!!.isPlaying) {
            seekBar.removeCallbacks(onEverySecond)
            mp!!.stop()
        }
        mp?.release()
        mp = null
        // Without a network and without premium, no player is built, so the bar stays hidden even
        // if a saved file exists.
        if (!isNetWork(this) && !preferencesHelper.isPremium) {
            return
        }
        val fileAudio = fileAudio
        if (!audioUrl.isNullOrEmpty()) {
            // The saved file is used only when offline; with a network the remote stream is used
            // even if a file exists.
            convertedAudioUrl = if (!isNetWork(this) && fileAudio.exists()) {
                fileAudio.path
            } else {
                HtmlHelper.convertAudioUrl(audioUrl)
            }
            // The download button shows delete when the file exists and download otherwise.
            downLoadBtn.setImageResource(if (fileAudio.exists()) R.drawable.ic_delete_file else R.drawable.ic_download)
            // initAudio's setDataSource can throw IOException, and the player calls can throw
            // IllegalStateException; both are printed and the content load continues.
            try {
                initAudio()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Reacts to the platform's headset plug broadcast, whose "state" extra is 0 for unplugged and
     * 1 for plugged. Nothing happens without a network or saved file, or when there is no player.
     */
    inner class HeadSetReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != null && intent.action == Intent.ACTION_HEADSET_PLUG) {
                val isDataReady: Boolean = isNetWork(this@NewsActivity) || fileAudio.exists()
                if (!isDataReady) {
                    return
                }
                val state = intent.getIntExtra("state", -1)
                if (mp == null) {
                    return
                }
                when (state) {
                    // Unplugging pauses playing audio and marks isPlayingUnplugged so that a later
                    // plug-in can resume it.
                    0 -> if (mp!!.isPlaying) {
                        mp!!.pause()
                        seekBar.removeCallbacks(onEverySecond)
                        isPlayingUnplugged = true
                        playPauseBtn.setImageResource(R.drawable.ic_play_stroke)
                    }
                    // Plugging in resumes audio that an unplug paused, then restores the speed,
                    // the pause icon and the ticker.
                    1 -> if (mp!!.isPlaying || isPlayingUnplugged) {
                        mp!!.start()
                        isPlayAudio = true
                        isPlayingUnplugged = false
                        updateSpeedAudio()
                        playPauseBtn.setImageResource(R.drawable.ic_pause_audio)
                        seekBar.postDelayed(onEverySecond, 1000)
                    }
                }
            }
        }
    }

    /**
     * Computed on each access from the app's private files directory as audios/<newId>.mp3.
     * Download, delete, offline playback and the headset check all use this path.
     */
    val fileAudio: File
        get() = File(applicationContext!!.filesDir.absolutePath + "/audios/" + newId + ".mp3")

    /**
     * Builds a fresh player for convertedAudioUrl and starts async preparation, and onPrepared
     * reveals the bar when it is ready. It is called only from checkHasAudio, after any previous
     * player has been released.
     */
    private fun initAudio() {
        if (convertedAudioUrl.isNullOrEmpty()) {
            return
        }
        if (headSetReceiver == null) {
            headSetReceiver = HeadSetReceiver()
            val intentFilter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
            registerReceiver(headSetReceiver, intentFilter)
        }
        mp = MediaPlayer()
        mp!!.setOnPreparedListener(this)
        mp!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
        mp!!.setDataSource(convertedAudioUrl)
        // prepareAsync returns at once; the duration is not usable until onPrepared runs.
        mp!!.prepareAsync()
        mp!!.isLooping = preferencesHelper.isReplayAudio
        // When a track ends, resetAudioMP rewinds it unless replay is on.
        mp!!.setOnCompletionListener { resetAudioMP() }
        replayBtn.setImageResource(if (preferencesHelper.isReplayAudio) R.drawable.replay_checked else R.drawable.replay_unchecked)
        // The speed button is hidden below API 23, matching the version check in updateSpeedAudio.
        findViewById<ImageButton>(R.id.speed_audio_btn).visibility =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) View.GONE else View.VISIBLE
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // Only user drags seek here. Progress set by the ticker or the skip methods has
                // fromUser false and is ignored, so those updates never feed back into the player.
                if (fromUser && mp != null) {
                    mp!!.seekTo(progress)
                    updateTime()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Nothing to do
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Nothing to do
            }
        })
    }

    /**
     * Formats the current position for the label, and the duration's hour count picks the format.
     * For a track under an hour, 125000 ms shows as 2:05; for a track over an hour, the same
     * position shows as 0:02:05.
     */
    fun updateTime() {
        if (mp == null) return
        // Skips the update while the seek bar progress lies outside 0..max.
        if (seekBar.progress > seekBar.max || seekBar.progress < 0) return
        val curTime = mp!!.currentPosition
        val duration = mp!!.duration
        val hours = duration / 3600000 % 24
        val sec = curTime / 1000 % 60
        val min = curTime / (1000 * 60) % 60
        val hour = curTime / (1000 * 60 * 60) % 24
        if (hours == 0) {
            currentTime.text = String.format(Locale.getDefault(), "%d:%02d", min, sec)
        } else {
            currentTime.text = String.format(Locale.getDefault(), "%d:%02d:%02d", hour, min, sec)
        }
    }

    /**
     * Completion handler set in initAudio. With replay off, it rewinds the player, bar and label
     * to the start and shows the play icon; with replay on, it does nothing.
     */
    private fun resetAudioMP() {
        if (!preferencesHelper.isReplayAudio) {
            seekBar.progress = 0
            currentTime.text = "0:00"
            mp!!.seekTo(0)
            playPauseBtn.setImageResource(R.drawable.ic_play_stroke)
        }
    }

    /**
     * Returns true for each item handled here and passes unknown items to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.action_history -> {
                showHistory()
            }
            R.id.action_favorite -> {
                // Writes the opposite of the current state, 1 to add and 0 to remove. The toast is
                // chosen from the old state, and isFavoriteNews and the icon flip only when the
                // write reports success.
                val result = MyWordDatabase.getInstance(this).setFavorite(newId, if (!isFavoriteNews) 1 else 0)
                if (result) {
                    if (isFavoriteNews) {
                        Toast.makeText(this, R.string.remove_news_from_favorite, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, R.string.added_news_from_favorite, Toast.LENGTH_SHORT).show()
                    }
                    isFavoriteNews = !isFavoriteNews
                    menuFavorite?.let {
                        it.setIcon(
                            if (isFavoriteNews) R.drawable.ic_favorite else R.drawable.ic_favorite_stroke_white
                        )
                    }
                } else {
                    Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                }
            }
            R.id.action_translate -> openTranslate()
            R.id.action_settings -> showDialogSetting()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** Opens the community translations of this article (online only). */
    protected fun openTranslate() {
        if (isNetWork(this)) {
            val intentNewsDetail =
                Intent(this@NewsActivity, NewsTranslateActivity::class.java)
            val bundle = Bundle()
            bundle.putString("id", newId)
            bundle.putBoolean("isEasy", isEasy)
            intentNewsDetail.putExtra("Translate", bundle)
            startActivity(intentNewsDetail)
        } else {
            Toast.makeText(this, R.string.error_no_internet_connect_continue, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Inflates the menu and binds the favorite icon and the translation badge. The translate item
     * uses a custom action view, so clicks on that view, its badge and its icon are each routed to
     * onOptionsItemSelected by hand. The badge starts hidden, and the count requested here reaches
     * it through the numberOfTrans observer.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_detail_news, menu)
        if (menu != null) {
            val itemTranslate = menu.findItem(R.id.action_translate)
            menuFavorite = menu.findItem(R.id.action_favorite)
            menuFavorite?.let {
                it.setIcon(
                    if (isFavoriteNews) R.drawable.ic_favorite else R.drawable.ic_favorite_stroke_white
                )
            }
            // The translate item must define an action view; the !! throws if it doesn't.
            val actionView = itemTranslate.actionView!!
            badgeTranslateTv = actionView.findViewById(R.id.notification_item_menu_textview)
            val iconBadge = actionView.findViewById<ImageView>(R.id.ic_badge)
            iconBadge.setImageResource(R.drawable.ic_translate_news)
            badgeTranslateTv!!.visibility = View.GONE
            actionView.setOnClickListener { onOptionsItemSelected(itemTranslate) }
            badgeTranslateTv!!.setOnClickListener {
                onOptionsItemSelected(
                    itemTranslate
                )
            }
            actionView.findViewById<View>(R.id.ic_badge).setOnClickListener {
                onOptionsItemSelected(
                    itemTranslate
                )
            }
        }
        viewModel.loadNumberOfTrans(newId, MyDatabase.tranToCode)
        return true
    }

    private fun showDialogSetting() {
        val settingsNewsBSDF = SettingsNewsBSDF()
        settingsNewsBSDF.show(supportFragmentManager, settingsNewsBSDF.tag)
    }

    /**
     * Opens the word search with the given type, which defaults to "javi"; the history sheet also
     * calls this.
     */
    fun searchWord(w: String, t: String = "javi") {
        val searchIntent = Intent(this, SearchWordActivity::class.java)
        searchIntent.putExtra("TYPE_WORD", t)
        searchIntent.putExtra("TYPE", "WORD")
        searchIntent.putExtra("WORD", w)
        startActivity(searchIntent)
    }

    private fun showHistory() {
        val bottomSheetFragment = HistoryBSDFragment()
        bottomSheetFragment.historyCallback = historyCallback
        bottomSheetFragment.show(supportFragmentManager, bottomSheetFragment.tag)
    }

    /**
     * JavaScript must stay enabled, because the page template's furigana, underline and video
     * functions are called through loadUrl("javascript:..."), and the page calls back through the
     * bridge named "JSInterface".
     */
    private fun setupWebView() {
        val webSettings = newsWebView.settings

        webSettings.javaScriptEnabled = true
        webSettings.mediaPlaybackRequiresUserGesture = false
        webSettings.allowFileAccess = true
        webSettings.setAppCacheEnabled(true)
        newsWebView.webViewClient = WebViewClient()
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.pluginState = WebSettings.PluginState.ON
        webSettings.allowFileAccess = true
        webSettings.setAppCacheEnabled(true)

        newsWebView.webChromeClient = MyChromeClient(this)
        newsWebView.setBackgroundColor(0X00000000)

        newsWebView.addJavascriptInterface(
            JavaScriptInterface(
                onHighlightClicked, onPlayVideoCallback, onPauseVideoCallback
            ), "JSInterface"
        )

        // This client replaces the plain WebViewClient set above.
        newsWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Pages whose URL contains "android_asset" stay in the WebView; every other link
                // goes to an ACTION_VIEW intent, and the WebView itself doesn't navigate.
                if (url.contains("android_asset")) {
                    return false
                } else {
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(i)
                    return true
                }
            }

            // After each page load, the furigana and underline settings are applied through
            // JavaScript, the loading indicators are cleared, any error message is hidden and the
            // view scrolls to the top.
            override fun onPageFinished(view: WebView, url: String) {
                setupFurigana()
                setupUnderline()
                progressBar.visibility = View.GONE
                if (swipeRefreshLayout.isRefreshing) {
                    swipeRefreshLayout.isRefreshing = false
                }
                hideMessage()
                nestedScrollView.scrollTo(0, 0)
            }
        }
    }

    /**
     * Shows the article area and hides the message text; showMessage does the reverse.
     */
    fun hideMessage() {
        nestedScrollView.visibility = View.VISIBLE
        textMessage.visibility = View.GONE
    }

    fun showMessage(message: String) {
        nestedScrollView.visibility = View.GONE
        textMessage.text = message
        textMessage.visibility = View.VISIBLE
    }

    /**
     * Calls a function defined in the loaded page, so it takes effect only after a page has
     * loaded; onPageFinished and onSettingsChange call it.
     */
    private fun setupFurigana() {
        if (preferencesHelper.isShowFurigana) {
            newsWebView.loadUrl("javascript:enableFurigana()")
        } else {
            newsWebView.loadUrl("javascript:disableFurigana()")
        }
    }

    private fun setupUnderline() {
        if (preferencesHelper.isShowUnderline) {
            newsWebView.loadUrl("javascript:enableUnderline()")
        } else {
            newsWebView.loadUrl("javascript:disableUnderline()")
        }
    }

    class JavaScriptInterface(
        protected var stringCallback: StringCallback
    ) {
        private var onPlayVideoCallback: VoidCallback? = null
        private var onPauseVideoCallback: VoidCallback? = null

        /**
         * Constructor used by setupWebView. With the primary constructor alone, the video
         * callbacks stay null and the video methods do nothing.
         */
        constructor(
            stringCallback: StringCallback,
            onPlayVideoCallback: VoidCallback,
            onPauseVideoCallback: VoidCallback
        ) : this(stringCallback) {
            this.onPlayVideoCallback = onPlayVideoCallback
            this.onPauseVideoCallback = onPauseVideoCallback
        }


        @JavascriptInterface
        fun onClickText(w: String) {
            stringCallback.execute(w)
        }

        @JavascriptInterface
        fun onPlayVideo() {
            if (onPlayVideoCallback != null) {
                onPlayVideoCallback!!.execute()
            }
        }

        @JavascriptInterface
        fun onPauseVideo() {
            if (onPauseVideoCallback != null) {
                onPauseVideoCallback!!.execute()
            }
        }
    }

    /**
     * Ignored when initUI returned early. Furigana and underline changes are applied in place
     * through JavaScript, while a font-size change rebuilds the whole page with loadContent.
     */
    override fun onSettingsChange(onEvent: EventSettingHelper) {
        if (!::newsWebView.isInitialized) return
        when (onEvent.state) {
            EventSettingHelper.StateChange.FURIGANA -> setupFurigana()
            EventSettingHelper.StateChange.UNDERLINE_HIGHLIGHT -> setupUnderline()
            EventSettingHelper.StateChange.FONT_SIZE -> loadContent()
            else -> {
                // Nothing to do
            }
        }
    }

    /**
     * Tears down the WebView when the window goes away. Loading is stopped, the bridge removed and
     * the view detached from the scroll view before destroy is called.
     */
    public override fun onDetachedFromWindow() {
        if (!::newsWebView.isInitialized) { super.onDetachedFromWindow(); return }
        // Clean up WebView
        newsWebView.stopLoading()
        newsWebView.removeJavascriptInterface("JSInterface")
        nestedScrollView.removeView(newsWebView)
        newsWebView.removeAllViews()
        newsWebView.onPause()
        newsWebView.destroy()

        // Continue destroying view
        super.onDetachedFromWindow()
    }

    /**
     * Pause and resume are forwarded so that the WebView's page processing follows the activity's
     * state.
     */
    override fun onPause() {
        if (::newsWebView.isInitialized) newsWebView.onPause()
        super.onPause()
    }

    override fun onResume() {
        if (::newsWebView.isInitialized) newsWebView.onResume()
        super.onResume()
    }

    /**
     * Releases what this activity holds: the headset receiver, if initAudio registered one, the
     * download helper, and the player along with its ticker.
     */
    public override fun onDestroy() {
        if (headSetReceiver != null) {
            unregisterReceiver(headSetReceiver)
        }
        headSetReceiver = null
        downloadAudioHelper?.clear()
        if (mp != null) {
            if (mp!!.isPlaying) {
                seekBar.removeCallbacks(onEverySecond)
                mp!!.stop()
            }
            mp!!.release()
        }
        mp = null
        adNativeMedium = null
        super.onDestroy()
    }

    /**
     * True when the night bits of the current configuration report night mode; loadContent passes
     * the result to HtmlHelper when it builds the page.
     */
    private fun isDarkMode(): Boolean {
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES
    }
}
