/*
 * Shows Japanese-to-Japanese dictionary results for the query held in the shared SearchViewModel.
 * It loads the selected source's search page into a WebView, or, when the WebView layout cannot be
 * inflated, shows a RecyclerView list fed by JaJaAdapter. onCreateView picks the layout and sets
 * the companion flag isList, then initUi wires the matching views, the source picker and
 * pull-to-refresh before it observes mJaJas. A LOADING emission with network available starts a
 * page load in WebView mode or the refresh spinner in list mode; SUCCESS fills the adapter and
 * other statuses show a hint message. The inner WebViewClient blanks requests that AdBlocker flags
 * and drives the spinner from page start and finish.
 */
package com.privivik.japanese.fragment.search

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.privivik.japanese.R
import com.privivik.japanese.activity.word.PlusActivity
import com.privivik.japanese.adapter.JaJaAdapter
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.listener.AddWordCallback
import com.privivik.japanese.listener.SearchCallback
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.listener.StringCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.model.json.JaJaJsonObject
import com.privivik.japanese.utils.AdBlocker
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.search.DialogHelper

/**
 * Implements OnScrollChangedListener so that scrolling the WebView can turn pull-to-refresh on or
 * off.
 */
class JaJaFragment : BaseFragment(), ViewTreeObserver.OnScrollChangedListener {

    /**
     * Scoped to the activity, so mQuery, lastQueryJaJa and mJaJas are shared with any other
     * fragment of the same activity that uses SearchViewModel this way.
     */
    private val viewModel by activityViewModels<SearchViewModel>()
    /**
     * Stays null in list mode and is set back to null in onDestroyView, so every use goes through
     * a null check or a safe call.
     */
    internal var webView: WebView? = null
    /**
     * Created once and kept across view recreation; setupAdapter only swaps its items afterwards.
     */
    private var adapter: JaJaAdapter? = null
    private var wordRv: RecyclerView? = null
    private lateinit var hintTv: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private var textSource: TextView? = null

    private val searchImageCallback by lazy {
        object : StringCallback {
            override fun execute(str: String) {
                // requireContext is read when the callback runs, not when the lazy object is
                // built, so it throws if the fragment is detached at that moment.
                DialogHelper.showDialogSearchImage(requireContext(), str, preferencesHelper.regexLinkImage)
            }
        }
    }

    private val addWordCallback by lazy {
        object : AddWordCallback {
            override fun execute(
                id: Int?,
                word: String,
                mean: String,
                phonetic: String?,
                type: String,
                favorite: Int?
            ) {
                val intent = Intent(context, PlusActivity::class.java)
                val bundle = Bundle()
                // Blank words open nothing. Otherwise the type is always sent as "jaja" and
                // favorite as 0, whatever was passed in, while a null id becomes -1 and a null
                // phonetic becomes an empty string.
                if (word.trim().isNotEmpty()) {
                    bundle.putString("word", word)
                    bundle.putString("mean", mean)
                    bundle.putString("phonetic", phonetic ?: "")
                    bundle.putString("type", "jaja")
                    bundle.putInt("id", id ?: -1)
                    bundle.putInt("favorite", 0)
                    // The fields travel as one nested bundle under the key "PlusActivity", so the
                    // receiving activity must unwrap that bundle rather than read separate extras.
                    intent.putExtra("PlusActivity", bundle)
                    startActivity(intent)
                }
            }
        }
    }

    private val speakTextCallback by lazy {
        object : SpeakCallback {
            override fun onSpeak(text: String, isJapanese: Boolean, languageCode: String?) {
                viewModel.onSpeak(text, isJapanese, languageCode)
            }

            override fun setSpeakListener(speakListener: VoidCallback?) {
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // isList records which layout was inflated, and initUi and loadDatas read it to look up
        // the matching views.
        val view: View = try {
            isList = false
            inflater.inflate(R.layout.fragment_jaja, container, false)
        } catch (e: Exception) {
            // WebView could not be inflated: fall back to the plain list layout
            isList = true
            trackEvent("error", "webview_jaja", e.message.toString())
            inflater.inflate(R.layout.fragment_search_list, container, false)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        initUi(view)

    }

    private fun initUi(view: View) {
        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        hintTv = view.findViewById(R.id.hintTv)
        // WebView mode; the else branch only shows the word list.
        if (!isList) {
            webView = view.findViewById(R.id.adblock_wv)
            textSource = view.findViewById(R.id.text_source)
            webView!!.visibility = View.VISIBLE
            val webSettings = webView!!.settings
            webSettings.mediaPlaybackRequiresUserGesture = false
            webSettings.javaScriptEnabled = true
            webSettings.databaseEnabled = true
            webSettings.domStorageEnabled = true
            webSettings.setAppCacheEnabled(true)
            webSettings.loadWithOverviewMode = true
            webSettings.javaScriptCanOpenWindowsAutomatically = true
            webSettings.pluginState = WebSettings.PluginState.ON
            webSettings.allowFileAccess = true
            webSettings.setSupportZoom(true)
            // Serves cached resources whenever they exist, even expired ones, and goes to the
            // network only when nothing is cached.
            webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            webView!!.webViewClient = SSLTolerentWebViewClient(true)
            webView!!.webChromeClient = WebChromeClient()
            // Removing before adding on each attach keeps a single registration, and removing on
            // detach stops scroll callbacks once the view has left the window.
            webView!!.viewTreeObserver.addOnScrollChangedListener(this)
            webView!!.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    v.viewTreeObserver.removeOnScrollChangedListener(this@JaJaFragment)
                    v.viewTreeObserver.addOnScrollChangedListener(this@JaJaFragment)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    v.viewTreeObserver.removeOnScrollChangedListener(this@JaJaFragment)
                }
            })
            setupSource()
            // The dialog checks the saved source position. A choice stores the new position,
            // relabels the source text, reloads the page for the current query and then dismisses
            // the dialog.
            textSource!!.setOnClickListener { v: View? ->
                val builder = AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.select_source))
                builder.setSingleChoiceItems(
                    ArrayAdapter<Any?>(
                        requireContext(),
                        android.R.layout.simple_list_item_single_choice,
                        resources.getStringArray(R.array.source_arrays)
                    ),
                    preferencesHelper.sourcePosition
                ) { di: DialogInterface, i: Int ->
                    preferencesHelper.sourcePosition = i
                    setupSource()
                    if (!isList) {
                        val url = when (preferencesHelper.sourcePosition) {
                            1 -> "https://kotobank.jp/gs/?q=%s"
                            2 -> "https://www.sanseido.biz/User/Dic/Index.aspx?DORDER=&DailyEJ=checkbox&DailyJE=checkbox&DailyJJ=checkbox&TWords=%s&st=0"
                            3 -> "https://www.weblio.jp/content/%s"
                            else -> "https://dictionary.goo.ne.jp/srch/all/%s/m0u/"
                        }
                        webView?.let {
                            // The URL-encoded query replaces %s in the pattern; for example, a
                            // space in the query becomes %20 and Japanese characters become
                            // percent-encoded UTF-8 bytes.
                            it.loadUrl(String.format(url, Uri.encode(viewModel.mQuery)))
                        }
                    }
                    di.dismiss()
                }
                val dialog = builder.create()
                dialog.show()
            }
        } else {
            wordRv = view.findViewById(R.id.rv_word)
            wordRv!!.visibility = View.VISIBLE
        }

        // Runs only after every view has been looked up, because the observer writes to hintTv,
        // swipeRefresh and the list or WebView.
        loadDatas()
        swipeRefresh.setColorSchemeResources(
            R.color.holo_blue,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
        // Clears lastQueryJaJa and resends mQuery through the parent fragment if it implements
        // SearchCallback, otherwise through the host activity. With no query and no callback the
        // spinner is stopped at once so it does not keep spinning.
        swipeRefresh.setOnRefreshListener {
            viewModel.lastQueryJaJa = ""
            val parent = parentFragment
            val ctx = context
            if (parent is SearchCallback && viewModel.mQuery != null) {
                parent.onSearch(viewModel.mQuery!!, 4)
            } else if (ctx is SearchCallback && viewModel.mQuery != null) {
                ctx.onSearch(viewModel.mQuery!!, 4)
            } else {
                swipeRefresh.isRefreshing = false
            }
        }
    }

    internal fun setupSource() {
        // In list mode textSource is never looked up, so there is no label to update.
        if (textSource == null) {
            return
        }
        val textStyle = when (preferencesHelper.sourcePosition) {
            1 -> SpannableString(getString(R.string.source_, "Kotobank"))
            2 -> SpannableString(getString(R.string.source_, "Sanseido"))
            3 -> SpannableString(getString(R.string.source_, "Weblio"))
            else -> SpannableString(getString(R.string.source_, "Goo Jisho"))
        }
        val foregroundColorSpan = ForegroundColorSpan(Color.parseColor("#3367D6"))
        // Colors the text from two characters after the first colon to the end. For a label like
        // "Source: X", the colon at index 6 gives a span from 8 to 9, covering only the name. With
        // no colon, indexOf returns -1 and the span starts at 1.
        textStyle.setSpan(
            foregroundColorSpan,
            textStyle.indexOf(":") + 2,
            textStyle.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textSource!!.text = textStyle
    }

    private fun loadDatas() {
        // Bound to viewLifecycleOwner, so observation ends with the view and a recreated view
        // subscribes again.
        viewModel.mJaJas.observe(viewLifecycleOwner, { result ->
            when (result.status) {
                DataResource.Status.LOADING -> {
                    if (isNetWork(context)) {
                        // In WebView mode the LOADING state itself starts the page load and
                        // onPageStarted shows the spinner. In list mode the spinner runs until
                        // SUCCESS or an error arrives.
                        if (!isList) {
                            val url = when (preferencesHelper.sourcePosition) {
                                1 -> "https://kotobank.jp/gs/?q=%s"
                                2 -> "https://www.sanseido.biz/User/Dic/Index.aspx?DORDER=&DailyEJ=checkbox&DailyJE=checkbox&DailyJJ=checkbox&TWords=%s&st=0"
                                3 -> "https://www.weblio.jp/content/%s"
                                else -> "https://dictionary.goo.ne.jp/srch/all/%s/m0u/"
                            }
                            webView?.let {
                                it.loadUrl(String.format(url, Uri.encode(viewModel.mQuery)))
                            }
                        } else {
                            if (!swipeRefresh.isRefreshing) {
                                swipeRefresh.isRefreshing = true
                            }
                        }
                    } else {
                        // Offline: the stored last query is cleared, the spinner stops and the
                        // user is told to pull down to retry.
                        viewModel.lastQueryJaJa = ""
                        if (swipeRefresh.isRefreshing) swipeRefresh.isRefreshing = false
                        showMessage(getString(R.string.no_internet_pull_down))
                    }
                    trackScreen("Ja-Ja Dict", "JaJaFragment")
                }
                DataResource.Status.SUCCESS -> {
                    if (swipeRefresh.isRefreshing) swipeRefresh.isRefreshing = false
                    val data = result?.data
                    // A null or empty list shows the no-result hint. In WebView mode wordRv is
                    // null, so setupAdapter builds the adapter without attaching it to any view.
                    if (data.isNullOrEmpty()) {
                        showMessage(getString(R.string.no_result))
                    } else {
                        if (hintTv.visibility != View.GONE) hintTv.visibility =
                            View.GONE
                        hideMessage()
                        setupAdapter(data)
                    }
                }
                else -> {
                    if (swipeRefresh.isRefreshing) swipeRefresh.isRefreshing = false
                    if (isNetWork(context)) {
                        showMessage(
                            result.message.let {
                                // A null or empty error message falls back to the generic text.
                                return@let if (it.isNullOrEmpty()) getString(R.string.something_went_wrong) else it
                            }
                        )
                    } else {
                        showMessage(getString(R.string.no_internet_pull_down))
                    }
                    // Cleared on every non-LOADING, non-SUCCESS status, the same as in the offline
                    // LOADING path.
                    viewModel.lastQueryJaJa = ""
                }
            }
        })
    }

    private fun setupAdapter(data: List<JaJaJsonObject.Datum>) {
        // The first result set creates the adapter with the three callbacks; later sets only
        // replace items and redraw.
        if (adapter == null) {
            adapter = JaJaAdapter(data, speakTextCallback, searchImageCallback, addWordCallback)
            wordRv?.adapter = adapter
        } else {
            adapter?.apply {
                items = data
                notifyDataSetChanged()
            }
            // A view made again gets the kept adapter.
            if (wordRv?.adapter !== adapter) wordRv?.adapter = adapter
        }
        // Each new result set starts at its first entry instead of keeping the old scroll offset.
        wordRv?.scrollToPosition(0)
    }


    private fun showMessage(msg: String) {
        hintTv.text = msg
        // Centers the hint and shows it only if it is hidden, leaving the view unchanged when it
        // is already visible.
        hintTv.apply {
            gravity = Gravity.CENTER
            if (visibility != View.VISIBLE) visibility =
                View.VISIBLE
        }
    }

    private fun hideMessage() {
        if (hintTv.visibility != View.GONE) hintTv.visibility =
            View.GONE
    }

    override fun onDestroyView() {
        // The WebView belongs to this view, so it is released together with it.
        webView?.stopLoading()
        webView?.removeAllViews()
        webView?.onPause()
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    override fun onScrollChanged() {
        if (webView != null) {
            // Pull-to-refresh is allowed only at the top of the page. At scrollY 120 it is
            // disabled, so a downward swipe scrolls the page instead of refreshing.
            swipeRefresh.isEnabled = webView!!.scrollY == 0
        }
    }

    /**
     * Inner, so page events can reach swipeRefresh and hideMessage of the enclosing fragment.
     */
    private inner class SSLTolerentWebViewClient internal constructor(adBlockEnabled: Boolean) :
        WebViewClient() {
        /**
         * Caches the AdBlocker verdict per URL so each URL is checked once. Both request hooks run
         * off the UI thread, so every access is synchronized on the map, and entries are kept for
         * the client's lifetime.
         */
        private val mLoadedUrls = HashMap<String, Boolean>()
        private val mAdBlockEnabled: Boolean

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            if (request != null && request.url != null && mAdBlockEnabled) {
                val url = request.url.toString()
                var ad: Boolean = false
                synchronized(mLoadedUrls) {
                    if (!mLoadedUrls.containsKey(url)) {
                        ad = AdBlocker.isAd(url)
                        mLoadedUrls[url] = ad
                    } else {
                        ad = mLoadedUrls[url]!!
                    }
                }
                // A flagged URL gets AdBlocker's empty resource instead of a network response; any
                // other URL takes the default handling.
                return if (ad) AdBlocker.createEmptyResource() else super.shouldInterceptRequest(
                    view,
                    request
                )
            }
            return super.shouldInterceptRequest(view, request)
        }

        /**
         * The string-URL overload shares the same cache; an entry that reads back as null counts
         * as not an ad.
         */
        override fun shouldInterceptRequest(view: WebView, url: String?): WebResourceResponse? {
            if (url != null && mAdBlockEnabled) {
                var ad: Boolean = false
                synchronized(mLoadedUrls) {
                    if (!mLoadedUrls.containsKey(url)) {
                        ad = AdBlocker.isAd(url)
                        mLoadedUrls.put(url, ad)
                    } else {
                        ad = mLoadedUrls[url] ?: false
                    }
                }
                return if (ad) AdBlocker.createEmptyResource() else super.shouldInterceptRequest(
                    view,
                    url
                )
            }
            return super.shouldInterceptRequest(view, url)
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Each page start shows the spinner, including redirects and loads started by the
            // source dialog.
            if (!swipeRefresh.isRefreshing) {
                swipeRefresh.isRefreshing = true
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            if (swipeRefresh.isRefreshing) {
                swipeRefresh.isRefreshing = false
            }
            // Clears any hint left over from an earlier error once a page has loaded.
            hideMessage()
        }

        init {
            mAdBlockEnabled = adBlockEnabled
        }
    }

    companion object {
        /**
         * Held in the companion, so a single flag is shared by every instance and is overwritten
         * each time a view is inflated.
         */
        var isList = false
    }
}
