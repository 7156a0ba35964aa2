/*
 * Runs the dictionary's search home screen: a SearchView whose typing asks the shared
 * SearchViewModel for suggestions, and whose submission opens LookupActivity with the cleaned
 * query and a tab index. A single RecyclerView, suggestionRv, switches between a SuggestionAdapter
 * for live suggestions and a FeatureOfferAdapter holding a banner plus history, news and app
 * sections, both fed by LiveData observers registered in setupSuggestion. The radical picker, the
 * handwriting sheets, voice recognition and history all write into the same SearchView through
 * callbacks, and they clear isSuggestion first so their own setQuery call skips one suggestion
 * request. A drawer menu and several buttons start other activities, and many of them then ask the
 * host context for a full-screen ad.
 */
package com.privivik.japanese.fragment.search

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView

import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.activity.ContributeActivity
import com.privivik.japanese.activity.MoreAppActivity
import com.privivik.japanese.activity.PremiumExperienceActivity
import com.privivik.japanese.activity.SettingsActivity
import com.privivik.japanese.activity.SplashActivity
import com.privivik.japanese.activity.account.LoginActivity
import com.privivik.japanese.activity.flashcard.FlashCardActivity
import com.privivik.japanese.activity.news.ListNewActivity
import com.privivik.japanese.activity.news.NewsActivity
import com.privivik.japanese.activity.practice.PracticeHandwrittenActivity
import com.privivik.japanese.activity.search.LookupActivity
import com.privivik.japanese.activity.specialized.ListSpecializedActivity
import com.privivik.japanese.activity.word.FavoriteActivity
import com.privivik.japanese.activity.word.NoteBookActivity
import com.privivik.japanese.adapter.FeatureOfferAdapter
import com.privivik.japanese.adapter.MenuAdapter
import com.privivik.japanese.adapter.SuggestionAdapter
import com.privivik.japanese.camera.CaptureActivity
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.fragment.UpgradeBSDFragment
import com.privivik.japanese.jlpttest.ui.ListJLPTTestActivity
import com.privivik.japanese.listener.AdsEventCallback
import com.privivik.japanese.listener.ComponentEventCallback
import com.privivik.japanese.listener.FeatureOfferCallback
import com.privivik.japanese.listener.HandWriteEventCallback
import com.privivik.japanese.listener.HistoryCallback
import com.privivik.japanese.listener.SuggestionCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.AppOffer
import com.privivik.japanese.model.FeatureOffer
import com.privivik.japanese.model.PRACTICE_TYPE
import com.privivik.japanese.model.data.NewsItem
import com.privivik.japanese.model.data.Suggestion
import com.privivik.japanese.utils.AlertHelper
import com.privivik.japanese.utils.hideSoftKeyboard
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.isPeriod
import com.privivik.japanese.utils.showSoftKeyboard

import kotlin.random.Random

import kotlinx.android.synthetic.main.fragment_search.*

import nl.psdcompany.duonavigationdrawer.views.DuoMenuView

/**
 * Registers itself as the listener for query focus, query text, button clicks and drawer menu
 * clicks; initView and handleDrawer attach it.
 */
class SearchFragment : BaseFragment(),
    View.OnFocusChangeListener,
    SearchView.OnQueryTextListener,
    View.OnClickListener,
    DuoMenuView.OnMenuClickListener {


    /**
     * Set only when a suggestion row is picked; onQuery reads it to decide whether to collapse
     * whitespace and then clears it, so it affects just the next submission.
     */
    private var suggestion: Suggestion? = null
    /**
     * Built by the first setupSuggestionFunction call and reused after that, with later sections
     * appended to it; the banner click handler also removes its banner.
     */
    private var featureOfferAdapter: FeatureOfferAdapter? = null

    /**
     * Created on the first non-empty suggestion list; later lists replace its items in place
     * rather than creating a new adapter.
     */
    private var suggestionAdapter: SuggestionAdapter? = null

    /**
     * When false, the next onQueryTextChange skips the suggestion request and sets the flag back
     * to true. For example, picking suggestion "abc" clears it, setQuery("abc") fires one text
     * change that requests nothing, and the flag returns to true.
     */
    private var isSuggestion = true

    /**
     * Scoped to the host activity, so suggestions, offers, mQuery and the ad counter index outlive
     * this fragment's view.
     */
    private val viewModel by activityViewModels<SearchViewModel>()

    /**
     * Receives taps from FeatureOfferAdapter: section "see more" actions, menu entries and single
     * items in each section.
     */
    private val featureOfferCallback by lazy {
        object : FeatureOfferCallback {
            /**
             * NEWS and MORE_APP open their list screens; every other type, HISTORY included, opens
             * the history bottom sheet.
             */
            override fun onSeeMore(type: FeatureOffer.Type) {
                when (type) {
                    FeatureOffer.Type.NEWS ->
                        startActivity(Intent(requireContext(), ListNewActivity::class.java))
                    FeatureOffer.Type.MORE_APP -> {
                        startActivity(Intent(requireContext(), MoreAppActivity::class.java))
                    }
                    else -> {
                        showBottomSheetHistory()
                    }
                }
            }

            /**
             * Position 0 opens settings with a flag to scroll to the lock option; position 1 opens
             * history flashcards; any other position does nothing.
             */
            override fun onClickMenu(position: Int) {
                when (position) {
                    0 -> {
                        val intent = Intent(requireContext(), SettingsActivity::class.java)
                        intent.putExtra("IS_SCROLL_TO_LOCK", true)
                        startActivity(intent)
                    }
                    1 -> {
                        // Users with neither premium nor a premium day get the trial dialog
                        // instead of flashcards; the event is tracked on both paths.
                        if (!preferencesHelper.isPremium && !preferencesHelper.isPremiumDay) {
                            showDialogTrial()
                        } else {
                            val intent = Intent(context, FlashCardActivity::class.java)
                            val bundle = Bundle()
                            // FlashCardActivity receives the practice type as its enum ordinal
                            // plus a title, packed in a Bundle under the "HISTORY" extra.
                            bundle.putInt("TYPE", PRACTICE_TYPE.HISTORY.ordinal)
                            bundle.putString("TITLE", getString(R.string.history))
                            intent.putExtra("HISTORY", bundle)
                            startActivity(intent)
                        }
                        trackEvent("click", "review history", "flashcard")
                    }
                }
            }

            /**
             * Dispatches on the item's runtime class rather than on the section type argument.
             */
            override fun onItemClick(type: FeatureOffer.Type, item: Any) {
                when (item) {
                    is String -> {
                        // With the flag cleared, the text change requests no suggestions, and
                        // submit=true routes the word through onQueryTextSubmit to onQuery with
                        // the current tab.
                        isSuggestion = false
                        searchView.setQuery(item.toString(), true)
                        trackEvent("click", "history", "offer")
                    }
                    is NewsItem -> {
                        val intent = Intent(context, NewsActivity::class.java)
                        intent.putExtra("ID", item.id)
                        intent.putExtra("IS_EASY", true)
                        startActivity(intent)
                        trackEvent("click", "news", "offer")
                    }
                    is AppOffer -> {
                        val appPackage = item.url
                        // The store page opens only for a non-empty package; the click is tracked
                        // either way.
                        if (appPackage.isNullOrEmpty()) {
                        } else {
                            actionVisitApp(appPackage)
                        }
                        trackEvent("click", "app", item.url + "_dictionary")
                    }
                    is FeatureOffer -> {
                        // Only banners respond. A banner without a package is the login or premium
                        // banner; one with a package promotes another app.
                        if (item.type == FeatureOffer.Type.BANNER) {
                            val appPackage = item._package
                            if (appPackage.isNullOrBlank()) {
                                // Same test that setupSuggestionFunction uses to build the login
                                // banner: purchases recorded, no login and no activated code.
                                // Opening login also removes the banner from the list.
                                if (preferencesHelper.purchases.isNotBlank()
                                    && !checkLogin()
                                    && !preferencesHelper.isActivateCode
                                ) {
                                    startActivity(Intent(context, LoginActivity::class.java))
                                    featureOfferAdapter?.removeBanner()
                                } else if (!preferencesHelper.isPremium) {
                                    val fragment = UpgradeBSDFragment()
                                    fragment.show(childFragmentManager, fragment.tag)
                                    trackEvent("click", "premium banner", "show")
                                }
                            } else {
                                actionVisitApp(appPackage)
                                trackEvent("click", "app", item.name + "_dictionary")
                            }
                        }
                    }
                }
            }
        }
    }

    private val itemSuggestionClick by lazy {
        object : SuggestionCallback {
            override fun execute(suggestion: Suggestion) {
                // Remembering the suggestion makes onQuery only trim its word, keeping inner
                // spacing as stored.
                this@SearchFragment.suggestion = suggestion
                isSuggestion = false
                searchView.setQuery(suggestion.word, true)
            }
        }
    }

    private val historyCallback by lazy {
        object : HistoryCallback {
            /**
             * The history sheet gives a type string that maps to a tab position: "kanji" 1,
             * "sentence" 2, "grammar" 3, anything else 0.
             */
            override fun onSearch(query: String, type: String) {
                isSuggestion = false
                // Filled with submit=false so that onQueryTextSubmit does not also run with the
                // current tab; onQuery is then called directly with the mapped position.
                searchView.setQuery(query, false)
                when (type) {
                    "kanji" -> onQuery(query, 1)
                    "sentence" -> onQuery(query, 2)
                    "grammar" -> onQuery(query, 3)
                    else -> onQuery(query, 0)
                }
            }
        }
    }

    /**
     * Radical-picker events that edit or submit the search text in place.
     */
    private val componentEventCallback by lazy {
        object : ComponentEventCallback {
            override fun onSearch() {
                // A blank query is ignored; otherwise the current text is submitted again, which
                // runs onQueryTextSubmit.
                if (searchView.query.trim().isNotEmpty()) {
                    isSuggestion = false
                    searchView.setQuery(searchView.query, true)
                }
            }

            override fun onBackspace() {
                val query: CharSequence? = searchView?.query
                if (query.isNullOrEmpty()) {

                } else {
                    // Drops the last character, so "abc" becomes "ab", without submitting. The
                    // flag is not cleared, so the text change can request suggestions for the
                    // shorter text.
                    searchView?.setQuery(query.subSequence(0, query.length - 1).toString(), false)
                }
            }

            override fun onShowKeyboard() {
                focus()
            }

            override fun onSelect(s: String) {
                // Appends the picked component to whatever is already typed.
                searchView?.setQuery("${searchView.query}$s", false)
            }
        }
    }

    /**
     * Shared by the online and offline handwriting sheets; showBottomSheetHandwritten picks which
     * sheet to show.
     */
    private val handWriteEventCallback by lazy {
        object : HandWriteEventCallback {

            override fun onShowKeyboard() {
                focus()
            }

            override fun onBackspace() {
                if (searchView == null) {
                } else {
                    val query = searchView.query.toString()
                    // An empty box is left alone; otherwise the last character is removed without
                    // submitting.
                    if (query.isNotEmpty()) {
                        val newQuery = query.substring(0, query.length - 1)
                        searchView.setQuery(newQuery, false)
                    }
                }
            }

            /**
             * Typed text takes priority over the recognizer's word. A box holding only spaces
             * submits query, while a box holding "ab" submits "ab".
             */
            override fun onSearch(query: String) {
                if (searchView == null) {
                } else {
                    // The predicate trims spaces and control characters at both ends.
                    val text = searchView.query.toString().trim { it <= ' ' }
                    val newText = text.ifEmpty { query }
                    isSuggestion = false
                    searchView.setQuery(newText, true)
                }
            }

            override fun onSelectWord(word: String) {
                if (searchView == null) {
                } else {
                    // Appends the recognized word and does not submit.
                    val newQuery = "${searchView.query}$word"
                    searchView.setQuery(newQuery, false)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only inflates; all wiring happens in onViewCreated through initView, after the synthetic
        // view references can resolve.
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    private fun focus() {
        // The touch-mode focus request moves focus into the inner text field, and the keyboard
        // opens for whichever child findFocus returns.
        searchView.requestFocusFromTouch()
        showSoftKeyboard(context, searchView.findFocus())
    }

    /**
     * Opens the camera capture screen when permission is already granted; otherwise it requests
     * permission and leaves the rest to onRequestPermissionsResult.
     */
    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The host BaseActivity is told through setStartActivity(true) before the system
            // permission dialog appears.
            if (activity is BaseActivity) {
                (activity as BaseActivity).setStartActivity(true)
            }
            requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSIONS_REQUEST
            )
        } else {
            startActivity(Intent(context, CaptureActivity::class.java))
        }
        // Tracked whether the camera opened or permission was requested.
        trackEvent("click", "camera", "true")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // An empty result array, which a cancelled request produces, counts as a denial and
            // shows the toast.
            CAMERA_PERMISSIONS_REQUEST -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(Intent(context, CaptureActivity::class.java))
            } else {
                Toast.makeText(
                    context,
                    getString(R.string.error_camera_permission_deny),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only the speech request, and only when it finished with RESULT_OK; the first
        // entry of the results list is submitted.
        if (requestCode == CODE_SPEECH && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                if (!matches.isNullOrEmpty()) {
                    isSuggestion = false
                    searchView?.setQuery(matches[0], true)
                    // If the text change ran while the fragment was not yet resumed,
                    // onQueryTextChange skipped its body and left the flag false. Setting it back
                    // here keeps later typing producing suggestions.
                    isSuggestion = true
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun setupSuggestion() {
        // Any scroll state change in the list hides the soft keyboard.
        suggestionRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                hideSoftKeyboard(activity)
            }
        })

        // Updates that arrive while the fragment is not resumed are dropped. An empty or null list
        // hides the RecyclerView; a non-empty one fills the suggestion adapter, shows the list and
        // scrolls to the top.
        viewModel.mSuggestions.observe(viewLifecycleOwner, {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                if (it.isNullOrEmpty()) {
                    if (suggestionRv.visibility != View.GONE) {
                        suggestionRv.visibility = View.GONE
                    }
                } else {
                    if (suggestionAdapter == null) {
                        suggestionAdapter = SuggestionAdapter(it, itemSuggestionClick)
                        suggestionRv.adapter = suggestionAdapter
                        suggestionRv.setHasFixedSize(true)
                    } else {
                        suggestionAdapter?.items?.clear()
                        suggestionAdapter?.items?.addAll(it)
                        // When the offers adapter is attached, the suggestion adapter is swapped
                        // back in rather than notified.
                        if (suggestionRv.adapter is SuggestionAdapter) {
                            suggestionAdapter?.notifyDataSetChanged()
                        } else {
                            suggestionRv.adapter = suggestionAdapter
                        }
                    }
                    if (suggestionRv.visibility != View.VISIBLE) {
                        suggestionRv.visibility = View.VISIBLE
                    }
                    suggestionRv.scrollToPosition(0)
                }
            }
        })

        // Recent words become the HISTORY section with a "see more" action; an empty list adds
        // nothing.
        viewModel.mRecentWords.observe(viewLifecycleOwner, {
            if (!it.isNullOrEmpty()) {
                val offer = FeatureOffer()
                offer.title = getString(R.string.history)
                offer.contents = it as MutableList<Any>
                offer.type = FeatureOffer.Type.HISTORY
                offer.actionMessage = getString(R.string.see_more)
                setupSuggestionFunction(offer)
            }
        })

        // Starts the first recent-words load, which the observer above receives.
        viewModel.searchRecentWords(0)

        // News offers are skipped in review mode. They are fetched only when the view model holds
        // none, so a recreated view reuses the loaded list.
        if (!preferencesHelper.isInReview) {
            if (viewModel.mOfferNews.value.isNullOrEmpty()) {
                viewModel.searchSuggestionNews()
            }
            viewModel.mOfferNews.observe(viewLifecycleOwner, {
                if (!it.isNullOrEmpty()) {
                    val offer = FeatureOffer()
                    offer.title = getString(R.string.reading_practice)
                    offer.contents = it as MutableList<Any>
                    offer.type = FeatureOffer.Type.NEWS
                    setupSuggestionFunction(offer)
                }
            })
        }
        // App offers are shown only to non-premium users, with the same fetch-once rule as news.
        if (!preferencesHelper.isPremium) {
            if (viewModel.mOfferApps.value.isNullOrEmpty()) {
                viewModel.searchSuggestionApps()
            }
            viewModel.mOfferApps.observe(viewLifecycleOwner, {
                if (!it.isNullOrEmpty()) {
                    val offer = FeatureOffer()
                    offer.title = getString(R.string.more_app)
                    offer.contents = it as MutableList<Any>
                    offer.type = FeatureOffer.Type.MORE_APP
                    setupSuggestionFunction(offer)
                }
            })
        }
    }

    /**
     * The first call builds the adapter: an optional banner first, then the given section. Later
     * calls append non-empty sections. In both cases the offers list is attached or refreshed only
     * while the search box is empty.
     */
    private fun setupSuggestionFunction(item: FeatureOffer) {
        if (featureOfferAdapter == null) {
            synchronized(this) {
                val offerTemps = ArrayList<FeatureOffer>()
                // Pending-login users get the login banner, other non-premium users get a premium
                // or promoted-app banner, and premium users get no banner.
                if (preferencesHelper.purchases.isNotBlank()
                    && !checkLogin()
                    && !preferencesHelper.isActivateCode
                ) {
                    val bannerLogin = FeatureOffer()
                    bannerLogin.type = FeatureOffer.Type.BANNER
                    bannerLogin.title = getString(R.string.message_login_to_sync_premium)
                    bannerLogin.name = "Dictionary Premium"
                    bannerLogin.actionMessage = getString(R.string.action_login)
                    offerTemps.add(bannerLogin)
                } else if (!preferencesHelper.isPremium) {
                    val banner = FeatureOffer()
                    banner.type = FeatureOffer.Type.BANNER
                    // The promoted-app banner needs the current time to be outside the sale
                    // period, a configured package, and a true coin flip, so outside a sale it is
                    // picked about half the time. During a sale the premium banner is always used.
                    if (!isPeriod(
                            System.currentTimeMillis(),
                            preferencesHelper.saleTimeStart,
                            preferencesHelper.saleTimeEnd
                        ) && preferencesHelper.adsAppPackage.isNotBlank()
                        && Random.nextBoolean()
                    ) {
                        banner.title = preferencesHelper.adsAppTitle
                        banner.name = preferencesHelper.adsAppName
                        banner.icon = preferencesHelper.adsAppIcon
                        banner._package = preferencesHelper.adsAppPackage
                        banner.actionMessage = getString(R.string.download_now)
                    } else {
                        val descPremium = preferencesHelper.descUpgradePremium
                        // A blank configured description falls back to the formatted upgrade
                        // string with the premium price.
                        banner.title =
                            if (descPremium.isBlank()) getString(R.string.upgrade_func_desc, preferencesHelper.pricePremium3)
                            else descPremium
                        banner.name = "Dictionary Premium"
                        banner.actionMessage = getString(R.string.upgrade_now)
                    }
                    offerTemps.add(banner)
                }
                offerTemps.add(item)
                featureOfferAdapter = FeatureOfferAdapter(
                    offerTemps,
                    preferencesHelper, featureOfferCallback
                )
            }
        } else {
            if (!item.contents.isNullOrEmpty()) {
                featureOfferAdapter?.addData(item)
            }
        }
        // A non-empty box means suggestions are on screen, so late-arriving offer sections update
        // the adapter without taking over the list.
        val query = searchView.query
        if (query == null || query.isEmpty()) {
            if (suggestionRv.adapter is FeatureOfferAdapter) {
                featureOfferAdapter?.notifyDataSetChanged()
            } else {
                suggestionRv.adapter = featureOfferAdapter
            }
            if (suggestionRv.visibility != View.VISIBLE) {
                suggestionRv.visibility = View.VISIBLE
            }
        }
    }

    private fun checkLogin(): Boolean {
        // Counts as logged in only when userId is not -1 and the token is not blank.
        return preferencesHelper.userId != -1 && preferencesHelper.minderToken.isNotBlank()
    }

    private fun showDialogTrial() {
        // Of the two callbacks, the first asks a host implementing AdsEventCallback for a rewarded
        // video and the second opens the upgrade sheet; the last option gets no callback.
        AlertHelper.showCustomDialog(
            requireContext(),
            getString(R.string.notification_),
            getString(R.string.premium_only),
            getString(R.string.xem_qc_de_dung_thu),
            getString(R.string.title_upgrade),
            getString(R.string.no),
            object : VoidCallback {
                override fun execute() {
                    if (context is AdsEventCallback) {
                        (context as AdsEventCallback).onShowRewardedVideo()
                    }
                }
            }, object : VoidCallback {
                override fun execute() {
                    val fragment = UpgradeBSDFragment()
                    fragment.show(childFragmentManager, fragment.tag)
                }
            },
            null
        )
    }

    private fun actionVisitApp(packageName: String) {
        // Tries the market: scheme first; if no app handles it, opens the web store page. Nothing
        // guards the second call.
        val uri = Uri.parse("market://details?id=$packageName")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    private fun initView() {
        // lock the drawer closed
        drawer.setDrawerLockMode(1)
        handleDrawer()
        searchView.setOnQueryTextFocusChangeListener(this)
        searchView.setOnQueryTextListener(this)
        // Reaches the SearchView's inner EditText through the support library's search_src_text id
        // to restyle it and watch touches.
        val searchBox = searchView.findViewById<EditText>(R.id.search_src_text)
        searchBox.apply {
            isClickable = true
            setTextColor(ContextCompat.getColor(requireContext(), R.color.primaryText))
            setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_search_hint
                ), null, null, null
            )
            compoundDrawablePadding = 24
            setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                    // On finger lift, if the list is not already showing suggestions, for example
                    // while offers are on screen, it requests suggestions for the current text and
                    // tab. Returning false lets normal focus and cursor handling continue.
                    if (MotionEvent.ACTION_UP == event!!.action) {
                        if (suggestionRv.adapter !is SuggestionAdapter) {
                            viewModel.getSuggestions(searchView.query.toString(), tabLayout.selectedTabPosition)
                        }
                    }
                    return false
                }
            })
        }

        btnCamera.setOnClickListener(this)
        btn_micro.setOnClickListener(this)
        btn_component.setOnClickListener(this)
        btn_handwrite.setOnClickListener(this)
        btnMenu.setOnClickListener(this)
        btnClose.setOnClickListener(this)
        btnPremiumExperience.setOnClickListener(this)

        // Must run after the listeners above, because its observers can immediately push data into
        // suggestionRv and read searchView.
        setupSuggestion()

        // The premium-experience prompt is hidden for premium users, or once numPremiumEx exceeds
        // 5; each close or open of the prompt adds one. A count of 6 hides it for good.
        if (preferencesHelper.isPremium || preferencesHelper.numPremiumEx > 5) {
            layoutPremiumEx.visibility = View.GONE
        } else {
            // One database name selects the _vi artwork and any other name selects the _en
            // artwork.
            if (MyDatabase.databaseName == "javn3") {
                btnPremiumExperience.setImageResource(R.drawable.ic_premium_ex_vi)
            } else {
                btnPremiumExperience.setImageResource(R.drawable.ic_premium_ex_en)
            }
            layoutPremiumEx.visibility = View.VISIBLE
        }
    }

    private fun handleDrawer() {
        // MenuAdapter fills the drawer menu, and taps on its rows arrive in onOptionClicked.
        val duoMenuView = drawer.menuView as DuoMenuView
        val menuAdapter = MenuAdapter()
        duoMenuView.setOnMenuClickListener(this)
        duoMenuView.setAdapter(menuAdapter)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnCamera -> checkCameraPermission()
            // The menu button toggles the drawer open or closed.
            R.id.btnMenu -> {
                if (drawer.isDrawerOpen) {
                    drawer.closeDrawer()
                } else {
                    drawer.openDrawer()
                }
            }
            R.id.btn_micro -> {
                // The web-search language model is requested, and the saved voice code is passed
                // as both the language preference and the language. The result comes back in
                // onActivityResult under CODE_SPEECH.
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                intent.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH
                )
                val language = preferencesHelper.voiceSearchCode
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language)
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
                try {
                    startActivityForResult(intent, CODE_SPEECH)
                } catch (a: ActivityNotFoundException) {
                    a.printStackTrace()
                    // A device with no speech recognizer gets a toast; the click is tracked on
                    // both paths.
                    Toast.makeText(context, R.string.not_support_features, Toast.LENGTH_SHORT).show()
                }
                trackEvent("click", "voice_search", "true")
            }
            R.id.btn_component -> showBottomSheetDialogComponent()
            R.id.btn_handwrite -> showBottomSheetHandwritten()
            // Closing and opening the prompt both count toward the limit checked in initView.
            R.id.btnClose -> {
                layoutPremiumEx.visibility = View.GONE
                preferencesHelper.numPremiumEx += 1
            }
            R.id.btnPremiumExperience -> {
                startActivity(
                    Intent(
                        context,
                        PremiumExperienceActivity::class.java
                    )
                )
                layoutPremiumEx.visibility = View.GONE
                preferencesHelper.numPremiumEx += 1
            }
        }
    }

    private fun showBottomSheetHistory() {
        // Focus is cleared first, and the sheet is posted 250 ms later. An IllegalStateException
        // from show, which fragment transactions throw once state is saved, is caught and printed.
        searchView?.clearFocus()
        Handler().postDelayed({
            try {
                val fragment = HistoryBSDFragment()
                fragment.setHistoryCallback(historyCallback)
                fragment.show(childFragmentManager, fragment.tag)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }, 250)
    }

    private fun showBottomSheetDialogComponent() {
        searchView?.clearFocus()
        Handler().postDelayed({
            try {
                val bsdf = RadicalBSDF()
                // The radical sheet reports back through componentEventCallback.
                bsdf.setEventCallback(componentEventCallback)
                bsdf.show(childFragmentManager, bsdf.tag)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }, 250)
        trackEvent("click", "search_theo_bo", "true")
    }

    private fun hideSuggestion(): Boolean {
        // Always clears the view model's suggestions. It hides the list only if it is visible, and
        // returns whether it hid it.
        viewModel.clearSuggestion()
        if (suggestionRv != null && suggestionRv.visibility == View.VISIBLE) {
            searchView?.clearFocus()
            suggestionRv.visibility = View.GONE
            return true
        }
        return false
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        onQuery(query, tabLayout.selectedTabPosition)
        // Returning false leaves SearchView's default submit handling in place after onQuery has
        // run.
        return false
    }

    private fun onQuery(q: String?, position: Int = 0) {
        // Typed text has each whitespace run collapsed to one space, so "a   b " becomes "a b"; a
        // picked suggestion is only trimmed.
        val query = if (suggestion == null) {
            q?.replace("\\s+".toRegex(), " ")
                ?.trim()
        } else {
            q?.trim()
        }
        // Cleared before the empty check so a stale suggestion cannot affect a later submission.
        suggestion = null

        if (query.isNullOrEmpty()) {
            return
        }
        viewModel.clearSuggestion()
        // Kept in the shared view model as the last submitted query.
        viewModel.mQuery = query

        val intent = Intent(requireContext(), LookupActivity::class.java)
        intent.putExtra("QUERY", query)
        intent.putExtra("POSITION", position)
        startActivity(intent)
        // Emptying the box fires onQueryTextChange with blank text, which shows the menu button
        // again.
        searchView?.setQuery("", false)
        searchView?.clearFocus()
        val activity = context
        // A full-screen ad is requested when the counter is 0, 3, 6 and so on, before the
        // increment; the counter goes up whether or not an ad was requested.
        if (viewModel.index % 3 == 0 && activity is AdsEventCallback) {
            (activity as AdsEventCallback).onShowFullAds()
        }
        viewModel.index += 1
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Text changes outside the resumed state are ignored entirely, including the flag reset.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            if (isSuggestion) {
                viewModel.getSuggestions(newText, tabLayout.selectedTabPosition)
            } else {
                isSuggestion = true
            }
            // The menu button is visible only while the box is blank.
            if (newText.isNullOrBlank()) {
                btnMenu.visibility = View.VISIBLE
            } else {
                btnMenu.visibility = View.GONE
            }
        }
        return true
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Losing focus with a blank box reloads recent words, and their observer shows the offers
        // list again. Losing focus with text still in the box hides suggestions.
        if (!hasFocus) {
            val query = searchView.query
            if (query.isNullOrBlank()) {
                viewModel.searchRecentWords(0)
            } else {
                hideSuggestion()
            }
        }
    }

    private fun showBottomSheetHandwritten() {
        searchView?.clearFocus()
        Handler().postDelayed({
            // Network state when the sheet is shown decides between the online and offline
            // handwriting sheet; both share the same listener.
            if (isNetWork(context)) {
                try {
                    val bsdf = HandwrittenBSDF()
                    bsdf.setEventListener(handWriteEventCallback)
                    bsdf.show(childFragmentManager, bsdf.tag)
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            } else {
                try {
                    val bsdf = HandwrittenOfflineBSDF()
                    bsdf.setEventListener(handWriteEventCallback)
                    bsdf.show(childFragmentManager, bsdf.tag)
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }
        }, 250)
        trackEvent("click", "handwrite", "true")
    }

    override fun onPause() {
        // Clearing focus here runs onFocusChange if the box was focused.
        searchView?.clearFocus()
        super.onPause()
    }

    /**
     * Required by DuoMenuView.OnMenuClickListener; footer clicks do nothing.
     */
    override fun onFooterClicked() {

    }

    /**
     * Header clicks do nothing.
     */
    override fun onHeaderClicked() {

    }

    override fun onOptionClicked(position: Int, objectClicked: Any?) {
        // The drawer closes before any action. Positions 0-6, 8 and 12 open a screen and then ask
        // a host implementing AdsEventCallback for a full-screen ad; 7, 9, 10, 11 and 13 ask for
        // no ad.
        drawer.closeDrawer()
        when (position) {
            0 -> {
                startActivity(Intent(requireContext(), NoteBookActivity::class.java))
                val activity = context
                if (activity is AdsEventCallback) {
                    activity.onShowFullAds()
                }
            }
            1 -> {
                startActivity(Intent(requireContext(), ListSpecializedActivity::class.java))
                val activity = context
                if (activity is AdsEventCallback) {
                    activity.onShowFullAds()
                }
            }
            2 -> {
                startActivity(Intent(requireContext(), FavoriteActivity::class.java))
                val activity = context
                if (activity is AdsEventCallback) {
                    activity.onShowFullAds()
                }
            }
            3 -> {
                startActivity(Intent(requireContext(), ContributeActivity::class.java))
                val activity = context
                if (activity is AdsEventCallback) {
                    activity.onShowFullAds()
                }
            }
            4 -> {
                startActivity(Intent(requireContext(), ListNewActivity::class.java))
                val activity = context
                if (activity is AdsEventCallback) {
                    activity.onShowFullAds()
                }
            }
            5 -> {
                startActivity(Intent(requireContext(), ListJLPTTestActivity::class.java))
                val activity = context
                if (activity is AdsEventCallback) {
                    activity.onShowFullAds()
                }
            }
            6 -> {
                startActivity(Intent(requireContext(), PracticeHandwrittenActivity::class.java))
                val activity = context
                if (activity is AdsEventCallback) {
                    activity.onShowFullAds()
                }
            }
            7 -> {
                val intent = Intent(requireContext(), SplashActivity::class.java)
                // Restarts at the splash screen with a flag asking it to show language selection.
                intent.putExtra("SELECT_LANGUAGE", true)
                startActivity(intent)
            }
            8 -> {
                startActivity(Intent(requireContext(), SettingsActivity::class.java))
                val activity = context
                if (activity is AdsEventCallback) {
                    activity.onShowFullAds()
                }
            }
            9 -> {
                actionFeedBack()
            }
            10 -> {
                actionVisitPagePrivivik()
            }
            11 -> actionShare()
            12 -> {
                startActivity(Intent(requireContext(), MoreAppActivity::class.java))
                val activity = context
                if (activity is AdsEventCallback) {
                    activity.onShowFullAds()
                }
            }
            13 -> {
                // The site link is guarded, so devices with no browser just print the exception.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://dictionary.example/")))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
        // One tracking event covers every position, including unmatched ones.
        trackEvent("click", "menu top left", "home")
    }

    private fun actionRate() {
        // Opens this app's own store page with the same market-then-web fallback as
        // actionVisitApp; it is used as the fallback when feedback cannot be sent.
        val uri = Uri.parse("market://details?id=" + requireContext().packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + requireContext().packageName)
                )
            )
        }
    }

    private fun actionFeedBack() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        // Two recipients are passed as an array, which EXTRA_EMAIL requires.
        intent.putExtra(
            Intent.EXTRA_EMAIL,
            arrayOf("support@dictionary.example", "team@dictionary.example")
        )
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_privivik))
        intent.putExtra(
            Intent.EXTRA_TEXT,
            "\n\n----------------------------\nDevice name: " + Build.MODEL + "\nAndroid ver: " + Build.VERSION.RELEASE + "\nApp ver: " + "3\n----------------------------\n"
        )
        // Replaces the earlier text/plain type, so the chooser lists apps that handle
        // message/rfc822.
        intent.type = "message/rfc822"
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.user_feed_back)))
        } catch (e: ActivityNotFoundException) {
            // When no app can send the message, a toast is shown and the store page opens instead.
            Toast.makeText(context, resources.getString(R.string.error_feed_back), Toast.LENGTH_SHORT)
                .show()
            actionRate()
        }
    }

    private fun actionShare() {
        // Plain-text share through a chooser, with the body taken from a string resource.
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        val shareBody =
            getString(R.string.action_share)
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share))
        intent.putExtra(Intent.EXTRA_TEXT, shareBody)
        startActivity(Intent.createChooser(intent, getString(R.string.share)))
    }

    private fun actionVisitPagePrivivik() {
        val fackbookUrl = "https://www.facebook.com/dictionarypage"
        // Starts with the web URL and switches to the app deep link only when getPackageInfo finds
        // the app's package; a NameNotFoundException keeps the web URL.
        var facebookId = fackbookUrl
        var intent: Intent
        try {
            requireContext().packageManager.getPackageInfo("com.facebook.katana", 0)
            facebookId = "fb://page/000000000000000"
        } catch (e: PackageManager.NameNotFoundException) {
        }
        intent = Intent(Intent.ACTION_VIEW, Uri.parse(facebookId))
        startActivity(intent)
    }

    /**
     * CODE_SPEECH is matched in onActivityResult and CAMERA_PERMISSIONS_REQUEST in
     * onRequestPermissionsResult.
     */
    companion object {
        private const val CODE_SPEECH: Int = 1
        const val CAMERA_PERMISSIONS_REQUEST = 68
    }
}
