/*
 * Runs a quick search screen: a search view sits over a tabbed pager whose positions 0 to 5 are
 * searched through the matching SearchViewModel calls (words, kanji, sentences, grammar,
 * searchJaJas, searchVideos). Queries arrive from an opening link, an intent extra, the clipboard,
 * typing, suggestions, voice, handwriting, radical and history sheets; most are fed to
 * searchView.setQuery(text, true), which reaches onQueryTextSubmit and then onQuery, where the
 * search for the current tab is dispatched. The shared flags isSuggestion and isPush and the view
 * model's query stack link these paths: a false isSuggestion stops one suggestion fetch after text
 * is set in code, and the stack lets the back key replay earlier queries. The screen also shows a
 * banner, interval ads and a rewarded video whose reward is added to a stored counter. Tapping the
 * top area or leaving with back starts the chat head service.
 */
package com.privivik.japanese.activity.chathead

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipDescription.MIMETYPE_TEXT_PLAIN
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.speech.RecognizerIntent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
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
import com.privivik.japanese.adapter.SearchVPAdapter
import com.privivik.japanese.adapter.SuggestionAdapter
import com.privivik.japanese.camera.CaptureActivity
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.fragment.search.HandwrittenBSDF
import com.privivik.japanese.fragment.search.HandwrittenOfflineBSDF
import com.privivik.japanese.fragment.search.HistoryBSDFragment
import com.privivik.japanese.fragment.search.RadicalBSDF
import com.privivik.japanese.fragment.search.SearchViewModel
import com.privivik.japanese.fragment.search.SettingBSDF
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.google.ads.AdInterval
import com.privivik.japanese.listener.AdsEventCallback
import com.privivik.japanese.listener.ComponentEventCallback
import com.privivik.japanese.listener.HandWriteEventCallback
import com.privivik.japanese.listener.HistoryCallback
import com.privivik.japanese.listener.SearchCallback
import com.privivik.japanese.listener.SuggestionCallback
import com.privivik.japanese.model.data.Suggestion
import com.privivik.japanese.utils.SpeakTextHelper
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import com.privivik.japanese.utils.hideSoftKeyboard
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.showSoftKeyboard
import de.greenrobot.event.EventBus
import kotlinx.android.synthetic.main.activity_quick_search.*
import java.lang.ref.WeakReference

class QuickSearchActivity : BaseActivity(),
    View.OnClickListener,
    TabLayout.OnTabSelectedListener,
    View.OnFocusChangeListener,
    SearchView.OnQueryTextListener,
    SearchCallback,
    RewardedVideoAdListener, AdsEventCallback {
    private var adapter: SearchVPAdapter? = null
    private val viewModel: SearchViewModel by viewModels()
    /**
     * One-shot flag: while false, the next onQueryTextChange fetches no suggestions and sets it
     * back to true. Callers clear it just before setting text in code, so a chosen or replayed
     * query does not reopen the suggestion list.
     */
    private var isSuggestion = true
    /**
     * Stays true until onResume has submitted a query prepared in onCreate; after that, onResume
     * only refocuses an empty search box.
     */
    private var isFirst = true
    private var suggestionAdapter: SuggestionAdapter? = null
    /**
     * The suggestion picked last. onQuery only trims a query while this is set, uses its type when
     * its word equals the query, and clears it after each search it dispatches.
     */
    private var suggestion: Suggestion? = null
    /**
     * When false, onQuery skips pushing the query onto the stack once; onQuery then always resets
     * it to true.
     */
    private var isPush = true
    private var mRewardedVideoAd: RewardedVideoAd? = null
    private var adInterval: AdInterval? = null
    /**
     * Stores the picked suggestion before submitting, so that onQuery, reached through the submit,
     * can see its word and type.
     */
    private val itemSuggestionClick = object : SuggestionCallback {
        override fun execute(suggestion: Suggestion) {
            this@QuickSearchActivity.suggestion = suggestion
            isSuggestion = false
            searchView.setQuery(suggestion.word, true)
        }
    }
    /**
     * Handwriting results always search on the first tab; backspace and keyboard requests from the
     * sheet act on this screen's search view.
     */
    private val handWriteEventCallback by lazy {
        object : HandWriteEventCallback {
            override fun onSearch(query: String) = execute(query)
            override fun onSelectWord(word: String) = execute(word)
            override fun onShowKeyboard() = focus()
            override fun onBackspace() = backspace()
            /**
             * The tab is switched before submitting because onQuery searches with
             * viewPager.currentItem.
             */
            fun execute(text: String) {
                if (viewPager.currentItem != 0) viewPager.currentItem =
                    0
                searchView.setQuery(text, true)
            }
        }
    }
    /**
     * The history entry's type is ignored; the query is always searched on the first tab, with
     * focus and no suggestion popup.
     */
    private val historyCallback by lazy {
        object : HistoryCallback {
            override fun onSearch(query: String, type: String) = execute(query)
            fun execute(text: String) {
                if (viewPager.currentItem != 0) viewPager.currentItem =
                    0
                focus()
                isSuggestion = false
                searchView.setQuery(text, true)
            }
        }
    }
    private val componentEventCallback by lazy {
        object : ComponentEventCallback {
            override fun onSelect(s: String) = execute(s)
            /**
             * Resubmits whatever the search view already holds, so the radical sheet can trigger a
             * search of text it built up with onSelect and onBackspace.
             */
            override fun onSearch() = execute(searchView.query.toString())
            override fun onShowKeyboard() = focus()
            override fun onBackspace() = backspace()
            fun execute(text: String) {
                // Radical picks always search on the kanji tab.
                if (viewPager.currentItem != 1) viewPager.currentItem =
                    1
                searchView.setQuery(text, true)
            }
        }
    }

    /**
     * Picks the starting query in priority order: a VIEW link with a non-blank "query" parameter,
     * otherwise a "WORD" extra, otherwise new clipboard text if that setting is on. It only stores
     * the query in viewModel.mQuery; onResume submits it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must run before setContentView, or the platform throws once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_quick_search)
        val action = intent?.action
        val data: Uri? = intent?.data
        initView()
        if (data != null && action == Intent.ACTION_VIEW) {
            // For example, a link with query=" neko " and type=kanji stores "neko" and opens tab
            // 1; a missing or unknown type opens tab 0, and a blank query leaves both the query
            // and the tab untouched.
            val query = data.getQueryParameter("query")
            if (!query.isNullOrBlank()) {
                viewModel.mQuery = query.trim()
                when (data.getQueryParameter("type")) {
                    "kanji" -> viewPager.currentItem = 1
                    "sentence" -> viewPager.currentItem = 2
                    "grammar" -> viewPager.currentItem = 3
                    else -> viewPager.currentItem = 0
                }
            }
        } else {
            val wordSearch = intent.getStringExtra("WORD")
            if (wordSearch != null) {
                // POSITION values 1 to 3 open that tab; anything else, including 4 and 5, opens
                // tab 0.
                val position = intent.getIntExtra("POSITION", 0)
                when (position) {
                    1 -> viewPager.currentItem = 1
                    2 -> viewPager.currentItem = 2
                    3 -> viewPager.currentItem = 3
                    else -> viewPager.currentItem = 0
                }
                viewModel.mQuery = wordSearch.trim()
            } else {
                // Prefill the search with new clipboard text
                if (preferencesHelper.isFillCopyToSearch) {
                    try {
                        val clipboard =
                            getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // Only a plain-text clip with at least one item is read. Its trimmed text
                        // is used only when it differs from the stored lastCopy, which is then
                        // updated so the same copied text is not prefilled twice.
                        if (clipboard.hasPrimaryClip()) {
                            val p = clipboard.primaryClipDescription!!
                            if (p.hasMimeType(MIMETYPE_TEXT_PLAIN)) {
                                if (clipboard.primaryClip!!.itemCount > 0) {
                                    val copy = clipboard.primaryClip?.getItemAt(0)
                                        ?.text?.toString()?.trim()
                                    if (!copy.isNullOrBlank() && copy != preferencesHelper.lastCopy!!.trim()) {
                                        viewModel.mQuery = copy
                                        preferencesHelper.lastCopy = copy
                                    }
                                }
                            }
                        }
                    } catch (e: SecurityException) {
                        // If reading the clipboard throws a SecurityException, it is logged and
                        // the screen starts with no query.
                        e.printStackTrace()
                    }

                }
            }
        }
        // The weak reference keeps AdInterval from holding this activity alive; the banner is
        // loaded into adView right away.
        adInterval = AdInterval(WeakReference(this), preferencesHelper, false)
        AdBanner(this, preferencesHelper).banner(adView, null)
        trackScreen("Quick Search", "QuickSearchActivity")
    }

    /**
     * Premium users never get a rewarded ad instance. Registering this activity as the listener is
     * what lets onRewardedVideoAdClosed queue the next load.
     */
    private fun initRewardedVideo() {
        if (!preferencesHelper.isPremium) {
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
            mRewardedVideoAd!!.rewardedVideoAdListener = this
            loadRewardedVideoAd()
        }
    }

    /**
     * Observed for the activity's lifetime. The first non-empty list creates the adapter; later
     * lists replace its items in place. A null or empty list hides the view, and scrolling to 0
     * makes each new list start from its first entry.
     */
    private fun setupSuggestion() {
        viewModel.mSuggestions.observe(this as LifecycleOwner,
            Observer<List<Suggestion>?> { suggestions ->
                if (!suggestions.isNullOrEmpty()) {
                    if (suggestionAdapter == null) {
                        suggestionAdapter = SuggestionAdapter(suggestions, itemSuggestionClick)
                        suggestionRv.adapter = suggestionAdapter
                        suggestionRv.setHasFixedSize(true)
                    } else {
                        suggestionAdapter?.apply {
                            items.clear()
                            items.addAll(suggestions)
                            notifyDataSetChanged()
                        }
                    }
                    if (suggestionRv.visibility != View.VISIBLE)
                        suggestionRv.visibility = View.VISIBLE
                    suggestionRv.scrollToPosition(0)
                } else if (suggestionRv.visibility != View.GONE) {
                    suggestionRv.visibility = View.GONE
                }
            })
    }

    private fun initView() {
        searchView.setOnQueryTextFocusChangeListener(this@QuickSearchActivity)
        searchView.setOnQueryTextListener(this@QuickSearchActivity)
        val textView = searchView.findViewById<EditText>(R.id.search_src_text)
        textView.isClickable = true
        textView.setTextColor(ContextCompat.getColor(this@QuickSearchActivity, R.color.primaryText))
        // When the finger lifts off the text field while suggestions are hidden, suggestions for
        // the current text and tab are fetched again. Returning false lets the field still handle
        // the touch itself (cursor and focus).
        textView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, but: MotionEvent?): Boolean {
                if (MotionEvent.ACTION_UP == but!!.action &&
                    suggestionRv.visibility != View.VISIBLE
                ) viewModel.getSuggestions(
                    searchView.query.toString(),
                    viewPager.currentItem
                )
                return false
            }
        })
        // Any scroll of the suggestion list hides the keyboard so more suggestions can be seen.
        suggestionRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                hideSoftKeyboard(this@QuickSearchActivity)
            }
        })
        // setupWithViewPager builds the tabs from the pager adapter's titles, and the extra page
        // listener keeps the tab indicator in step while swiping.
        tabLayout.setupWithViewPager(viewPager)
        adapter = SearchVPAdapter(this@QuickSearchActivity, supportFragmentManager)
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        // With this listener, every tab change re-runs the current text on the new tab through
        // onTabSelected.
        tabLayout.addOnTabSelectedListener(this@QuickSearchActivity)
        viewPager.currentItem = 0
        relative_layout_top.setOnClickListener(this@QuickSearchActivity)
        btn_write.setOnClickListener(this@QuickSearchActivity)
        btn_micro.setOnClickListener(this@QuickSearchActivity)
        btn_history.setOnClickListener(this@QuickSearchActivity)
        btn_component.setOnClickListener(this@QuickSearchActivity)
        btn_camera.setOnClickListener(this@QuickSearchActivity)
        btnChathead.setOnClickListener(this@QuickSearchActivity)
        btnLaunch.setOnClickListener(this@QuickSearchActivity)
        btnSettings.setOnClickListener(this@QuickSearchActivity)
        // Must run after the views are bound, because the observer writes to suggestionRv.
        setupSuggestion()
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {}

    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    /**
     * Searches the current text on the newly selected tab, then sets that tab's hint; tabs 4 and 5
     * keep whichever hint was shown before.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        val query: String = searchView.query.toString()
        tab?.apply {
            onQuery(query, position)
            when (position) {
                0 -> searchView.queryHint = getString(R.string.search_hint_word)
                1 -> searchView.queryHint = getString(R.string.search_hint_kanji)
                2 -> searchView.queryHint = getString(R.string.search_hint_sentence)
                3 -> searchView.queryHint = getString(R.string.search_hint_grammar)
            }
        }
    }

    /**
     * Returning true tells SearchView the submit was handled, so it does not start its own search
     * intent.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        onQuery(query, viewPager.currentItem)
        val str = query?.toLowerCase()?.trim()
        // The text is lower-cased and trimmed, so any of the three fixed phrases, one being "happy
        // new year", in any case and with outer spaces, plays the firework.
        if (str == "chúc mừng năm mới" || str == "幸せな新年" || str == "happy new year") showGifHappyNewYear()
        return true
    }

    /**
     * Plays the firework GIF in gifImageView. Setting the loop count to 1 makes it play once, and
     * returning false from both callbacks leaves display and error handling to Glide.
     */
    private fun showGifHappyNewYear() {
        Glide.with(this)
            .asGif()
            .load(R.drawable.firework)
            .listener(object : RequestListener<GifDrawable> {
                override fun onResourceReady(
                    resource: GifDrawable,
                    model: Any,
                    target: Target<GifDrawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    resource.setLoopCount(1)
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<GifDrawable>?,
                    isFirstResource: Boolean
                ): Boolean = false
            }).into(gifImageView)
    }

    private fun onQuery(q: String?, position: Int) {
        // Without a picked suggestion, runs of whitespace collapse to one space; for example, "
        // neko   cat " becomes "neko cat". A suggestion's text is only trimmed, so it still equals
        // suggestion.word below.
        val query: String? = if (suggestion == null) q?.replace("\\s+".toRegex(), " ")?.trim() else q?.trim()
        // An empty query searches nothing and does not count toward ads, except on the grammar
        // tab, where the list reloads with no text and the stored level, category and all filters.
        if (query.isNullOrEmpty()) {
            if (position == 3) viewModel.searchGrammars("", preferencesHelper.filterLevel, preferencesHelper.filterCategory, preferencesHelper.all)
            return
        }
        // index counts dispatched searches. For example, a move from 2 to 3 gives 3 rem 3 == 0, so
        // showIntervalAds runs on the 3rd, 6th, 9th search and so on.
        viewModel.index = viewModel.index + 1
        // Interval ad on every third search
        if (viewModel.index.rem(3) == 0) adInterval?.showIntervalAds()
        viewModel.mQuery = query
        // The stack gets a query only when it differs from the top. A false isPush skips the
        // replayed entry's push, and is then reset to true for later queries.
        if (viewModel.stackQuery.isEmpty() || viewModel.stackQuery.peek() != query) {
            if (isPush) viewModel.stackQuery.push(query)
        }
        isPush = true
        // Hides the suggestion list and clears focus before the results load.
        hideSuggestion()
        when (position) {
            0 -> {
                // On the word tab, only a picked suggestion whose word matches and whose type is
                // VIJA or JAVI passes false and its type to searchWords; every other word search
                // passes nulls.
                if (suggestion != null && suggestion?.word == query) {
                    if (suggestion?.type == Suggestion.TYPE.VIJA ||
                        suggestion?.type == Suggestion.TYPE.JAVI
                    ) {
                        viewModel.searchWords(query, false, suggestion?.type)
                    } else {
                        viewModel.searchWords(query, null, null)
                    }
                } else viewModel.searchWords(query, null, null)
            }
            1 -> viewModel.searchKanjis(query)
            2 -> viewModel.searchSentences(query)
            3 -> viewModel.searchGrammars(query, preferencesHelper.filterLevel, preferencesHelper.filterCategory, preferencesHelper.all)
            4 -> viewModel.searchJaJas(query)
            5 -> viewModel.searchVideos(query)
        }
        // Cleared so a later typed query is not treated as the same suggestion.
        suggestion = null
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Each text change fetches suggestions for the current tab, unless a caller has just set
        // the text in code.
        if (isSuggestion) viewModel.getSuggestions(newText, viewPager.currentItem)
        else isSuggestion = true
        return true
    }

    /**
     * On focus loss the suggestions are hidden. On the grammar tab, the grammar search then
     * re-runs with the trimmed text and the current filter settings, unless a grammar load is
     * already running.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (!hasFocus) {
            hideSuggestion()
            if (viewPager.currentItem == 3 && !viewModel.isLoadingGrammar) {
                val str = searchView.query.toString().trim()
                viewModel.searchGrammars(str, preferencesHelper.filterLevel, preferencesHelper.filterCategory, preferencesHelper.all)
            }
        }
    }

    override fun onClick(view: View?) {
        // A null view returns at once; ids not listed below do nothing.
        when (view?.id ?: return) {
            // The launch action waits for the click animation to end. It then requires the overlay
            // permission before starting another app through its package launch intent.
            R.id.btnLaunch -> {
                val animation = AnimationUtils.loadAnimation(this, R.anim.chathead_img_click)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {}

                    override fun onAnimationEnd(animation: Animation?) {
                        checkForPermission {
                            startActivity(packageManager.getLaunchIntentForPackage("com.privivik.dictionary"))
                        }

                    }

                    override fun onAnimationStart(animation: Animation?) {}
                })
                view.startAnimation(animation)
            }
            // After the animation, the chat head service starts and finishAffinity closes every
            // activity in this task.
            R.id.btnChathead -> {
                val animation = AnimationUtils.loadAnimation(this, R.anim.chathead_img_click)
                animation.apply {
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {}
                        override fun onAnimationStart(animation: Animation?) {}
                        override fun onAnimationEnd(animation: Animation?) {
                            startChatHeadService()
                            ActivityCompat.finishAffinity(this@QuickSearchActivity)
                        }
                    })
                }
                view.startAnimation(animation)
            }
            R.id.btnSettings -> {
                val animation = AnimationUtils.loadAnimation(this, R.anim.chathead_img_click)
                animation.apply {
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {}
                        override fun onAnimationStart(animation: Animation?) {}
                        override fun onAnimationEnd(animation: Animation?) {
                            showBottomSheetSetting()
                        }
                    })
                }
                view.startAnimation(animation)
            }
            // The recognizer is asked for web-search style results in the saved voice language.
            // Request code 1 is matched in onActivityResult.
            R.id.btn_micro -> {
                val speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                speechIntent.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH
                )
                val language = preferencesHelper.voiceSearchCode
                speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language)
                speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
                try {
                    startActivityForResult(speechIntent, 1)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    // When no app can handle speech recognition, a short toast appears instead.
                    Toast.makeText(this, R.string.not_support_features, Toast.LENGTH_SHORT).show()
                }
            }
            R.id.btn_history -> {
                showBottomSheetHistory()
            }
            R.id.btn_write -> {
                showBottomSheetHandwritten()
            }
            R.id.btn_camera -> {
                // Without camera permission the system prompt is shown on API 23 and later
                // (request code 68, handled in onRequestPermissionsResult). isStartActivity is set
                // so that the next onResume shows no interval ad.
                if (ContextCompat.checkSelfPermission(
                        this@QuickSearchActivity,
                        Manifest.permission.CAMERA
                    )
                    != PERMISSION_GRANTED
                ) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        isStartActivity = true
                        requestPermissions(arrayOf(Manifest.permission.CAMERA), 68)
                    }
                } else startActivity(Intent(this@QuickSearchActivity, CaptureActivity::class.java))
            }
            R.id.btn_component -> {
                showBottomSheetDialogComponent()
            }
            R.id.relative_layout_top -> {
                startChatHeadService()
                ActivityCompat.finishAffinity(this@QuickSearchActivity)
            }
        }
    }

    /**
     * Clears focus first, so the keyboard and suggestions are gone, and shows the sheet 250 ms
     * later. The online sheet is used only when isNetWork reports a connection. Showing a dialog
     * after the state is saved throws IllegalStateException, which is logged and ignored.
     */
    private fun showBottomSheetHandwritten() {
        searchView.clearFocus()
        Handler().postDelayed({
            try {
                if (isNetWork(this@QuickSearchActivity)) {
                    val bottomSheetDialogFragment =
                        HandwrittenBSDF()
                    bottomSheetDialogFragment.setEventListener(handWriteEventCallback)
                    bottomSheetDialogFragment.show(
                        supportFragmentManager,
                        bottomSheetDialogFragment.tag
                    )
                } else {
                    val bottomSheetDialogFragment = HandwrittenOfflineBSDF()
                    bottomSheetDialogFragment.setEventListener(handWriteEventCallback)
                    bottomSheetDialogFragment.show(
                        supportFragmentManager,
                        bottomSheetDialogFragment.tag
                    )
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }, 250)
    }

    /**
     * Same delayed show as the handwriting sheet; picks come back through historyCallback.
     */
    private fun showBottomSheetHistory() {
        searchView.clearFocus()
        Handler().postDelayed({
            try {
                val bottomSheetDialogFragment = HistoryBSDFragment()
                bottomSheetDialogFragment.historyCallback = historyCallback
                bottomSheetDialogFragment.show(
                    supportFragmentManager,
                    bottomSheetDialogFragment.tag
                )
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }, 250)
    }

    /**
     * Shows the radical sheet after the same 250 ms delay; its picks go through
     * componentEventCallback to the kanji tab.
     */
    private fun showBottomSheetDialogComponent() {
        searchView.clearFocus()
        Handler().postDelayed({
            try {
                val bottomSheetDialogFragment = RadicalBSDF()
                bottomSheetDialogFragment.setEventCallback(componentEventCallback)
                bottomSheetDialogFragment.show(
                    supportFragmentManager,
                    bottomSheetDialogFragment.tag
                )
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }, 250)
        // The event is logged at once, even if the delayed sheet later fails to show.
        trackEvent("click", "search_theo_bo", "true")
    }

    /**
     * Only results for request code 1 (voice search) are used. The first match is submitted with
     * suggestions suppressed; an empty or missing list does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == RESULT_OK && null != data) {
            val matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (!matches.isNullOrEmpty()) {
                isSuggestion = false
                searchView?.setQuery(matches[0], true)
            }
        }
    }

    /**
     * Blank queries are ignored. A page in 0 to 5 selects that tab before submitting; any other
     * page keeps the current tab.
     */
    override fun onSearch(query: String, page: Int) {
        if (query.trim().isEmpty()) return
        if (page in 0..5) {
            viewPager.currentItem = page
        }
        isSuggestion = false
        searchView.setQuery(query, true)
    }

    /**
     * On the first resume with a prepared query, the query is submitted after 250 ms, once,
     * because isFirst is then cleared. Otherwise, an empty search box gets focus and the keyboard.
     */
    override fun onResume() {
        super.onResume()
        mRewardedVideoAd?.resume(this)
        if (isFirst) {
            if (viewModel.mQuery.isNullOrBlank()) {
                if (searchView.query.isNullOrEmpty()) {
                    focus()
                }
            } else {
                isFirst = false
                isSuggestion = false
                Handler().postDelayed({
                    searchView.setQuery(viewModel.mQuery, true)
                }, 250)
            }
        } else {
            if (searchView.query.isNullOrEmpty()) {
                focus()
            }
        }
        // isStartActivity is set before the camera prompt and before a rewarded video, so
        // returning from those shows no interval ad.
        if (!isStartActivity) {
            adInterval?.showIntervalAds()
        }
    }

    /**
     * Drops the last character of the query without submitting it.
     */
    private fun backspace() {
        val query = searchView.query.toString()
        // For example, "ねこ" becomes "ね"; empty text stays as it is.
        if (query.isNotEmpty()) searchView.setQuery(query.substring(0, query.length - 1), false)
    }

    /**
     * Runs the action once the app may draw over other apps (API 23 and later), which the chat
     * head that leads back here needs; otherwise the system screen that grants it opens.
     */
    private fun checkForPermission(action: () -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        } else {
            action()
        }
    }

    /**
     * Takes focus as if touched and opens the soft keyboard on the view that now holds focus.
     */
    fun focus() {
        searchView.requestFocusFromTouch()
        showSoftKeyboard(this, searchView.findFocus())
    }

    /**
     * Clears the shared SpeakTextHelper.mapNameUrl and closes both database singletons when this
     * screen is destroyed.
     */
    override fun onDestroy() {
        SpeakTextHelper.mapNameUrl = null
        super.onDestroy()
        mRewardedVideoAd?.destroy(this)
        MyDatabase.closeInstance()
        MyWordDatabase.closeInstance()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only code 68, the camera request, is handled. An empty result array, which comes from a
        // cancelled request, counts as a denial and shows the toast.
        when (requestCode) {
            68 ->
                if (grantResults.isNotEmpty() && grantResults[0] == PERMISSION_GRANTED) {
                    startActivity(Intent(this@QuickSearchActivity, CaptureActivity::class.java))
                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.error_camera_permission_deny),
                        Toast.LENGTH_SHORT
                    ).show()
                }
        }
    }

    /**
     * Returns true only when it actually hid the list, so onBackPressed can treat hiding
     * suggestions as consuming the back press.
     */
    private fun hideSuggestion(): Boolean {
        if (suggestionRv != null && suggestionRv.visibility == View.VISIBLE) {
            searchView.clearFocus()
            viewModel.clearSuggestion()
            suggestionRv?.visibility = View.GONE
            return true
        }
        return false
    }

    /**
     * Back first replays earlier queries, then returns to the first tab, then hides suggestions.
     * Only when none of these applies does it start the chat head service and run the default
     * back.
     */
    override fun onBackPressed() {
        if (onBack() || hideSuggestion()) return
        startChatHeadService()
        super.onBackPressed()
    }

    // Steps back through the query history, then to the first tab
    private fun onBack(): Boolean {
        // For example, with stack [a, b, c] and c on top: back pops c and resubmits b. The next
        // back pops b and resubmits a. The third back pops a, leaves the stack empty and falls
        // through to the tab check.
        if (!viewModel.stackQuery.isEmpty()) {
            viewModel.stackQuery.pop()
            if (!viewModel.stackQuery.isEmpty()) {
                // The re-submitted entry equals the stack top, so onQuery pushes nothing for it
                // and sets isPush back to true.
                isPush = false
                isSuggestion = false
                searchView.setQuery(viewModel.stackQuery.peek(), true)
                return true
            }
        }
        // Returns to the first tab when history is used up; returns false only when already on tab
        // 0.
        if (viewPager.currentItem != 0) {
            viewPager.setCurrentItem(0)
            return true
        }
        return false
    }

    /**
     * Unlike the other sheets, the settings sheet is shown right away; its own animation has
     * already run by the time this is called.
     */
    private fun showBottomSheetSetting() {
        try {
            val bottomSheetDialogFragment = SettingBSDF()
            bottomSheetDialogFragment.show(
                supportFragmentManager,
                bottomSheetDialogFragment.tag
            )
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * A loaded ad is shown. Otherwise a toast asks the user to try later, and the ad is created on
     * first use, so the first request only starts loading.
     */
    override fun onShowRewardedVideo() {
        if (mRewardedVideoAd != null && mRewardedVideoAd!!.isLoaded) {
            isStartActivity = true
            mRewardedVideoAd?.show()
        } else {
            Toast.makeText(this, getString(R.string.try_unity_later), Toast.LENGTH_SHORT).show()
            if (mRewardedVideoAd == null) initRewardedVideo()
        }
    }

    override fun onShowFullAds() {
    }

    private fun loadRewardedVideoAd() {
        // Loads using the ad unit id stored in preferences.
        mRewardedVideoAd!!.loadAd(
            preferencesHelper.idUnity,
            AdRequest.Builder().build()
        )
    }

    override fun onRewardedVideoAdLoaded() {

    }

    override fun onRewardedVideoAdOpened() {

    }

    override fun onRewardedVideoStarted() {

    }

    /**
     * Queues the next ad as soon as one closes, so a later request can show it at once.
     */
    override fun onRewardedVideoAdClosed() {
        loadRewardedVideoAd()
    }

    /**
     * The reward amount is added to the stored diamon count, and an EventBus event tells
     * subscribers that a rewarded video changed the settings.
     */
    override fun onRewarded(rewardItem: RewardItem?) {
        if (rewardItem != null) {
            val reward = rewardItem.amount
            Toast.makeText(
                this,
                String.format(getString(R.string.get_stone_success), reward),
                Toast.LENGTH_SHORT
            )
                .show()
            val diamon = preferencesHelper.diamon.plus(reward)
            preferencesHelper.diamon = diamon
            EventBus.getDefault().post(EventSettingHelper(EventSettingHelper.StateChange.REWARDED_VIDEO))
        }
    }

    override fun onRewardedVideoAdLeftApplication() {

    }

    override fun onRewardedVideoAdFailedToLoad(i: Int) {

    }

    override fun onRewardedVideoCompleted() {

    }

    override fun onPause() {
        // Dropping focus before pausing hides the keyboard and stops the focus listener from
        // running after the screen comes back.
        searchView?.clearFocus()
        super.onPause()
        mRewardedVideoAd?.pause(this)
    }
}
