/*
 * Runs the dictionary lookup screen: a SearchView whose submitted text is sent to one of several
 * tab searches on a shared SearchViewModel, and one RecyclerView that shows either live
 * suggestions or, while the box is empty, a feature list of history, news and app offers. Text
 * comes from typing, voice recognition, the radical and handwriting bottom sheets, history, intent
 * extras and suggestion taps, and most of these paths end in searchView.setQuery(..., true), so
 * onQueryTextSubmit and onQuery do the real dispatch. Code must clear isSuggestion before each
 * programmatic setQuery, so the next onQueryTextChange skips a suggestion fetch. The isPush flag
 * decides whether onQuery records the text on the view model's query stack, which onBackPressed
 * unwinds. Non-premium users also get an interval ad before every third query, a banner, and a
 * rewarded video that opens history flashcards.
 */
package com.privivik.japanese.activity.search

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.speech.RecognizerIntent
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnFocusChangeListener
import android.widget.EditText
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.android.material.tabs.TabLayout
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.activity.flashcard.FlashCardActivity
import com.privivik.japanese.adapter.FeatureOfferAdapter
import com.privivik.japanese.adapter.SearchVPAdapter
import com.privivik.japanese.adapter.SuggestionAdapter
import com.privivik.japanese.camera.CaptureActivity
import com.privivik.japanese.activity.news.NewsActivity
import com.privivik.japanese.fragment.UpgradeBSDFragment
import com.privivik.japanese.fragment.search.HandwrittenBSDF
import com.privivik.japanese.fragment.search.HandwrittenOfflineBSDF
import com.privivik.japanese.fragment.search.HistoryBSDFragment
import com.privivik.japanese.fragment.search.RadicalBSDF
import com.privivik.japanese.fragment.search.SearchViewModel
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.google.ads.AdInterval
import com.privivik.japanese.listener.AdsCallback
import com.privivik.japanese.listener.ComponentEventCallback
import com.privivik.japanese.listener.FeatureOfferCallback
import com.privivik.japanese.listener.HandWriteEventCallback
import com.privivik.japanese.listener.HistoryCallback
import com.privivik.japanese.listener.SearchCallback
import com.privivik.japanese.listener.SuggestionCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.AppOffer
import com.privivik.japanese.model.FeatureOffer
import com.privivik.japanese.model.PRACTICE_TYPE
import com.privivik.japanese.model.data.NewsItem
import com.privivik.japanese.model.data.Suggestion
import com.privivik.japanese.utils.AlertHelper
import com.privivik.japanese.utils.RatePrivivik
import com.privivik.japanese.utils.hideSoftKeyboard
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.showSoftKeyboard
import kotlinx.android.synthetic.main.activity_lookup.*
import java.lang.ref.WeakReference
import kotlin.random.Random

class LookupActivity : BaseActivity(), TabLayout.OnTabSelectedListener, OnFocusChangeListener, SearchView.OnQueryTextListener, OnClickListener, SearchCallback, RewardedVideoAdListener {
    /**
     * Created only for non-premium users, either in onCreate or on demand in showRewardedVideo,
     * and otherwise stays null, so the lifecycle methods use safe calls on it.
     */
    private var mRewardedVideoAd: RewardedVideoAd? = null
    /**
     * When false, the next nonempty onQuery does not push onto the query stack, and onQuery sets
     * it back to true afterwards. onBackPressed clears it to replay an earlier query without
     * recording that query a second time.
     */
    private var isPush = true
    /**
     * One-shot guard: setting it to false makes the next onQueryTextChange skip the suggestion
     * lookup and set the flag back to true, so text set by code does not open the suggestion list.
     */
    private var isSuggestion = true
    private val viewModel: SearchViewModel by viewModels()

    /**
     * Holds the suggestion the user picked until the next nonempty onQuery, so tab 0 can search in
     * that suggestion's direction. onQuery sets it back to null after the search.
     */
    private var suggestion: Suggestion? = null

    private var adapter: SearchVPAdapter? = null
    private var suggestionAdapter: SuggestionAdapter? = null
    private var featureOfferAdapter: FeatureOfferAdapter? = null
    /**
     * Set to null in onDestroy. onQuery asks it to show an ad when the view model's query index is
     * a multiple of 3.
     */
    private var adInterval: AdInterval? = null

    private val featureOfferCallback by lazy {
        object : FeatureOfferCallback {
            override fun onSeeMore(type: FeatureOffer.Type) {
                // The HISTORY section's see-more action opens the history bottom sheet.
                if (FeatureOffer.Type.HISTORY == type) {
                    showBottomSheetHistory()
                } else if (FeatureOffer.Type.MORE_APP == type) {
                    // The MORE_APP see-more action opens the store page of one offered app picked
                    // at random. For example, with 4 offers Random.nextInt(4) yields an index from
                    // 0 to 3. A missing or blank URL does nothing.
                    val recentApps = viewModel.getMOfferApps().value
                    if (!recentApps.isNullOrEmpty()) {
                        val index = Random.nextInt(recentApps.size)
                        val packName = recentApps[index].url ?: ""
                        if (packName.isNotBlank()) {
                            actionVisitApp(packName)
                        }
                    }
                }
            }

            override fun onClickMenu(position: Int) {}

            override fun onItemClick(type: FeatureOffer.Type, item: Any) {
                // Dispatch goes by the runtime type of the tapped content. App entries open the
                // store, news opens NewsActivity in easy mode, and a String is submitted as a
                // query with suggestions suppressed.
                when (item) {
                    is FeatureOffer -> if (!item._package.isNullOrBlank()) actionVisitApp(item._package!!)
                    is AppOffer -> if (!item.url.isNullOrBlank()) actionVisitApp(item.url!!)
                    is NewsItem -> {
                        val intent = Intent(this@LookupActivity, NewsActivity::class.java)
                        intent.putExtra("ID", item.id)
                        intent.putExtra("IS_EASY", true)
                        startActivity(intent)
                    }
                    is String -> {
                        isSuggestion = false
                        searchView?.setQuery(item, true)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.enter, R.anim.exit)
        setContentView(R.layout.activity_lookup)
        initView()
        // An optional QUERY extra starts the screen on the tab given by POSITION (default 0) and
        // submits the query after a 250 ms delay posted on the main thread.
        val q = intent.getStringExtra("QUERY")
        if (!q.isNullOrBlank()) {
            viewPager.currentItem = intent.getIntExtra("POSITION", 0)
            val handler = Handler()
            handler.postDelayed({
                isSuggestion = false
                searchView?.setQuery(q, true)
            }, 250)
        }
        // A weak reference keeps AdInterval from holding the activity strongly.
        adInterval = AdInterval(WeakReference<Context>(this), preferencesHelper, true)
        if (!preferencesHelper.isPremium) {
            initRewardedVideo()
        }
        val adBanner = AdBanner(this, preferencesHelper)
        // When the banner reports its height, the container's bottom padding is set to its top
        // padding plus that height. For example, 16 px of top padding and a 150 px banner give 166
        // px at the bottom. Nothing changes once the activity is finishing.
        adBanner.banner(adView, object : AdsCallback {
            override fun updateLayoutWithBanner(adHeightPixels: Int) {
                if (!isFinishing) {
                    container.setPadding(container.paddingLeft, container.paddingTop, container.paddingRight, container.paddingTop + adHeightPixels)
                }
            }
        })
        trackScreen("LookupActivity", "LookupActivity")
    }

    private val itemSuggestionClick by lazy {
        // View-model suggestions are cleared first. A history entry is stored as the current query
        // and submitted as is. Any other suggestion is kept in the suggestion field and submitted
        // with a trailing space, which onQuery trims off so the text still equals suggestion.word.
        SuggestionCallback { suggestion ->
            viewModel.clearSuggestion()
            if (suggestion.type === Suggestion.TYPE.HISTORY) {
                viewModel.setMQuery(suggestion.word)
                isSuggestion = false
                searchView?.setQuery(suggestion.word, true)
            } else {
                this@LookupActivity.suggestion = suggestion
                isSuggestion = false
                searchView?.setQuery(suggestion.word.toString() + " ", true)
            }
        }
    }

    private val historyCallback by lazy {
        HistoryCallback { query, type ->
            // History types map to tabs: word 0, kanji 1, sentence 2, grammar 3.
            onSearch(query, when (type) { "kanji" -> 1; "sentence" -> 2; "grammar" -> 3; else -> 0 })
            // For a nonempty query, onSearch has already moved the pager to the mapped tab, so
            // recent words reload for that tab.
            viewModel.searchRecentWords(viewPager.currentItem)
        }
    }
    private val componentEventCallback by lazy {
        object : ComponentEventCallback {
            override fun onSearch() {
                // Resubmits the current text only when it is not blank; a box holding only spaces
                // does nothing.
                if (searchView.query.trim().isNotEmpty()) {
                    isSuggestion = false
                    searchView.setQuery(searchView.query, true)
                }
            }

            override fun onBackspace() {
                val query: CharSequence? = searchView?.query
                // Removes the last character without submitting; an empty box is left alone.
                if (!query.isNullOrEmpty()) searchView?.setQuery(query.subSequence(0, query.length - 1).toString(), false)
            }

            override fun onShowKeyboard() = focus()

            override fun onSelect(s: String) {
                // Appends the chosen component to the box without running a search.
                searchView?.setQuery("${searchView.query}$s", false)
            }
        }
    }

    private val handWriteEventCallback by lazy {
        object : HandWriteEventCallback {
            override fun onShowKeyboard() = focus()

            override fun onBackspace() {
                val query = searchView.query.toString()
                // Like the radical sheet's backspace, this removes one trailing character without
                // searching.
                if (query.isNotEmpty()) searchView.setQuery(query.substring(0, query.length - 1), false)
            }

            override fun onSearch(query: String) {
                // Text already typed in the box takes priority over the recognized query.
                isSuggestion = false
                searchView.setQuery(searchView.query.toString().trim().ifEmpty { query }, true)
            }

            override fun onSelectWord(word: String) {
                val txt = searchView.findViewById<EditText>(R.id.search_src_text)
                // Appends through the inner EditText instead of setQuery, so no submit happens.
                txt.setText("${searchView.query}$word")
            }
        }
    }

    private fun checkCameraPermission() {
        // The runtime permission check applies only from API 23. Request code 68 must match the
        // branch in onRequestPermissionsResult. The click is tracked whether the camera opens now
        // or waits for the prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // isStartActivity is a BaseActivity flag, set here before the system permission dialog
            // appears.
            isStartActivity = true
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 68)
        } else {
            startActivity(Intent(this, CaptureActivity::class.java))
        }
        trackEvent("click", "camera", "true")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        when (requestCode) {
            68 -> {
                // An empty grantResults array, as when the request is cancelled, counts as a
                // denial and shows the toast.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(Intent(this, CaptureActivity::class.java))
                } else {
                    Toast.makeText(this, getString(R.string.error_camera_permission_deny), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 is the voice search started in onClick. Only the first recognition result
        // in the list is submitted.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            val result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (!result.isNullOrEmpty()) {
                isSuggestion = false
                searchView?.setQuery(result[0], true)
            }
        }
    }

    /**
     * Rewarded ad events other than close and reward need no handling in this screen.
     */
    override fun onRewardedVideoAdFailedToLoad(i: Int) {

    }

    override fun onRewardedVideoAdLeftApplication() {

    }

    override fun onRewardedVideoAdLoaded() {

    }

    override fun onRewardedVideoAdOpened() {

    }

    override fun onRewardedVideoCompleted() {

    }

    override fun onRewardedVideoStarted() {

    }
    private fun setupSuggestion() {
        // Any change in the list's scroll state hides the soft keyboard.
        suggestionRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                hideSoftKeyboard(this@LookupActivity)
            }
        })
        // Suggestion updates apply only while the activity is resumed. A null or empty list hides
        // the RecyclerView. Otherwise a single SuggestionAdapter is created once and later
        // refilled in place, and it is reattached if the feature list took over the RecyclerView
        // in the meantime.
        viewModel.getMSuggestions().observe(this, Observer { suggestions ->
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                if (suggestions.isNullOrEmpty()) {
                    if (suggestionRv.visibility != View.GONE) { suggestionRv.visibility = View.GONE
                    }
                } else {
                    if (suggestionAdapter == null) {
                        suggestionAdapter = SuggestionAdapter(suggestions, itemSuggestionClick)
                        suggestionRv.adapter = suggestionAdapter
                        suggestionRv.setHasFixedSize(true)
                    } else {
                        suggestionAdapter?.getItems()?.clear()
                        suggestionAdapter?.getItems()?.addAll(suggestions)

                        if (suggestionRv.adapter is SuggestionAdapter) {
                            suggestionAdapter?.notifyDataSetChanged()
                        } else {
                            suggestionRv.adapter = suggestionAdapter
                        }
                    }
                    if (suggestionRv.visibility != View.VISIBLE) { suggestionRv.visibility = View.VISIBLE }
                    // Scrolls back to the top so each new result set starts at its first item.
                    suggestionRv.scrollToPosition(0)
                }
            }
        })

        // Each nonempty recent-word list becomes a HISTORY section with a see-more action.
        viewModel.getMRecentWords().observe(this, Observer { words ->
            if (!words.isNullOrEmpty()) {
                val featureOffer = FeatureOffer()
                featureOffer.title = getString(R.string.history)
                featureOffer.contents = words as MutableList<Any>
                featureOffer.type = FeatureOffer.Type.HISTORY
                featureOffer.actionMessage = getString(R.string.see_more)
                setupSuggestionFunction(featureOffer)
            }
        })
        // Loads recent words for tab 0 once at setup.
        viewModel.searchRecentWords(0)

        if (!preferencesHelper.isInReview) {
            // Each fetch runs only when the LiveData holds no value yet. If the view model kept
            // data, for example across a configuration change, observe delivers the stored value
            // instead.
            if (viewModel.getMOfferNews().value.isNullOrEmpty()) {
                viewModel.searchSuggestionNews()
            }

            viewModel.getMOfferNews().observe(this, Observer { news ->
                if (!news.isNullOrEmpty()) {
                    val featureOffer = FeatureOffer()
                    featureOffer.title = getString(R.string.reading_practice)
                    featureOffer.contents = news as MutableList<Any>
                    featureOffer.type = FeatureOffer.Type.NEWS
                    setupSuggestionFunction(featureOffer)
                }
            })
        }
        if (!preferencesHelper.isPremium) {
            if (viewModel.getMOfferApps().value.isNullOrEmpty()) {
                viewModel.searchSuggestionApps()
            }
            viewModel.getMOfferApps().observe(this, Observer { apps ->
                if (!apps.isNullOrEmpty()) {
                    val featureOffer = FeatureOffer()
                    featureOffer.title = getString(R.string.more_app)
                    featureOffer.contents = apps as MutableList<Any>
                    featureOffer.type = FeatureOffer.Type.MORE_APP
                    setupSuggestionFunction(featureOffer)
                }
            })
        }
    }

    /**
     * Builds the feature list adapter on the first call and appends to it on later calls. It then
     * shows the adapter only while the search box is empty.
     */
    private fun setupSuggestionFunction(featureOffer: FeatureOffer) {
        if (featureOfferAdapter == null) {
            synchronized(this) {
                val list = ArrayList<FeatureOffer>()
                // The first call puts a banner before the section. A login prompt appears when
                // purchases are recorded but the user is not logged in and has no activation code.
                // Otherwise non-premium users get either the configured ad app or the premium
                // upgrade offer, and the coin flip happens only when an ad app package is set.
                if (!preferencesHelper.purchases.isNullOrBlank() && !checkLogin() && !preferencesHelper.isActivateCode) {
                    val feature = FeatureOffer()
                    feature.type = FeatureOffer.Type.BANNER
                    feature.title = getString(R.string.message_login_to_sync_premium)
                    feature.name = "Privivik Premium"
                    feature.actionMessage = getString(R.string.action_login)
                    list.add(feature)
                } else {
                    if (!preferencesHelper.isPremium) {
                        val feature = FeatureOffer()
                        feature.type = FeatureOffer.Type.BANNER
                        if (!preferencesHelper.adsAppPackage.isNullOrBlank()) {
                            if (Random.nextBoolean()) {
                                feature.title = preferencesHelper.adsAppTitle
                                feature.name = preferencesHelper.adsAppName
                                feature.icon = preferencesHelper.adsAppIcon
                                feature._package = preferencesHelper.adsAppPackage
                                feature.actionMessage = getString(R.string.download_now)
                            } else {
                                // The premium price fills the default upgrade description only
                                // when no custom description is stored.
                                feature.title = if (preferencesHelper.descUpgradePremium.isNullOrBlank()) getString(R.string.upgrade_func_desc, preferencesHelper.pricePremium3) else preferencesHelper.descUpgradePremium
                                feature.name = "Privivik Premium"
                                feature.actionMessage = getString(R.string.upgrade_now)
                            }
                        } else {
                            feature.title = if (preferencesHelper.descUpgradePremium.isNullOrBlank()) getString(R.string.upgrade_func_desc, preferencesHelper.pricePremium3) else preferencesHelper.descUpgradePremium
                            feature.name = "Privivik Premium"
                            feature.actionMessage = getString(R.string.upgrade_now)
                        }
                        list.add(feature)
                    }
                }
                list.add(featureOffer)
                featureOfferAdapter = FeatureOfferAdapter(list, preferencesHelper, featureOfferCallback)
            }
        } else if (!featureOffer.contents.isNullOrEmpty()) {
            featureOfferAdapter?.addData(featureOffer)
        }
        // While the box holds text the suggestions own the RecyclerView, so the feature list is
        // filled but not attached or shown.
        if (searchView.query.isNullOrEmpty()) {
            if (suggestionRv.adapter is FeatureOfferAdapter) {
                featureOfferAdapter?.notifyDataSetChanged()
            } else {
                suggestionRv.adapter = featureOfferAdapter
            }
            if (suggestionRv.visibility != View.VISIBLE) { suggestionRv.visibility = View.VISIBLE }
        }
    }

    internal fun checkLogin(): Boolean {
        // Counts as logged in only with a user id other than -1 and a non-blank token.
        return preferencesHelper.userId != -1 && !preferencesHelper.minderToken.isNullOrBlank()
    }

    internal fun showDialogTrial() {
        // The first callback plays a rewarded video and the second opens the upgrade sheet. The
        // last callback argument is null.
        AlertHelper.showCustomDialog(this, getString(R.string.notification_), getString(R.string.premium_only), getString(R.string.xem_qc_de_dung_thu), getString(R.string.title_upgrade), getString(R.string.no), VoidCallback {
            showRewardedVideo()
        }, VoidCallback {
            val upgradeBSDFragment = UpgradeBSDFragment()
            upgradeBSDFragment.show(supportFragmentManager, upgradeBSDFragment.tag)
        }, null)
    }

    internal fun actionVisitApp(pkg: String) {
        // Tries the store app's market scheme first. If no activity handles that scheme, it falls
        // back to the web store page.
        val uri = Uri.parse("market://details?id=$pkg")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$pkg")))
        }
    }

    private fun initView() {
        searchView?.setOnQueryTextFocusChangeListener(this)
        searchView?.setOnQueryTextListener(this)
        //Set icon search view
        val searchText = searchView.findViewById<EditText>(R.id.search_src_text)
        searchText.isClickable = true

        searchText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this@LookupActivity, R.drawable.ic_search_hint), null, null, null)
        searchText.compoundDrawablePadding = 24
        searchText.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Action 1 is MotionEvent.ACTION_UP, so lifting a finger on the box fetches
                // suggestions for its current text unless suggestions are already showing.
                // Returning false leaves focus and cursor handling to the EditText.
                if (1 == event.action) {
                    if (suggestionRv.adapter !is SuggestionAdapter) { viewModel.getSuggestions(searchView.query.toString(), viewPager.currentItem)
                    }
                }
                return false
            }
        })

        // The tabs follow the pager, the page listener keeps the tab indicator in step, and this
        // activity receives tab selections so it can rerun the query.
        tabLayout.setupWithViewPager(viewPager)
        adapter = SearchVPAdapter(this, supportFragmentManager)
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(this)

        btnCamera.setOnClickListener(this)
        btn_micro.setOnClickListener(this)
        btn_component.setOnClickListener(this)
        btn_handwrite.setOnClickListener(this)
        btnBack.setOnClickListener(this)
        setupSuggestion()
    }

    private fun initRewardedVideo() {
        // The listener is registered before the first load so close and reward events reach this
        // activity.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        mRewardedVideoAd?.setRewardedVideoAdListener(this)
        loadRewardedVideoAd()
    }

    private fun showRewardedVideo() {
        // isStartActivity is set before the ad opens, as in the camera permission request.
        isStartActivity = true
        // If no ad is ready, the instance is created when missing, which also starts a load. A
        // toast then says to try later, or that there is no connection.
        if (mRewardedVideoAd != null && mRewardedVideoAd?.isLoaded!!) {
            mRewardedVideoAd?.show()
        } else {
            if (mRewardedVideoAd == null) {
                initRewardedVideo()
            }
            if (isNetWork(this)) {
                Toast.makeText(this, getString(R.string.try_unity_later), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, getString(R.string.error_no_internet_connect_continue), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onRewardedVideoAdClosed() {
        // Loads the next ad as soon as one closes, so another can be shown later.
        loadRewardedVideoAd()
    }

    override fun onRewarded(rewardItem: RewardItem) {
        // A completed ad opens flashcards for history practice. The practice type ordinal and
        // title go in a bundle stored under the HISTORY extra.
        val intent = Intent(this, FlashCardActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("TYPE", PRACTICE_TYPE.HISTORY.ordinal)
        bundle.putString("TITLE", getString(R.string.history))
        intent.putExtra("HISTORY", bundle)
        startActivity(intent)
    }

    private fun loadRewardedVideoAd() {
        // Requires mRewardedVideoAd to be set. Each caller runs after initRewardedVideo has
        // assigned it, or from a listener registered there.
        mRewardedVideoAd!!.loadAd(preferencesHelper.idUnity, AdRequest.Builder().build())
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {

    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {

    }

    override fun onClick(v: View?) {
        // The ids match the five buttons wired in initView.
        when (v!!.id) {
            R.id.btn_micro -> {
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    // Uses the web-search language model with the stored voice language as both
                    // preference and language. Request code 1 matches the check in
                    // onActivityResult.
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH)
                }
                val currentLang = preferencesHelper.voiceSearchCode
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, currentLang)
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, currentLang)
                try {
                    startActivityForResult(intent, 1)
                } catch (e: ActivityNotFoundException) {
                    // Devices with no activity for speech recognition get a not-supported toast.
                    e.printStackTrace()
                    Toast.makeText(this@LookupActivity, R.string.not_support_features, Toast.LENGTH_SHORT).show()
                }
                trackEvent("click", "voice_search", "true")
            }
            R.id.btn_handwrite -> {
                showBottomSheetHandwritten()
            }
            R.id.btnCamera -> {
                checkCameraPermission()
            }
            R.id.btn_component -> {
                showBottomSheetDialogComponent()
            }
            R.id.btnBack -> {
                // Calls the superclass back handling directly, which skips the query stack and tab
                // steps of this class's onBackPressed.
                super.onBackPressed()
            }
        }
    }

    internal fun showBottomSheetHistory() {
        // Each sheet opener clears focus first and shows its sheet 250 ms later. An
        // IllegalStateException, such as one from showing a fragment after state was saved, is
        // caught and logged.
        searchView.clearFocus()
        val handler = Handler()
        handler.postDelayed({
            try {
                val historyBSDFragment = HistoryBSDFragment()
                historyBSDFragment.historyCallback = historyCallback
                historyBSDFragment.show(supportFragmentManager, historyBSDFragment.tag)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }, 250)
    }

    private fun showBottomSheetDialogComponent() {
        searchView.clearFocus()
        val handler = Handler()
        handler.postDelayed({
            try {
                val bottomSheetDialogFragment = RadicalBSDF()
                bottomSheetDialogFragment.setEventCallback(componentEventCallback)
                bottomSheetDialogFragment.show(supportFragmentManager, bottomSheetDialogFragment.tag)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }, 250)
        trackEvent("click", "search_theo_bo", "true")
    }

    private fun hideSuggestion(): Boolean {
        // Suggestions are always cleared in the view model. The return value is true only when a
        // visible list was hidden.
        viewModel.clearSuggestion()
        if (suggestionRv != null && suggestionRv.visibility == View.VISIBLE) {
            searchView.clearFocus()
            suggestionRv.visibility = View.GONE
            return true
        }
        return false
    }

    override fun onBackPressed() {
        // The top of the stack is the query on screen. Back pops it, and if another entry remains,
        // resubmits that entry with isPush off. For example, with stack [neko, inu] and inu on
        // top, back pops inu and searches neko. The next back pops neko, leaves the stack empty
        // and falls through to tab handling.
        if (viewModel.getStackQuery().isNotEmpty()) {
            viewModel.getStackQuery().pop()
            if (viewModel.getStackQuery().isNotEmpty()) {
                isPush = false
                isSuggestion = false
                searchView?.setQuery(viewModel.getStackQuery().peek(), true)
                return
            }
        }
        // With no query history left, a tab other than 0 returns to tab 0 first. Only tab 0 leaves
        // the screen, using the reverse animation.
        if (viewPager.currentItem != 0) {
            viewPager.currentItem = 0
        } else {
            super.onBackPressed()
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // The current text is rerun on the newly selected tab.
        val mQuery = searchView.query.toString()
        if (tab != null) {
            onQuery(mQuery, tab.position)
            when (tab.position) {
                0 -> searchView.queryHint = getString(R.string.search_hint_word)
                1 -> searchView.queryHint = getString(R.string.search_hint_kanji)
                2 -> searchView.queryHint = getString(R.string.search_hint_sentence)
                3 -> searchView.queryHint = getString(R.string.search_hint_grammar)
            }
            // With a blank box, tabs other than grammar show recent words, while the grammar tab
            // hides the feature list. For blank text, onQuery has already loaded the grammar list.
            if (mQuery.trim().isBlank()) {
                if (tab.position != 3) {
                    viewModel.searchRecentWords(tab.position)
                } else if (suggestionRv.visibility == View.VISIBLE && suggestionRv.adapter is FeatureOfferAdapter) {
                    suggestionRv.visibility = View.GONE
                }
            }
        }
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // The search is dispatched before the greeting check and the feedback prompt. Returning
        // false leaves the SearchView to run its default submit action.
        onQuery(query, viewPager.currentItem)
        if (query != null) {
            val q = query.toLowerCase().trim()
            // Any of these three greetings, after lowercasing and trimming, plays a firework GIF.
            if (q == "chúc mừng năm mới" || q == "幸せな新年"|| q == "happy new year") {
                showGifHappyNewYear()
            }
        }
        RatePrivivik.showDialogFeedbackIfNeeded(this)
        return false
    }

    private fun showGifHappyNewYear() {
        val builder = Glide.with(this)
                .asGif()
                .load(R.drawable.firework)
                .listener(object : RequestListener<GifDrawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<GifDrawable>?, isFirstResource: Boolean): Boolean {
                        // Returning false from both callbacks lets Glide continue its default
                        // handling, which puts the GIF into gifImageView on success.
                        return false
                    }

                    override fun onResourceReady(resource: GifDrawable?, model: Any?, target: Target<GifDrawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        // Play the firework animation once
                        resource?.setLoopCount(1)
                        return false
                    }
                })
        builder.into(gifImageView)
    }

    private fun onQuery(q: String?, position: Int) {
        // A query that came from a picked suggestion is only trimmed, so it still equals
        // suggestion.word in the tab 0 check below. A typed query also has runs of whitespace
        // collapsed, so "a   b " becomes "a b".
        val queryText = if (suggestion == null) {
            if (!q.isNullOrBlank()) {
                q.replace("\\s+".toRegex(), " ").trim()
            } else null
        } else {
            if (!q.isNullOrBlank()) {
                q.trim()
            } else null
        }
        // Blank input searches nothing except on the grammar tab, which lists grammar for the
        // stored filters with an empty query. The suggestion field stays as it is on this path.
        if (queryText.isNullOrEmpty()) {
            when (position) {
                3 -> viewModel.searchGrammars("", preferencesHelper.filterLevel, preferencesHelper.filterCategory, preferencesHelper.all)
            }
            return
        }
        // The index counts nonempty queries from 0. The interval ad is tried at index 0, 3 and 6,
        // so before the 1st, 4th and 7th queries.
        if (viewModel.getIndex() % 3 == 0) {
            adInterval?.showIntervalAds()
        }
        viewModel.setIndex(viewModel.getIndex() + 1)
        viewModel.setMQuery(queryText)
        // A query equal to the current top is not pushed again. For example, submitting "neko"
        // twice leaves a single "neko" on top.
        if (viewModel.getStackQuery().isEmpty() || viewModel.getStackQuery().peek() != queryText) {
            if (isPush) {
                viewModel.getStackQuery().push(queryText)
            }
        }
        // Set back to true here so only the replay that cleared the flag skips the push.
        isPush = true

        // Results take the place of the suggestion list.
        hideSuggestion()
        when (position) {
            0 -> {
                // A picked suggestion of type VIJA or JAVI whose word still equals the submitted
                // text searches with that type and false. Anything else runs a plain word search.
                if (suggestion != null && suggestion?.word == queryText && (suggestion?.type === Suggestion.TYPE.VIJA || suggestion?.type === Suggestion.TYPE.JAVI)) {
                    viewModel.searchWords(queryText, false, suggestion?.type)
                } else {
                    viewModel.searchWords(queryText, null, null)
                }
            }
            1 -> {
                viewModel.searchKanjis(queryText)
            }
            2 -> viewModel.searchSentences(queryText)
            3 -> viewModel.searchGrammars(queryText, preferencesHelper.filterLevel, preferencesHelper.filterCategory, preferencesHelper.all)
            // Positions above 5 run no search but still advance the index, set the query and
            // update the stack.
            4 -> viewModel.searchJaJas(queryText)
            5 -> viewModel.searchVideos(queryText)
        }
        // Cleared after one use so a later typed query is not treated as a suggestion.
        suggestion = null
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        if (isSuggestion) {
            viewModel.getSuggestions(newText, viewPager.currentItem)
        } else {
            isSuggestion = true
        }
        // Returning true marks the change as handled by this listener.
        return true
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Losing focus shows the back button, and gaining focus hides it.
        if (!hasFocus) {
            btnBack.visibility = View.VISIBLE
            // With an empty box on a tab other than grammar, recent words reload and the
            // suggestion list is left as it is.
            if (searchView.query.isNullOrEmpty()) {
                if (viewPager.currentItem != 3) {
                    viewModel.searchRecentWords(viewPager.currentItem)
                    return
                }
            }
            hideSuggestion()
            // On the grammar tab, leaving the box reruns the grammar search with the trimmed text
            // unless a grammar load is already running.
            if (viewPager.currentItem == 3 && !viewModel.isLoadingGrammar) {
                val mQuery = searchView.query.toString()
                viewModel.searchGrammars(mQuery.trim(), preferencesHelper.filterLevel, preferencesHelper.filterCategory, preferencesHelper.all)
            }
        } else {
            btnBack.visibility = View.GONE
        }
    }

    override fun onSearch(query: String, page: Int) {
        if (query.trim().isNotEmpty()) {
            // An out-of-range page keeps the current tab but still submits. A blank query does
            // nothing at all.
            if (page in 0..5) {
                viewPager.currentItem = page
            }
            isSuggestion = false
            searchView?.setQuery(query, true)
        }
    }

    private fun showBottomSheetHandwritten() {
        searchView.clearFocus()
        val handler = Handler()
        handler.postDelayed({
            // Network state is checked when the sheet is shown, after the delay, to pick the
            // online or offline handwriting sheet. Both sheets get the same callback.
            if (isNetWork(this)) {
                try {
                    val handWriteBSDFragment = HandwrittenBSDF()
                    handWriteBSDFragment.setEventListener(handWriteEventCallback)
                    handWriteBSDFragment.show(supportFragmentManager, handWriteBSDFragment.tag)
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            } else {
                try {
                    val handWriteBSDFragment = HandwrittenOfflineBSDF()
                    handWriteBSDFragment.setEventListener(handWriteEventCallback)
                    handWriteBSDFragment.show(supportFragmentManager, handWriteBSDFragment.tag)
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }
        }, 250)
        trackEvent("click", "handwrite", "true")
    }

    override fun onResume() {
        super.onResume()
        // The rewarded ad follows the activity lifecycle through resume, pause and destroy.
        mRewardedVideoAd?.resume(this)
    }

    override fun onPause() {
        // Clearing focus runs onFocusChange, which may reload recent words or rerun the grammar
        // search.
        searchView.clearFocus()
        super.onPause()
        mRewardedVideoAd?.pause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        adInterval = null
        mRewardedVideoAd?.destroy(this)
    }

    internal fun focus() {
        // Takes focus as if from a touch, then opens the soft keyboard on the view that now has
        // focus.
        searchView?.requestFocusFromTouch()
        showSoftKeyboard(this, searchView?.findFocus())
    }
}
