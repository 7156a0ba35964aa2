/*
 * Displays dictionary search results from the shared SearchViewModel in a RecyclerView, and falls
 * back to machine translation when no direct match arrives. loadWord observes the view model's
 * word resource and switches the spinner, the hint text, the base-form card and the list. When the
 * first result isn't a MATCHES entry, or the list is empty, and a network is available,
 * autoTranslate asks the view model for a translation. Its one-shot observer puts an
 * AUTO_TRANSLATE row at the top and, for queries of eight or more characters, requests grammar
 * analysis that is inserted just below that row. Row actions from WordAdapter come back through
 * the callback objects, which open activities, dialogs or the clipboard, or forward searches to
 * the parent fragment or host activity.
 */
package com.privivik.japanese.fragment.search

import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.privivik.japanese.R
import com.privivik.japanese.adapter.WordAdapter
import com.privivik.japanese.activity.account.LoginActivity
import com.privivik.japanese.activity.search.AnalyticsSentenceActivity
import com.privivik.japanese.activity.word.AddNoteActivity
import com.privivik.japanese.activity.word.PlusActivity
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.listener.AddWordCallback
import com.privivik.japanese.listener.ExampleCallback
import com.privivik.japanese.listener.MoreContributeCallback
import com.privivik.japanese.listener.SearchCallback
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.listener.StringCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.model.RESULT_TYPE
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.model.json.Translation
import com.privivik.japanese.model.json.ListContributeJsonObject
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.eventbust.EventLoginHelper
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.search.DialogHelper

/**
 * Implements View.OnClickListener only for the base-form close button.
 */
class JaViFragment : BaseFragment(), View.OnClickListener {
    /**
     * The only list state kept here; null until the first results arrive and again after the view
     * goes, so every use goes through ?. or a null check first.
     */
    private var adapter: WordAdapter? = null
    /**
     * Scoped to the host activity, so mQuery, lastQueryJavi and the LiveData observed here are
     * shared with anything else in that activity that asks for SearchViewModel, and they outlive
     * this fragment's view.
     */
    private val viewModel: SearchViewModel by activityViewModels()

    /**
     * One-shot observer for grammar-analysis results: it inserts them and then unregisters itself,
     * even when the list is null or empty. Being a single lazy instance lets removeObserver find
     * the same object that observe registered.
     */
    private val observeGrammarAnalytics: Observer<List<Word>> by lazy {
        object : Observer<List<Word>> {
            override fun onChanged(t: List<Word>?) {
                val _adapter = adapter
                if (!t.isNullOrEmpty() && _adapter != null) {
                    when {
                        // The first row is normally the AUTO_TRANSLATE row that observeTranslate
                        // put at index 0, so analysis rows go just below it; e.g. list [T, x] with
                        // results [a, b] becomes [T, a, b, x], reported as two items inserted at
                        // 1.
                        _adapter.words.isNotEmpty() -> {
                            _adapter.words.addAll(1, t)
                            _adapter.notifyItemRangeInserted(1, t.size)
                        }
                        else -> {
                            _adapter.words.addAll(0, t)
                            _adapter.notifyItemRangeInserted(0, t.size)
                        }
                    }
                }
                viewModel.mGrammarAnalytics?.removeObserver(observeGrammarAnalytics)
            }
        }
    }

    /**
     * One-shot observer for the translation requested by autoTranslate; it stops the spinner that
     * loadWord left running, turns the sentences into a single AUTO_TRANSLATE Word and removes
     * itself from viewModel.translation.
     */
    private val observeTranslate: Observer<Translation?> by lazy {
        object : Observer<Translation?> {
            override fun onChanged(t: Translation?) {
                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                        false
                }
                val listSentences = t?.sentences
                if (listSentences.isNullOrEmpty()) {
                    // A failed translation replaces the list with an error only when no dictionary
                    // rows are shown, so existing results stay visible.
                    if (adapter?.words.isNullOrEmpty()) {
                        showMessage(getString(R.string.error_auto_translate))
                    }
                } else {
                    val builder = StringBuilder()
                    val builderPhonetic = StringBuilder()
                    // Pieces are joined with no separator: only sentences with a non-empty orig
                    // add their trans, and any non-blank srcTranslit adds to the phonetic. E.g.
                    // sentences (orig "A", trans "x") and (orig "", trans "y") give mean "x".
                    listSentences.forEach {
                        if (!it.orig.isNullOrEmpty()) builder.append(it.trans)
                        if (!it.srcTranslit.isNullOrBlank()) builderPhonetic.append(it.srcTranslit)
                    }
                    val mean = builder.toString()
                    val phonetic = builderPhonetic.toString()
                    val word = Word()
                    word.word = viewModel.mQuery
                    word.type = RESULT_TYPE.AUTO_TRANSLATE
                    word.mean = mean
                    word.phonetic = phonetic
                    // No adapter means no dictionary rows were bound for this view, so the
                    // translated row becomes the whole list; otherwise it goes ahead of the
                    // existing rows and the list scrolls up to show it.
                    if (adapter == null) {
                        val listWord = ArrayList<Word>()
                        listWord.add(word)
                        setAdapter(listWord)
                    } else {
                        adapter!!.words.add(0, word)
                        adapter!!.notifyItemRangeInserted(0, 1)
                        requireView().findViewById<RecyclerView>(R.id.wordRv)
                            .scrollToPosition(0)
                    }
                    // Longer queries are also sent for grammar analysis
                    val query = viewModel.mQuery
                    // Length counts characters, so 日本語を勉強しています (11 characters) is analysed while a
                    // 7-character query is not. mGrammarAnalytics is read after analyticsGrammar
                    // returns, so the observer attaches to whatever LiveData that call leaves
                    // there.
                    if (!query.isNullOrBlank() && query.length >= 8) {
                        viewModel.analyticsGrammar(query)
                        viewModel.mGrammarAnalytics?.observe(
                            viewLifecycleOwner,
                            observeGrammarAnalytics
                        )
                    }
                }
                // After the first delivery this observer is no longer attached, so each
                // autoTranslate call registers it again.
                viewModel.translation?.removeObserver(this)
            }
        }
    }

    /**
     * Forwards row speech requests, with their Japanese flag and language code, to
     * viewModel.onSpeak.
     */
    private val speakTextCallback: SpeakCallback by lazy {
        object : SpeakCallback {
            override fun onSpeak(text: String, isJapanese: Boolean, languageCode: String?) {
                viewModel.onSpeak(text, isJapanese, languageCode)
            }

            override fun setSpeakListener(speakListener: VoidCallback?) {

            }
        }
    }

    /**
     * Opens LoginActivity when the adapter invokes it.
     */
    private val logInCallback: VoidCallback by lazy {
        object : VoidCallback {
            override fun execute() {
                startActivity(Intent(context, LoginActivity::class.java))
            }
        }
    }

    /**
     * Image search needs a network: with one, a dialog is shown for the tapped text using the
     * image-link regex stored in preferences; without one, only a short toast appears.
     */
    private val searchImageCallback: StringCallback by lazy {
        object : StringCallback {
            override fun execute(str: String) {
                if (context.isNetWork()) {
                    DialogHelper.showDialogSearchImage(
                        requireContext(),
                        str,
                        preferencesHelper.regexLinkImage
                    )
                } else {
                    Toast.makeText(
                        context,
                        R.string.error_no_internet_connect_continue,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Shows the full contribution list in a dialog, passing the stored user id along with the
     * results.
     */
    private val moreContributeCallback: MoreContributeCallback by lazy {
        object : MoreContributeCallback {
            override fun execute(results: List<ListContributeJsonObject.Result>) {
                DialogHelper.showMoreContribute(
                    requireContext(),
                    results,
                    preferencesHelper.userId
                )
            }
        }
    }

    /**
     * Opens PlusActivity with the row's data bundled under the key "PlusActivity" and request code
     * 11; a blank or whitespace-only word opens nothing. A null id and favorite become -1 and 0,
     * and a null phonetic becomes an empty string, so every key is always present in the bundle.
     */
    private val addWordCallback: AddWordCallback by lazy {
        object : AddWordCallback {
            override fun execute(
                id: Int?,
                word: String,
                mean: String,
                phonetic: String?,
                type: String,
                favorite: Int?
            ) {
                val i = Intent(context, PlusActivity::class.java)
                val b = Bundle()
                if (word.trim().isNotEmpty()) {
                    b.putString("word", word)
                    b.putString("mean", mean)
                    b.putString("phonetic", phonetic ?: "")
                    b.putString("type", type)
                    b.putInt("id", id ?: -1)
                    b.putInt("favorite", favorite ?: 0)
                    i.putExtra("PlusActivity", b)
                    startActivityForResult(i, 11)
                }
            }
        }
    }

    /**
     * Opens AddNoteActivity with request code 12, only for rows that have an id. The type argument
     * is sent as the "note" extra. A phonetic of exactly "vija" sets the int type to -1 and sends
     * no phonetic; any other value sets type 0 and includes it.
     */
    private val addNoteCallback: AddWordCallback by lazy {
        object : AddWordCallback {
            override fun execute(
                id: Int?,
                word: String,
                mean: String,
                phonetic: String?,
                type: String,
                favorite: Int?
            ) {
                val i = Intent(context, AddNoteActivity::class.java)
                val b = Bundle()
                if (id != null) {
                    b.putString("word", word)
                    b.putString("mean", mean)
                    when {
                        phonetic == "vija" -> b.putInt("type", -1)
                        else -> {
                            b.putInt("type", 0)
                            b.putString("phonetic", phonetic ?: "")
                        }
                    }
                    b.putString("note", type)
                    b.putInt("id", id)
                    b.putInt("favorite", favorite ?: 0)
                    i.putExtra("AddNoteActivity", b)
                    startActivityForResult(i, 12)
                }
            }
        }
    }

    /**
     * Forwards a search to the parent fragment if it implements SearchCallback, otherwise to the
     * host context; if neither does, the call is dropped.
     */
    private val searchCallback: SearchCallback by lazy {
        object : SearchCallback {
            override fun onSearch(query: String, page: Int) {
                when {
                    parentFragment is SearchCallback -> {
                        (parentFragment as SearchCallback).onSearch(query, page)
                    }
                    context is SearchCallback -> {
                        (context as SearchCallback).onSearch(query, page)
                    }
                }
            }
        }
    }

    /**
     * Copies the text as a plain-text clip labelled with R.string.copy, setting it as the primary
     * clip, then confirms with a toast.
     */
    private val copyCallback: StringCallback by lazy {
        object : StringCallback {
            override fun execute(str: String) {
                val lable = getString(R.string.copy)
                val clipboard =
                    requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val mean = ClipData.newPlainText(lable, str)
                clipboard.setPrimaryClip(mean)
                Toast.makeText(context, getString(R.string.copy_done), Toast.LENGTH_SHORT).show()
            }

        }
    }

    /**
     * Opens AnalyticsSentenceActivity with the sentence and its meaning as the SENTENCE and MEAN
     * extras.
     */
    private val analyticsCallback: ExampleCallback by lazy {
        object : ExampleCallback {
            override fun execute(content: String, mean: String) {
                val intent = Intent(context, AnalyticsSentenceActivity::class.java)
                intent.putExtra("SENTENCE", content)
                intent.putExtra("MEAN", mean)
                startActivity(intent)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_javi, container, false)
    }

    /**
     * initUi runs here because it needs requireView() and viewLifecycleOwner, which are only
     * available once onCreateView has returned the view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
    }

    /**
     * Wires the close button and pull-to-refresh, then starts observing results; loadWord is
     * called inside the apply block but uses nothing from it.
     */
    private fun initUi() {
        requireView().findViewById<ImageButton>(R.id.btnCloseBaseform).setOnClickListener(this)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).apply {
            setColorSchemeResources(
                R.color.holo_blue,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
            )
            // Pull-to-refresh clears lastQueryJavi and re-runs the current query at page 0 through
            // the parent fragment or the host activity. If there is no query or no SearchCallback,
            // the spinner is switched off at once so it doesn't keep spinning.
            setOnRefreshListener {
                viewModel.lastQueryJavi = ""
                when {
                    parentFragment is SearchCallback && viewModel.mQuery != null -> {
                        (parentFragment as SearchCallback).onSearch(viewModel.mQuery!!, 0)
                    }
                    this@JaViFragment.context is SearchCallback && viewModel.mQuery != null -> {
                        (this@JaViFragment.context as SearchCallback).onSearch(viewModel.mQuery!!, 0)
                    }
                    else -> {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).apply {
                            isRefreshing = false
                        }
                    }
                }
            }
            loadWord()
        }
    }

    /**
     * Only the base-form card's close button is handled; all other views are ignored.
     */
    override fun onClick(v: View?) {
        if (v != null && v.id == R.id.btnCloseBaseform) {
            requireView().findViewById<CardView>(R.id.cardViewBaseForm).apply {
                visibility = View.GONE
            }
        }
    }

    /**
     * Observes the shared word resource for the lifetime of the view; each emission updates the
     * spinner, the hint, the base-form card and the list.
     */
    private fun loadWord() {
        viewModel.mWords.observe(viewLifecycleOwner, {
            when (it.status) {
                // LOADING only starts the spinner. It stops later on a MATCHES result, in the
                // offline or error branches, or in observeTranslate.
                DataResource.Status.LOADING -> {
                    if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing.not()) {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).apply {
                            isRefreshing = true
                        }
                    }
                }
                // Each success first resets the layout to list-visible with the base-form card
                // hidden, so a card from the previous query doesn't linger.
                DataResource.Status.SUCCESS -> {
                    if (requireView().findViewById<RelativeLayout>(R.id.containerRl).visibility != View.VISIBLE) {
                        requireView().findViewById<RelativeLayout>(R.id.containerRl).visibility =
                            View.VISIBLE
                    }
                    if (requireView().findViewById<TextView>(R.id.hintTv).visibility != View.GONE)
                        requireView().findViewById<TextView>(R.id.hintTv).visibility =
                            View.GONE
                    if (requireView().findViewById<CardView>(R.id.cardViewBaseForm).visibility != View.GONE) {
                        requireView().findViewById<CardView>(R.id.cardViewBaseForm).visibility =
                            View.GONE
                    }
                    val data = it.data
                    if (!data.isNullOrEmpty()) {
                        // A first row typed MATCHES counts as a direct hit: its base form, if
                        // present, is shown in the card and the spinner stops. Any other first row
                        // triggers machine translation, which keeps the spinner running until
                        // observeTranslate turns it off.
                        if (data[0].type != null && data[0].type == RESULT_TYPE.MATCHES) {
                            if (!data[0].wordBaseForm.isNullOrEmpty()) {
                                requireView().findViewById<TextView>(R.id.baseFormTv)
                                    .apply {
                                        text = getString(
                                            R.string.word_baseform,
                                            viewModel.mQuery,
                                            data[0].wordBaseForm
                                        )
                                    }
                                if (requireView().findViewById<CardView>(R.id.cardViewBaseForm).visibility != View.VISIBLE) {
                                    requireView().findViewById<CardView>(R.id.cardViewBaseForm).visibility =
                                        View.VISIBLE
                                }
                            }
                            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing) {
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
                                    .apply {
                                        isRefreshing = false
                                    }
                            }
                        } else {
                            // When offline, the hint message is shown, yet the rows are still
                            // loaded into the adapter below.
                            if (context.isNetWork()) {
                                autoTranslate()
                            } else {
                                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing) {
                                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
                                        .apply {
                                            isRefreshing = false
                                        }
                                }
                                showMessage(
                                    getString(
                                        R.string.not_result_for_,
                                        getString(R.string.suggestion_search_word)
                                    )
                                )
                            }
                        }
                        // Rows are set in every non-empty case, before the translated row can
                        // arrive, so observeTranslate inserts its row above them.
                        setAdapter(data)
                        requireView().findViewById<RecyclerView>(R.id.wordRv)
                            .scrollToPosition(0)
                    } else {
                        // When online, the old rows are cleared first, so the row that
                        // observeTranslate inserts stands alone.
                        if (context.isNetWork()) {
                            adapter?.apply {
                                clearQueue()
                                words.clear()
                                notifyDataSetChanged()
                            }
                            autoTranslate()
                        } else {
                            // When offline with no rows, lastQueryJavi is cleared, the same as in
                            // the error branch.
                            viewModel.lastQueryJavi = ""
                            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing) {
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
                                    .apply {
                                        isRefreshing = false
                                    }
                            }
                            showMessage(
                                getString(
                                    R.string.not_result_for_,
                                    getString(R.string.suggestion_search_word)
                                )
                            )
                        }
                    }
                }
                else -> {
                    // Any other status is treated as an error: lastQueryJavi is cleared, the
                    // spinner stops, and the resource's message, or a generic one when that is
                    // empty, replaces the list.
                    viewModel.lastQueryJavi = ""
                    if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing) {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
                            .apply {
                                isRefreshing = false
                            }
                    }
                    val message = it.message
                    showMessage(
                        if (message.isNullOrEmpty()) getString(R.string.something_went_wrong)
                        else message
                    )
                }
            }
            // Runs for every emission, LOADING included.
            trackScreen("Word Search", "JaviFragment")
        })
    }

    /**
     * Hides the results container and shows the text centred in hintTv; each property is written
     * only when it differs.
     */
    private fun showMessage(str: String) {
        if (requireView().findViewById<RelativeLayout>(R.id.containerRl).visibility != View.GONE) requireView().findViewById<RelativeLayout>(
            R.id.containerRl
        ).visibility = View.GONE
        if (requireView().findViewById<TextView>(R.id.hintTv).visibility != View.VISIBLE) requireView().findViewById<TextView>(
            R.id.hintTv
        ).visibility = View.VISIBLE
        if (requireView().findViewById<TextView>(R.id.hintTv).gravity != Gravity.CENTER) requireView().findViewById<TextView>(
            R.id.hintTv
        ).gravity = Gravity.CENTER
        requireView().findViewById<TextView>(R.id.hintTv).text = str
    }

    /**
     * The first call builds the WordAdapter around a mutable copy of the list with all row
     * callbacks and attaches it. Later calls keep that adapter, call clearQueue, and swap in the
     * new rows with a full refresh.
     */
    private fun setAdapter(list: List<Word>) {
        if (adapter == null) {
            adapter = WordAdapter(
                requireContext(),
                list.toMutableList(),
                searchCallback,
                analyticsCallback,
                speakTextCallback,
                logInCallback,
                searchImageCallback,
                addWordCallback,
                moreContributeCallback,
                addNoteCallback,
                copyCallback
            )
            requireView().findViewById<RecyclerView>(R.id.wordRv).adapter = adapter
        } else {
            adapter!!.apply {
                clearQueue()
                words.clear()
                words.addAll(list)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Picks the direction from the query: Japanese text goes from "ja" to MyDatabase.tranToCode,
     * and anything else goes from tranToCode to "ja". If tranToCode is itself "ja", a non-Japanese
     * query goes "ja" to "ja". A null or blank query does nothing and leaves the spinner as it is.
     */
    private fun autoTranslate() {
        if (viewModel.mQuery.isNullOrBlank().not()) {
            var fromLang: String = if (LanguageHelper.isJapanese(viewModel.mQuery)) "ja" else MyDatabase.tranToCode
            var toLang: String = if (fromLang == "ja") MyDatabase.tranToCode else "ja"
            viewModel.translate(fromLang, toLang, viewModel.mQuery!!.trim())
            // Registered after translate, so the observer watches the LiveData that the call
            // leaves in viewModel.translation.
            viewModel.translation?.observe(viewLifecycleOwner, observeTranslate)
        }
    }

    /**
     * Also drops the adapter reference here, so no adapter outlives the fragment.
     */
    override fun onDestroy() {
        adapter = null
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Detaching lets the adapter quit its threads; the next result builds a new one.
        requireView().findViewById<RecyclerView>(R.id.wordRv).adapter = null
        adapter = null
        super.onDestroyView()
    }

    /**
     * Results from PlusActivity (11) and AddNoteActivity (12) update the matching row by id. A
     * missing ID extra reads as -1 and is ignored, and nothing happens when no adapter exists.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            11 -> {
                if (resultCode == RESULT_OK && data != null) {
                    val id = data.getIntExtra("ID", -1)
                    val favorite = data.getIntExtra("FAVORITE", 0)
                    if (id >= 0) {
                        adapter?.setFavorite(favorite, id)
                    }
                }
            }
            12 -> {
                if (resultCode == RESULT_OK && data != null) {
                    val id = data.getIntExtra("ID", -1)
                    val note = data.getStringExtra("NOTE")
                    if (id >= 0) {
                        adapter?.setNote(id, note)
                    }
                }
            }
        }
    }

    /**
     * Re-binds every row when an EventLoginHelper event arrives; does nothing if no adapter
     * exists.
     */
    fun onEventMainThread(event: EventLoginHelper) {
        adapter?.notifyDataSetChanged()
    }
}
