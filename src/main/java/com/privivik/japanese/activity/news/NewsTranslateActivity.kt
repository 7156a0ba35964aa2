/*
 * Shows a news article split into sentences in a WebView, together with the user-submitted
 * translations of those sentences, and lets the user vote on a translation, browse the others or
 * write their own. Content arrives through DetailNewsViewModel's LiveData. Each success splits the
 * article into sentences, then fetches the translation list over Rx, picks the best-voted one to
 * display and hands the rest to TranslateAdapter. The WebView page talks back through
 * JavaScriptInterface for word lookups and for submitting the edited translation as JSON. Shared
 * state is mainly currentDataTranslate (shown), myDataTranslate (this device's own) and isCreate
 * (edit mode), which toggleCreateState turns into icon, vote-row and save-button state.
 */
package com.privivik.japanese.activity.news

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.activity.search.SearchWordActivity
import com.privivik.japanese.adapter.TranslateAdapter
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.google.ads.AdNativeMedium
import com.privivik.japanese.listener.AdsCallback
import com.privivik.japanese.listener.BooleanCallback
import com.privivik.japanese.listener.ItemTranslateCallback
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.model.news.NewsTranslatesJSONObject
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.news.GetNewsTranslateHelper
import com.privivik.japanese.utils.news.HtmlHelper
import com.privivik.japanese.view.iosdialog.IOSDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_news_translate.*
import okhttp3.RequestBody

/**
 * Acts as the adapter's item callback and as the click listener for the vote, save and retry
 * views, all wired in initUI.
 */
class NewsTranslateActivity : BaseActivity(), ItemTranslateCallback, View.OnClickListener {

    /**
     * Sentences of the article after splitting on "。". checkInput compares the submitted
     * translation count against this size, and loadDetailNewsTranslate renders from it.
     */
    var listContentNews: List<String>? = ArrayList()
    /**
     * Translation currently rendered in the WebView and the target of every vote request; the vote
     * methods dereference it with !!.
     */
    var currentDataTranslate: NewsTranslatesJSONObject.Data? = null
    /**
     * This device's own translation, found by matching uuid to deviceID, or created locally after
     * a first successful post; null means the device has not translated this article.
     */
    private var myDataTranslate: NewsTranslatesJSONObject.Data? = null

    private var itemsID: String? = null
    private var adapter: TranslateAdapter? = null
    private var progressDialogSave: IOSDialog? = null
    private var unifiedNativeAdView: UnifiedNativeAdView? = null
    private var adNativeMedium: AdNativeMedium? = null
    private var adsCv: CardView? = null

    private var menuItemCreate: MenuItem? = null
    /**
     * True while the WebView shows the editable form; toggleCreateState reads it to swap the menu
     * icon and to show or hide the vote row and the save button.
     */
    private var isCreate = false

    /**
     * Holds every network subscription made here so onDestroy can dispose them together.
     */
    val compositeDisposable = CompositeDisposable()

    private lateinit var htmlHelper: HtmlHelper
    private var isEasy = true
    private val fontSize = 18
    /**
     * Android ID of the device, used both as the voter identity and to recognise which translation
     * belongs to this device.
     */
    var deviceID: String = ""

    private val viewModel: DetailNewsViewModel by viewModels()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_translate)

        // Read before any request is built, because the adapter, the list fetch and the vote calls
        // all send it.
        deviceID = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        // The "Translate" bundle extra is required; a missing bundle throws here through !!.
        val b = intent.getBundleExtra("Translate")!!
        isEasy = b.getBoolean("isEasy", true)
        itemsID = b.getString("id")

        // With no article id, the rest of onCreate is skipped: the HTML helper, the UI and the ads
        // are never set up.
        if (itemsID.isNullOrBlank()) return

        htmlHelper = HtmlHelper(this).apply {
            initHtmlNewsTranslate(this@NewsTranslateActivity)
        }

        initUI()

        //Ad Banner
        val adBanner = AdBanner(this, preferencesHelper)
        adBanner.banner(adView, object : AdsCallback {
            override fun updateLayoutWithBanner(heightBanner: Int) {
                if (!isFinishing)
                    // Bottom padding becomes banner height plus the existing top padding, so the
                    // end of the scroll content is not hidden behind the banner. The isFinishing
                    // check avoids touching views when the callback arrives late.
                    nestedScrollView.setPadding(nestedScrollView.paddingLeft, nestedScrollView.paddingTop, nestedScrollView.paddingRight, heightBanner + nestedScrollView.paddingTop)
            }
        })

        unifiedNativeAdView = findViewById(R.id.ad_view)
        adsCv = findViewById(R.id.adNativeCardView)

        // Child views are attached to the native ad container before loadNativeAds fills it, so
        // the loaded ad has views to bind to.
        unifiedNativeAdView!!.apply {
            mediaView = findViewById(R.id.ad_media)
            headlineView = findViewById(R.id.ad_headline)
            bodyView = findViewById(R.id.ad_body)
            callToActionView = findViewById(R.id.ad_call_to_action)
            iconView = findViewById(R.id.ad_icon)
            priceView = findViewById(R.id.ad_price)
            starRatingView = findViewById(R.id.ad_stars)
            storeView = findViewById(R.id.ad_store)
            advertiserView = findViewById(R.id.ad_advertiser)
        }
        adNativeMedium = AdNativeMedium(this, preferencesHelper)
        adNativeMedium!!.loadNativeAds(adsCv, unifiedNativeAdView)

    }

    private fun initUI() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        btnLike.setOnClickListener(this)
        btnDislike.setOnClickListener(this)

        saveBtn.setOnClickListener(this)
        tvMess.setOnClickListener(this)

        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.apply {
                setDisplayShowTitleEnabled(true)
                setDisplayHomeAsUpEnabled(true)
            }
        }

        // The WebView client and the adapter are set up before the content observer is registered,
        // because a successful load renders into both.
        setupWebView()
        setupRecyclerView()

        //Get Content
        getContentNews()
    }

    /**
     * Only registers the observer; the request itself is started by viewModel.loadNewsContent from
     * onCreateOptionsMenu and from the retry message. Errors, and a success with no content, show
     * a no-connection message when offline and a generic error otherwise.
     */
    private fun getContentNews() {
        viewModel.getNewsContent().observe(this, Observer { data ->
            when {
                data.status == DataResource.Status.LOADING -> showLoadingPlaceHolder()
                data.status == DataResource.Status.ERROR -> {
                    if (isNetWork(this)) {
                        showErrorPlaceholder()
                    } else {
                        showNoConnectionPlaceHolder()
                    }
                }
                else -> if (data.data?.result?.content != null) {
                    var title = data.data!!.result!!.title
                    // A "。" is appended to the title when it has none, so the title splits off as
                    // its own sentence instead of merging with the first body sentence.
                    if (title != null && !title.contains("。")) {
                        title = "$title。"
                    }
                    var contents = "$title${data.data!!.result!!.content!!.textbody}"
                    if (data.data!!.result!!.content!!.textmore != null && data.data!!.result!!.content!!.textmore!!.isNotEmpty()) {
                        contents += data.data!!.result!!.content!!.textmore
                    }
                    // Splitting removes each "。" and drops only trailing empty pieces. For
                    // example, title "A", body "B。C。" gives "A。B。C。", which becomes ["A","B","C"].
                    val list = contents.split("。".toRegex()).dropLastWhile { it.isEmpty() }
                    listContentNews = list.toMutableList()
                    if (listContentNews.isNullOrEmpty()) {
                        showErrorPlaceholder()
                    } else {
                        loadListTranslate()
                    }
                } else {
                    if (isNetWork(this)) {
                        showErrorPlaceholder()
                    } else {
                        showNoConnectionPlaceHolder()
                    }
                }
            }
        })
    }

    private fun setupRecyclerView() {
        // The adapter receives dark mode and the device id at construction, so a theme change
        // needs a new adapter.
        adapter = TranslateAdapter(this, isDarkMode(), deviceID, this)
        translateOtherRV.apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            adapter = this@NewsTranslateActivity.adapter
        }
    }

    /**
     * Runs after every successful content load. The map step picks the translation to show, and
     * the subscriber then decides between view mode with other translations and create mode for
     * the first translation. With no network, only the no-connection message is shown.
     */
    private fun loadListTranslate() {
        if (isNetWork(this)) {
            compositeDisposable.add(GetNewsTranslateHelper.api.getListTranslate(itemsID!!, MyDatabase.tranToCode, deviceID).map {
                if (!it.data.isNullOrEmpty()) {
                    it.data?.let { dataList ->
                        // Show the translation with the most likes, the fewest dislikes on a tie
                        currentDataTranslate = dataList[0]
                        for (i in dataList.indices) {
                            if (currentDataTranslate!!.newsLike < dataList[i].newsLike) {
                                currentDataTranslate = dataList[i]
                            } else if (currentDataTranslate!!.newsLike == dataList[i].newsLike && currentDataTranslate!!.newsDislike > dataList[i].newsDislike) {
                                currentDataTranslate = dataList[i]
                            }
                            if (dataList[i].uuid == deviceID) {
                                myDataTranslate = dataList[i]
                            }
                        }
                    }
                }
                // This map runs before observeOn(mainThread), so these fields are written before
                // the subscriber reads them on the UI thread.
                it.data
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ data ->
                if (data != null) {
                    if (data.isNotEmpty()) {
                        loadDetailNewsTranslate(currentDataTranslate, false)
                        if (menuItemCreate?.isVisible == false) {
                            menuItemCreate?.isVisible = true
                        }
                        isCreate = false
                        toggleCreateState()
                        // The shown translation is removed from the list before it goes to the
                        // adapter, so the list and its count hold only the others. This requires
                        // the emitted list to be mutable.
                        currentDataTranslate?.let { data.remove(it) }
                        adapter!!.setNewData(data)
                        if (data.isNotEmpty()) {
                            anotherTranslateTV.text = getString(R.string.another_translate, data.size)
                        } else {
                            anotherTranslateTV.text = getString(R.string.no_other_translation)
                        }

                    } else {
                        // With no translations, the page opens in editable mode with no prefilled
                        // data, and the create menu item is hidden because there is nothing to
                        // switch back to.
                        loadDetailNewsTranslate(null, true)
                        adapter!!.setNewData(null)
                        anotherTranslateTV.text = getString(R.string.first_translate)
                        if (menuItemCreate?.isVisible == true) {
                            menuItemCreate?.isVisible = false
                        }
                        isCreate = true
                        toggleCreateState()
                    }
                } else {
                    showErrorPlaceholder()
                    Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                }
            }, {
                showErrorPlaceholder()
                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
            }))
        } else {
            showNoConnectionPlaceHolder()
        }
    }

    /**
     * Maps the current vote status and the button pressed to the request sent and the status
     * stored afterwards. In setupVote, 1 highlights like and 2 highlights dislike. Pressing like
     * on a liked item sends 2 and stores -1, which cancels the like. Pressing the opposite button
     * switches the vote through toggleVoteStatus with two requests. Any other state sends a single
     * vote.
     */
    private fun prepareSendVote(isClickLike: Boolean) {
        if (isClickLike) {
            when (currentDataTranslate?.status) {
                1 -> sendRequestVote(2, -1, true)
                2 -> {
                    toggleVoteStatus(-2, 1)
                }
                -1, -2 -> sendRequestVote(1, 1, true)
                null -> {
                    sendRequestVote(1, 1, true)
                }
            }
        } else {
            // Unlike the like branch, this uses !!, so a dislike with no current translation
            // throws.
            when (currentDataTranslate!!.status) {
                1 -> {
                    toggleVoteStatus(2, -1)
                }
                2 -> sendRequestVote(-2, -2, false)
                -1, -2 -> sendRequestVote(-1, 2, false)
                null -> {
                    sendRequestVote(-1, 2, false)
                }
            }
        }
    }

    /**
     * Sends two vote requests in sequence, the second only after the first succeeds, and updates
     * the counts only when both succeed. A first argument of -2 means switching dislike to like
     * and stores status 1; otherwise status 2 is stored. If the first request fails, one follow-up
     * request is sent with no callback and an error toast is shown.
     */
    private fun toggleVoteStatus(sendStatus1: Int, sendStatus2: Int) {
        GetNewsTranslateHelper.sendRequestVote(deviceID, sendStatus1, currentDataTranslate!!.newsId, currentDataTranslate!!.uuid, compositeDisposable, object : BooleanCallback {
            override fun execute(isShow: Boolean) {
                if (isShow) {
                    GetNewsTranslateHelper.sendRequestVote(deviceID, sendStatus2, currentDataTranslate!!.newsId, currentDataTranslate!!.uuid, compositeDisposable, object : BooleanCallback {
                        override fun execute(isShow: Boolean) {
                            if (isShow) {
                                val newStatus = if (sendStatus1 == -2) {
                                    1
                                } else {
                                    2
                                }
                                updateVote(newStatus, sendStatus1 == -2)
                            } else {
                                Toast.makeText(this@NewsTranslateActivity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
                } else {
                    GetNewsTranslateHelper.sendRequestVote(deviceID, if (sendStatus1 == -2) -1 else 1, currentDataTranslate!!.newsId, currentDataTranslate!!.uuid, compositeDisposable, null)
                    Toast.makeText(this@NewsTranslateActivity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Sends one vote request and applies newStatus locally only after the server callback reports
     * success, so the counts never change on a failed request.
     */
    private fun sendRequestVote(sendStatus: Int, newStatus: Int, isClickLike: Boolean) {
        if (currentDataTranslate == null) return
        GetNewsTranslateHelper.sendRequestVote(deviceID, sendStatus, currentDataTranslate!!.newsId, currentDataTranslate!!.uuid, compositeDisposable, object : BooleanCallback {
            override fun execute(isShow: Boolean) {
                if (isShow) {
                    updateVote(newStatus, isClickLike)
                } else {
                    Toast.makeText(this@NewsTranslateActivity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Adjusts the counters from the status before the vote, then stores newStatus. Example: status
     * null with 5 likes and a like click gives 6 likes and status 1. Status 2 with a like click
     * moves one vote from dislike to like. The counts are derived from the old status, so status
     * must be assigned last.
     */
    fun updateVote(newStatus: Int, isClickLike: Boolean) {
        currentDataTranslate!!.apply {
            var likeCurrent = newsLike
            var dislikeCurrent = newsDislike
            if (isClickLike) {
                if (status != null) {
                    when (status) {
                        1 -> {
                            likeCurrent -= 1
                        }
                        2 -> {
                            likeCurrent += 1
                            dislikeCurrent -= 1
                        }
                        -1, -2 -> {
                            likeCurrent += 1
                        }
                    }
                } else {
                    likeCurrent += 1
                }
            } else {
                if (status != null) {
                    when (status) {
                        1 -> {
                            likeCurrent -= 1
                            dislikeCurrent += 1
                        }
                        2 -> {
                            dislikeCurrent -= 1
                        }
                        -1, -2 -> {
                            dislikeCurrent += 1
                        }
                    }
                } else {
                    dislikeCurrent += 1
                }
            }
            status = newStatus
            newsLike = likeCurrent
            newsDislike = dislikeCurrent
        }
        setupVote()
    }

    /**
     * Resets both buttons to gray before highlighting, so a previous highlight never remains when
     * the status changes to -1, -2 or null.
     */
    private fun setupVote() {
        if (currentDataTranslate == null) return
        countDislikeTV.text = currentDataTranslate!!.newsDislike.toString()
        countLikeTV.text = currentDataTranslate!!.newsLike.toString()
        userNameTv.text = currentDataTranslate!!.username
        btnLike.setColorFilter(ContextCompat.getColor(this, R.color.gray_dark))
        btnDislike.setColorFilter(ContextCompat.getColor(this, R.color.gray_dark))
        if (currentDataTranslate!!.status != null) {
            when (currentDataTranslate!!.status) {
                1 -> btnLike.setColorFilter(Color.BLUE)
                2 -> btnDislike.setColorFilter(Color.RED)
            }
        }
        // Own translations get the accent colour on the author name; others get a colour chosen
        // for the current theme.
        if (currentDataTranslate!!.uuid == deviceID) {
            userNameTv.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        } else {
            if (isDarkMode()) {
                userNameTv.setTextColor(ContextCompat.getColor(this, android.R.color.white))
            } else {
                userNameTv.setTextColor(ContextCompat.getColor(this, R.color.secondaryText))
            }
        }
    }

    /**
     * The menu icon is close while editing, plus when the device has no translation yet, and edit
     * when it has one. The vote row and the save button are shown in opposite states, and the save
     * label switches between save and update on the same ownership test.
     */
    private fun toggleCreateState() {
        menuItemCreate?.setIcon(when {
            isCreate -> {
                R.drawable.ic_close
            }
            myDataTranslate == null -> {
                R.drawable.ic_plus_white
            }
            else -> {
                R.drawable.ic_edit_white
            }
        })

        lineVote.visibility = if (isCreate) View.GONE else View.VISIBLE
        voteMessTv.visibility = if (isCreate) View.GONE else View.VISIBLE

        saveBtn.visibility = if (isCreate) View.VISIBLE else View.GONE
        if (myDataTranslate == null) {
            saveBtn.setText(R.string.save)
        } else {
            saveBtn.setText(R.string.update)
        }
    }

    private fun setupWebView() {
        // JavaScript is needed both for the furigana and underline toggles called below and for
        // the JSInterface bridge.
        webView.settings.javaScriptEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.addJavascriptInterface(JavaScriptInterface(), "JSInterface")
        webView.webViewClient = object : WebViewClient() {
            // Every page load, view or edit, ends here: display preferences are applied to the new
            // DOM, the placeholders are hidden, the vote row is refreshed and the scroll goes back
            // to the top.
            override fun onPageFinished(view: WebView, url: String) {
                setupFurigana()
                setupUnderline()
                hidePlaceHolder()
                setupVote()
                nestedScrollView.scrollTo(0, 0)
            }
        }
    }

    /**
     * Must run after the page finishes loading, since the toggle functions live in the loaded
     * HTML.
     */
    private fun setupFurigana() {
        if (preferencesHelper.isShowFurigana()) {
            webView.loadUrl("javascript:enableFurigana()")
        } else {
            webView.loadUrl("javascript:disableFurigana()")
        }
    }

    private fun setupUnderline() {
        if (preferencesHelper.isShowUnderline()) {
            webView.loadUrl("javascript:enableUnderline()")
        } else {
            webView.loadUrl("javascript:disableUnderline()")
        }
    }

    /**
     * Swaps the clicked item with the shown one: the adapter slot at position gets the previously
     * shown translation, and the clicked one is displayed in view mode. currentDataTranslate must
     * be non-null here.
     */
    override fun itemClick(data: NewsTranslatesJSONObject.Data, position: Int) {
        adapter!!.setData(currentDataTranslate!!, position)
        currentDataTranslate = data
        loadDetailNewsTranslate(data, false)
        isCreate = false
        toggleCreateState()

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnDislike -> prepareSendVote(false)
            R.id.btnLike -> prepareSendVote(true)
            // Save does not post directly; it runs the page's checkInput function.
            R.id.saveBtn -> webView.loadUrl("javascript:checkInput()")
            R.id.tvMess -> {
                // Tapping the error or no-connection message retries the content load; the
                // observer from getContentNews then repeats the whole flow.
                viewModel.loadNewsContent(this, isEasy, itemsID!!)
            }
        }
    }

    /**
     * Opens the dictionary search for a word tapped in the page, with fixed extras for the search
     * type.
     */
    fun searchWord(word: String) {
        val i = Intent(this, SearchWordActivity::class.java)
        i.putExtra("TYPE_WORD", "javi")
        i.putExtra("TYPE", "WORD")
        i.putExtra("WORD", word)
        startActivity(i)
    }

    /**
     * Posts the translation JSON with an empty request body, the device id, the article id, the
     * target language code and a display name. On success, the device's own translation becomes
     * the shown one and the page returns to view mode.
     */
    fun postNewsTranslate(json: String) {
        if (isNetWork(this)) {
            // The saving dialog is built once and reused on later saves.
            if (progressDialogSave == null) {
                progressDialogSave = IOSDialog.Builder(this).setSpinnerColorRes(android.R.color.white).setMessageColorRes(android.R.color.white)
                        .setTitleColorRes(android.R.color.white).setMessage(R.string.saving_translation).setCancelable(true).setMessageContentGravity(Gravity.END).build()
            }
            if (!isFinishing) progressDialogSave!!.show()
            val emptyRequestBody = RequestBody.create(null, ByteArray(0))
            val name = if (preferencesHelper.getUserId() != -1) {
                if (preferencesHelper.getUserName().isBlank()) {
                    val email = preferencesHelper.getEmail()
                    if (email.contains("@")) {
                        email.split("@".toRegex()).dropLastWhile { it.isEmpty() }[0]
                    } else {
                        email
                    }
                } else {
                    preferencesHelper.getUserName()
                }
            } else {
                "Anonymous"
            }
            compositeDisposable.add(GetNewsTranslateHelper.api.sendNewsTranslate(emptyRequestBody, deviceID, itemsID!!, MyDatabase.tranToCode, name, json)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ response ->
                        if (!isFinishing && progressDialogSave!!.isShowing) progressDialogSave!!.dismiss()
                        if (response != null && response.isSuccessful) {
                            currentDataTranslate?.apply {
                                // When another user's translation was on screen, it is given to
                                // the adapter at position 0 so it stays in the list of others.
                                if (uuid != deviceID) {
                                    adapter!!.replaceItem(0, this)
                                }
                            }
                            if (myDataTranslate != null) {
                                myDataTranslate?.apply {
                                    content = json
                                }
                                // When updating, the local copy gets the new JSON, and the adapter
                                // is told to drop its own entry, since that entry is now the shown
                                // one.
                                adapter!!.removeMyDataTranslate()
                                Toast.makeText(this, R.string.updated_translation, Toast.LENGTH_SHORT).show()
                            } else {
                                // A first post builds the local entry client-side with the "vi"
                                // language code instead of refetching the list.
                                myDataTranslate = NewsTranslatesJSONObject().createData(itemsID, json, "vi", deviceID, name)
                                Toast.makeText(this, R.string.added_translation, Toast.LENGTH_SHORT).show()
                            }
                            currentDataTranslate = myDataTranslate
                            loadDetailNewsTranslate(currentDataTranslate, false)
                            isCreate = false
                            toggleCreateState()
                            if (menuItemCreate?.isVisible == false) {
                                menuItemCreate?.isVisible = true
                            }
                            // The label counts what the adapter now holds, after the replace and
                            // remove calls above.
                            if (adapter!!.itemCount > 0) {
                                anotherTranslateTV.text = getString(R.string.another_translate, adapter!!.itemCount)
                            } else {
                                anotherTranslateTV.text = getString(R.string.no_other_translation)
                            }

                        } else {
                            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                        }
                    }) { throwable ->
                        if (!isFinishing && progressDialogSave!!.isShowing) progressDialogSave!!.dismiss()
                        Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                    })
        } else {
            Toast.makeText(this, R.string.error_no_internet_connect_continue, Toast.LENGTH_SHORT).show()
        }
    }

    inner class JavaScriptInterface {

        @JavascriptInterface
        fun onClickText(text: String) {
            runOnUiThread {
                searchWord(text)
            }
        }

        /**
         * Page events the activity receives and ignores.
         */
        @JavascriptInterface
        fun onInputChange(text: String) {}

        @JavascriptInterface
        fun onFocusChange(text: String) {}

        @JavascriptInterface
        fun onSelectedChanged(text: String) {}

        @JavascriptInterface
        fun checkInput(json: String) {
            // The JSON is parsed on the bridge thread; only the comparison and the UI work run on
            // the main thread.
            val listTranslate = HtmlHelper.getContentTranslate(json)
            runOnUiThread {
                // Every sentence needs a translation. With 5 sentences and 3 translations, the
                // toast asks for sentence 4 (size + 1), and nothing is posted.
                if (listTranslate.size < listContentNews!!.size) {
                    Toast.makeText(this@NewsTranslateActivity, this@NewsTranslateActivity.getString(R.string.enter_translate_for, listTranslate.size + 1), Toast.LENGTH_SHORT).show()
                } else {
                    postNewsTranslate(json)
                }
            }
        }

    }

    /**
     * isUpdate selects the editable page. The title says add or update depending on whether
     * existing data is passed; otherwise it names the author, falling back to a generic title when
     * the name is missing or blank.
     */
    private fun loadDetailNewsTranslate(data: NewsTranslatesJSONObject.Data?, isUpdate: Boolean) {
        if (listContentNews != null) {
            if (isUpdate) {
                if (data == null) {
                    setTitle(R.string.add_new_translation)
                } else {
                    setTitle(R.string.update_translation)
                }
            } else {
                if (data == null || data.username == null || data.username!!.trim { it <= ' ' }.isEmpty()) {
                    setTitle(R.string.translation)
                } else {
                    setTitle(getString(R.string.translate_of, data.username))
                }
            }
            // Loading with a null base URL renders the generated HTML directly; onPageFinished
            // then applies the display toggles and the vote state.
            webView.loadDataWithBaseURL(null, htmlHelper.getContentNewsTranslate(data, listContentNews!!, fontSize, isUpdate, MyDatabase.tranToCode, deviceID, isDarkMode()), "text/html", "utf-8", null)
            webView.visibility = View.VISIBLE
            webView.scrollTo(0, 0)
        } else {
            // Shown only when no sentence list exists, so there is nothing to render translations
            // against.
            val error = "<h1 style=\"padding: 200px 0 0 0\" align=\"center\"><font color=\"blue\">" + getString(R.string.something_went_wrong) + "</font></h1>"
            webView.visibility = View.VISIBLE
            webView.loadDataWithBaseURL(null, error, "text/html", "utf-8", null)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_news_translate, menu)
        // The create item starts hidden and is shown only after a translation list with entries,
        // or a successful post.
        menuItemCreate = menu?.findItem(R.id.item_create)
        menuItemCreate?.isVisible = false
        // Content loading starts here, after the menu exists, so the observer's later calls to
        // toggleCreateState find menuItemCreate set.
        viewModel.loadNewsContent(this, isEasy, itemsID!!)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_create -> {
                // Leaving edit mode redisplays the shown translation; entering it loads the
                // device's own translation, or a blank form when there is none, as editable.
                if (isCreate) {
                    isCreate = false
                    toggleCreateState()
                    loadDetailNewsTranslate(currentDataTranslate, false)
                } else {
                    isCreate = true
                    toggleCreateState()
                    loadDetailNewsTranslate(myDataTranslate, true)
                }
                return true
            }
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The four placeholder methods each set one of three exclusive states: content visible,
     * loading spinner, or a message with retry.
     */
    private fun hidePlaceHolder() {
        nestedScrollView.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        tvMess.visibility = View.GONE
    }

    private fun showLoadingPlaceHolder() {
        nestedScrollView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        tvMess.visibility = View.GONE
    }

    private fun showNoConnectionPlaceHolder() {
        nestedScrollView.visibility = View.GONE
        progressBar.visibility = View.GONE
        tvMess.setText(R.string.error_no_internet_connect_continue)
        tvMess.visibility = View.VISIBLE
    }

    private fun showErrorPlaceholder() {
        nestedScrollView.visibility = View.GONE
        progressBar.visibility = View.GONE
        tvMess.setText(R.string.something_went_wrong)
        tvMess.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        // Disposing first stops pending network callbacks from touching views or showing dialogs
        // after the activity is gone.
        compositeDisposable.dispose()
        super.onDestroy()
    }

    private fun isDarkMode(): Boolean {
        // The night bits of uiMode are masked out so that only the current night mode is compared.
        return resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }
}
