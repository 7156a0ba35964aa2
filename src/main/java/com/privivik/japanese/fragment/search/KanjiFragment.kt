/*
 * Shows the details of kanji search results that the activity-scoped SearchViewModel publishes. A
 * new kanji list resets the screen to its first entry, and tapping an entry in the horizontal list
 * shows that entry instead. Both paths go through setKanjiUi, which fills every section: text
 * fields, stroke drawing, compound words, examples, the user's note, the community contributions
 * and a native ad. Background work (note loading and contribute requests) is collected in one
 * CompositeDisposable. That disposable is cleared each time another kanji is shown and when the
 * view is destroyed, so older responses cannot write into the current screen.
 */
package com.privivik.japanese.fragment.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.privivik.japanese.R
import com.privivik.japanese.activity.account.LoginActivity
import com.privivik.japanese.activity.word.AddNoteActivity
import com.privivik.japanese.activity.word.PlusActivity
import com.privivik.japanese.adapter.ContributeAdapter
import com.privivik.japanese.adapter.ExampleKanjiAdapter
import com.privivik.japanese.adapter.KanjiAdapter
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.google.ads.AdNativeMedium
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.listener.SearchCallback
import com.privivik.japanese.model.data.Kanji
import com.privivik.japanese.model.json.CompDetailJsonObject
import com.privivik.japanese.model.json.ContributeJsonObject
import com.privivik.japanese.model.json.ExampleKanji
import com.privivik.japanese.model.json.ListContributeJsonObject
import com.privivik.japanese.utils.collapse
import com.privivik.japanese.utils.expand
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.eventbust.EventLoginHelper
import com.privivik.japanese.utils.search.DialogHelper
import com.privivik.japanese.utils.search.GetContributeHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.fragment_kanji.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

class KanjiFragment : BaseFragment(), View.OnClickListener {

    val viewModel: SearchViewModel by activityViewModels()
    private var kanji: Kanji? = null
    /**
     * Split parts of the shown kanji's detail text: detail_less is always visible, detail_more
     * sits in the collapsible view. Both are rebuilt by setKanjiUi, with each "##" turned into a
     * line break.
     */
    private var detail_less: String? = null
    private var detail_more: String? = null

    /**
     * Holds the note lookup and every contribute request for the shown kanji. It is cleared, not
     * disposed, when the kanji or the view changes so it can keep taking new work, and disposed
     * only in onDestroy.
     */
    private val disposable = CompositeDisposable()
    /**
     * The callback's integer is a position in mKanjis, not a database id; it becomes
     * currentPosition and the adapter's highlighted position. If the list has no value yet, the
     * tap does nothing.
     */
    private val itemKanjiClick: IntegerCallback by lazy {
        object : IntegerCallback {
            override fun execute(wordId: Int) {
                val it = viewModel.mKanjis.value ?: return
                currentPosition = wordId
                setKanjiUi(it[wordId])
                kanjiAdpater?.setCurrentPos(wordId)
            }
        }
    }

    /**
     * Index into mKanjis of the kanji on screen. It is set to 0 for every new list and moved by
     * list taps.
     */
    var currentPosition = 0
    var kanjiAdpater: KanjiAdapter? = null
    var exampleAdapter: ExampleKanjiAdapter? = null
    /**
     * Last contribute list received for the shown kanji. addContribute appends to it locally, and
     * the send button and the input's focus listener read the user's own entry from it.
     */
    private var contributes: ListContributeJsonObject? = null
    /**
     * Used only when a kanji carries no stored examples and the view model has to search for them.
     * The lazy property makes every observe call reuse this one instance.
     */
    val observeExampleKanjis by lazy {
        object : Observer<List<ExampleKanji>> {
            override fun onChanged(list: List<ExampleKanji>?) {
                if (list != null && list.isNotEmpty()) {
                    if (exampleAdapter == null) {
                        exampleAdapter = ExampleKanjiAdapter(
                            preferencesHelper,
                            list,
                            itemExampleClick
                        )
                        recyclerViewExample.run {
                            setHasFixedSize(true)
                            adapter = exampleAdapter
                        }
                    } else {
                        // An existing adapter keeps its identity, and only its items are swapped,
                        // so its click callback and settings carry over.
                        exampleAdapter?.run {
                            items.clear()
                            items.addAll(list)
                            notifyDataSetChanged()
                        }
                        // A view made again gets the kept adapter.
                        if (recyclerViewExample.adapter !== exampleAdapter) recyclerViewExample.adapter = exampleAdapter
                    }
                    cardViewExample.visibility = View.VISIBLE
                } else {
                    // An empty or null result hides the example card entirely.
                    cardViewExample.visibility = View.GONE
                }
            }
        }
    }
    /**
     * Compound words and example entries both use this callback. When the host activity does not
     * implement SearchCallback, the tap is ignored.
     */
    val itemExampleClick: SearchCallback by lazy {
        object : SearchCallback {
            override fun onSearch(query: String, type: Int) {
                // Hand the tapped word to the host screen's search
                (activity as? SearchCallback)?.onSearch(query, type)
            }

        }
    }
    /**
     * Found in initUi and passed to the ad loader again each time a kanji is shown.
     */
    var adsCv: CardView? = null
    var adView: UnifiedNativeAdView? = null

    /**
     * Created on the first setKanjiUi call and reused after that; it is released in onDestroy.
     */
    private var adNativeMedium: AdNativeMedium? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_kanji, container, false)

    /**
     * initUi must run first: it binds the ad views and listeners, which setKanjiUi later relies on
     * when the observer delivers a list.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi(view)
        setupUi()
    }

    private fun setupUi() {
        // Tied to the view lifecycle owner, so a recreated view receives the current list again
        // and redraws from its first kanji.
        viewModel.mKanjis.observe(viewLifecycleOwner,
            object : Observer<List<Kanji>?> {
                override fun onChanged(list: List<Kanji>?) {
                    if (list?.isNotEmpty() == true) {
                        // Every new list starts at its first entry, even if another position was
                        // chosen in the previous list.
                        currentPosition = 0
                        setKanjiUi(list[0])
                        // With a single result there is nothing to choose between, so the
                        // horizontal kanji list is hidden.
                        if (list.size <= 1) {
                            cardViewKanjis.visibility = View.GONE
                        } else {
                            cardViewKanjis.visibility = View.VISIBLE
                        }
                        // The adapter is built once. Later lists replace its items and reset its
                        // highlight to position 0.
                        if (kanjiAdpater == null) {
                            kanjiAdpater =
                                KanjiAdapter(list, false, itemKanjiClick, 0)
                            recyclerViewKanji.run {
                                setHasFixedSize(true)
                                adapter = kanjiAdpater
                            }
                        } else {
                            kanjiAdpater?.run {
                                items = list
                                currentPos = 0
                                notifyDataSetChanged()
                                // After the view is recreated the RecyclerView is new and has no
                                // adapter, so the kept one is attached again.
                                if (recyclerViewKanji.adapter == null) {
                                    recyclerViewKanji.adapter =
                                        kanjiAdpater
                                }
                            }
                        }
                    } else {
                        // No result: the centered hint names the kanji search and the whole detail
                        // area is hidden.
                        if (hintTv.visibility != View.VISIBLE) {
                            hintTv.visibility = View.VISIBLE
                        }
                        if (hintTv.gravity != Gravity.CENTER) {
                            hintTv.gravity = Gravity.CENTER
                        }
                        if (nestedScrollView.visibility != View.GONE) {
                            nestedScrollView.visibility = View.GONE
                        }
                        hintTv.text = getString(
                            R.string.not_result_for_,
                            getString(R.string.suggestion_search_kanji)
                        )

                    }
                    // Runs on every delivery, whether or not the list is empty.
                    trackScreen("Kanji Search", "KanjiFragment")
                }
            })
    }

    /**
     * Fills every section of the screen for one kanji; it is called for the first entry of a new
     * list and for each list tap. It resets the split detail, hint and scroll, parses the compound
     * and example JSON, either shows stored examples or asks the view model for them, and then
     * reloads the note, the contributions and the ad. Every field is null-tolerant, and parse
     * failures only empty their own section.
     */
    fun setKanjiUi(kanji: Kanji) {
        this.kanji = kanji
        // Drop the details of the previously shown kanji
        detail_less = null
        detail_more = null
        if (hintTv.visibility != View.GONE) {
            hintTv.visibility = View.GONE
        }
        if (nestedScrollView.visibility != View.VISIBLE) {
            nestedScrollView.visibility = View.VISIBLE
        }
        // A kanji chosen after scrolling down the previous one starts from the top again.
        nestedScrollView.scrollTo(0, 0)
        if (!kanji.mDetail.isNullOrEmpty()) {
            // The detail is split after the second "##" separator
            var count = 0
            var pos = 0
            val temp: String = kanji.mDetail!!
            // Counts every "##" pair and remembers where the second one starts. For "a##b##c##d"
            // the pairs start at 1, 4 and 7, so count is 3 and pos is 4. Overlapping runs such as
            // "###" count twice.
            for (element in temp.withIndex()) {
                if (element.index < temp.length - 1) {
                    if (temp[element.index] == '#' && temp[element.index + 1] == '#') {
                        count++
                        if (count == 2) pos = element.index
                    }
                }
            }
            // Text is split only when there are three or more separators. "a##b##c##d" gives
            // detail_less "a##b" and detail_more "c##d" (the pair at pos is skipped). "a##b##c"
            // has only two, so all of it stays in detail_less and both expand buttons are hidden.
            if (count > 2) {
                detail_less = temp.substring(0, pos)
                detail_more =
                    temp.substring(pos + 2)
                expandMoreBtn.visibility = View.VISIBLE
                expandLessBtn.visibility = View.GONE
            } else {
                detail_less = temp
                expandMoreBtn.visibility = View.GONE
                expandLessBtn.visibility = View.GONE
            }
            if (detail_less != null) {
                detail_less = detail_less?.replace("##", "\n")
            }
            if (detail_more != null) {
                detail_more = detail_more?.replace("##", "\n")
            }
        } else {
            expandMoreBtn.visibility = View.GONE
            expandLessBtn.visibility = View.GONE
        }

        // Null fields show as empty text. Readings are space separated in the data and shown comma
        // separated, for example "a b" becomes "a, b".
        kanjiTv.text = kanji.mKanji ?: ""
        meanTv.text = String.format("%s ", kanji.mMean ?: "")
        kunTv.text =
            String.format("%s", kanji.mKun ?: "").replace(" ", ", ")
        onTv.text =
            String.format("%s", kanji.mOn ?: "").replace(" ", ", ")
        strokeCountTv.text = String.format(
            "%s",
            kanji.mStroke_count ?: ""
        )
        levelTv.text = String.format("%s", kanji.mLevel ?: "")
        detailMeanTv.text = detail_less ?: ""
        detailMeanMoreTv.text = detail_more ?: ""
        // The extra detail always starts collapsed, matching the "more" button state set above.
        collapse(detailMeanMoreTv)

        if (kanji.mImg.isNullOrEmpty()) {
            cardViewSvg.visibility = View.GONE
        } else {
            cardViewSvg.visibility = View.VISIBLE
            // Draws the stroke image from mImg; the replay button repaints it through rePaint.
            svgCanvasView.init(kanji.mImg, 1)
        }

        // mCompdetail is a JSON array of compounds, each with a word w and an optional reading h.
        if (kanji.mCompdetail.isNullOrEmpty()) {
            comDetailTv.text = ""
        } else {
            var temp = ""
            try {
                val listComdetail: List<CompDetailJsonObject> =
                    Gson().fromJson(kanji.mCompdetail, object : TypeToken<List<CompDetailJsonObject>>() {}.type)
                // For entries {w:"x",h:"y"} and {w:"z"} the text becomes "x(y); z; ". A blank
                // reading leaves out its parentheses.
                listComdetail.forEach { object_ ->
                    temp += "${object_.w}${if (object_.h.isNullOrBlank()) "" else "(${object_.h})"}; "
                }
                val spannableString = SpannableString(temp)
                // Each run matched by \w+, including the text inside the parentheses, gets its own
                // clickable span that searches for exactly that run.
                val pattern: Pattern = Pattern.compile("\\w+")
                val matcher: Matcher = pattern.matcher(spannableString)
                while (matcher.find()) {
                    val tag = matcher.group(0) ?: ""
                    val clickableSpan: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(p0: View) {
                            itemExampleClick.onSearch(tag)
                        }
                    }
                    spannableString.setSpan(
                        clickableSpan,
                        matcher.start(),
                        matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                }
                comDetailTv.run {
                    text = spannableString
                    movementMethod = LinkMovementMethod.getInstance()
                }

            } catch (e: JsonSyntaxException) {
                // Malformed compound JSON only blanks this section; the rest of the screen still
                // fills.
                e.printStackTrace()
                comDetailTv.text = ""
            }
        }

        // Examples stored with the kanji are parsed here. Malformed JSON hides the example card.
        if (!kanji.mExamples.isNullOrEmpty()) {
            try {
                val exampleKanjis: List<ExampleKanji> =
                    Gson().fromJson(kanji.mExamples, object : TypeToken<List<ExampleKanji>>() {}.type)
                if (exampleAdapter == null) {
                    exampleAdapter =
                        ExampleKanjiAdapter(
                            preferencesHelper,
                            exampleKanjis,
                            itemExampleClick
                        )
                    recyclerViewExample.run {
                        setHasFixedSize(true)
                        adapter = exampleAdapter
                    }
                } else {
                    exampleAdapter?.run {
                        items.clear()
                        items.addAll(exampleKanjis)
                        notifyDataSetChanged()
                    }
                    if (recyclerViewExample.adapter !== exampleAdapter) recyclerViewExample.adapter = exampleAdapter
                }
                cardViewExample.visibility = View.VISIBLE
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                cardViewExample.visibility = View.GONE
            }
        } else {
            // With no stored examples, the card stays hidden until the view model's search
            // delivers a non-empty list to observeExampleKanjis.
            cardViewExample.visibility = View.GONE
            if (!kanji.mKanji.isNullOrBlank()) {
                viewModel.searchExampleKanjis(kanji.mKanji!!.trim())
                viewModel.mExampleKanjis?.observe(viewLifecycleOwner,
                    observeExampleKanjis
                )
            }
        }
        // Runs after the text fields are filled, because it clears the disposable and starts the
        // note and contribute loads for this kanji.
        setupContribute(kanji)
        // The ad loader instance is kept, but an ad load is requested for every kanji shown.
        if (adNativeMedium == null) {
            adNativeMedium = AdNativeMedium(requireContext(), preferencesHelper)
        }
        adNativeMedium?.loadNativeAds(adsCv, adView)
    }

    /**
     * Loads the note, then, when online, the community contributions for this kanji. The request
     * carries the word id, the type "kanji" and the dictionary name, plus the login token when one
     * is stored. Offline, the whole contribute section is hidden, but the note still loads.
     */
    private fun setupContribute(kanji: Kanji) {
        // Cancels requests still pending for the previous kanji so their answers cannot fill this
        // kanji's sections.
        disposable.clear()
        setupNoteLayout(kanji)
        if (!isNetWork(context)) {
            layout_contribute.visibility = View.GONE
            return
        }
        // Old entries are emptied and the login or input row refreshed before the new list
        // arrives, so a failed request leaves an empty section rather than the previous kanji's
        // data.
        hideListContribute()
        showHideLogin()
        layout_contribute.visibility = View.VISIBLE
        val minderToken = preferencesHelper.minderToken
        // Without a stored token, the request is sent anonymously with no "token" key.
        val params = if (minderToken.isBlank()) {
            "{\"wordId\": ${kanji.mId}, \"type\": \"kanji\"," +
                    "\"dict\": \"${MyDatabase.jaViName}\"}"
        } else {
            "{\"wordId\": ${kanji.mId}, \"type\": \"kanji\"," +
                    "\"dict\": \"${MyDatabase.jaViName}\"," +
                    " \"token\": \"$minderToken\"}"
        }
        val body =
            RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params)
        val call =
            GetContributeHelper.getPrivivikApi()
                .getContribute(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ object_: ListContributeJsonObject? ->
                    contributes = object_
                    // The response replaces the cached list whole; errors are only logged and
                    // leave the section empty.
                    setupContributeLayout()
                }, {
                    it.printStackTrace()
                })
        disposable.add(call)
    }

    /**
     * A note already on the Kanji object is shown at once. Otherwise the section stays hidden
     * while the note is read on the io thread. A non-blank result is cached on the Kanji object
     * and shown, so later calls for the same object skip the database.
     */
    private fun setupNoteLayout(kanji: Kanji) {
        if (kanji.note.isNullOrBlank()) {
            layout_note.visibility = View.GONE
            val observable =
                getNoteObservable(requireContext(), kanji.mId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ t ->
                        kanji.note = t
                        if (!t.isNullOrBlank()) {
                            text_note.text = kanji.note
                            layout_note.visibility = View.VISIBLE
                        }
                    }, {
                        it.printStackTrace()
                    })
            disposable.add(observable)
        } else {
            text_note.text = kanji.note
            layout_note.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the cached contribute list, or empties the section when there is none. It is called
     * after each fetch and after a local add.
     */
    private fun setupContributeLayout() {
        if (contributes?.result.isNullOrEmpty()) {
            hideListContribute()
            return
        }

        // The adapter gets the current user id and the word id taken from the first entry; the
        // non-empty check above guarantees that entry exists.
        gopYRv.adapter =
            ContributeAdapter(
                requireContext(),
                contributes!!.result!!,
                preferencesHelper.userId,
                contributes!!.result!![0].wordId,
                false
            )
        titleGopYTv.text =
            getString(R.string.message_number_of_comment, contributes?.result?.size)

        // "Load more" appears only with more than three entries. It opens a dialog listing all of
        // them.
        if (contributes?.result?.size!! > 3) {
            loadMoreTv.visibility = View.VISIBLE
            loadMoreTv.isEnabled = true
        } else {
            loadMoreTv.visibility = View.GONE
            loadMoreTv.isEnabled = false
        }
        gopYRv.visibility = View.VISIBLE
        // If the user already has an entry, the input hint says the next send updates it instead
        // of adding.
        if (contributes?.getMyContribute(preferencesHelper.userId) != null) {
            edtGopY.hint = getString(R.string.update_report)
        } else {
            edtGopY.hint = getString(R.string.hint_et_report)
        }
    }

    /**
     * Sends the user's edited contribution. On success, only the matching local entry is updated,
     * and the list is not fetched again. Missing network, an empty result and request errors each
     * end in a toast.
     */
    private fun updateContribute(
        userId: Int,
        mean: String,
        wordId: Int,
        word: String,
        type: String
    ) {
        if (!isNetWork(context)) {
            Toast.makeText(context, getString(R.string.error_no_internet), Toast.LENGTH_SHORT)
                .show()
            return
        }

        // JSONObject.quote escapes the free text and adds its quotes, so user input keeps the JSON
        // body well formed.
        val params = "{\"userId\":$userId, " +
                "\"mean\":${JSONObject.quote(mean)}, " +
                "\"wordId\": $wordId, " +
                "\"word\":\"$word\", " +
                "\"type\":\"$type\", " +
                "\"dict\":\"${MyDatabase.jaViName}\"}"
        val body =
            RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params)
        val call =
            GetContributeHelper.getPrivivikApi().updateContribute(body).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ obj: ContributeJsonObject? ->
                    if (obj?.result != null) {
                        // Finds the first entry by this user and copies the server's new meaning
                        // into it.
                        if (gopYRv.adapter != null && gopYRv.adapter is ContributeAdapter) {
                            val adapter =
                                gopYRv.adapter as ContributeAdapter?
                            adapter?.let {
                                val itemCount = it.items.size
                                for (i in 0 until itemCount) {
                                    if (it.items[i].userId != null && it.items[i].userId == userId) {
                                        it.items[i].mean = obj.result!!.mean
                                        // A change notification is sent only for positions 0 to 2;
                                        // other positions are updated in the data without one.
                                        if (i < 3) adapter.notifyItemChanged(i)
                                        break
                                    }
                                }
                            }
                        }

                        // Clearing focus fires the focus listener, which also empties the field,
                        // so the input ends empty either way.
                        edtGopY.setText("")
                        edtGopY.clearFocus()
                        Toast.makeText(
                            context,
                            getString(R.string.update_report_success),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            context,
                            getString(R.string.error_update_report),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }, { t: Throwable? ->
                    t?.printStackTrace()
                    Toast.makeText(
                        context,
                        getString(R.string.error_update_report),
                        Toast.LENGTH_SHORT
                    ).show()
                })
        disposable.add(call)
    }

    /**
     * Adds the user's first contribution for this word and appends the server's returned entry to
     * the cached list. The list is not fetched again.
     */
    private fun addContribute(
        userId: Int,
        mean: String,
        wordId: Int,
        word: String,
        type: String
    ) {
        if (!isNetWork(context)) {
            Toast.makeText(context, getString(R.string.error_no_internet), Toast.LENGTH_SHORT)
                .show()
            return
        }
        var text = mean
        // Each quoted span becomes corner brackets, then any unpaired quotes are dropped. For
        // example, say "hi" " becomes say 「hi」 followed by a space, which trim removes.
        text = text.replace("\"(.*?)\"".toRegex(), "\u300c$1\u300d")
        text = text.replace("\"", "")
        val params = "{\"userId\":$userId, " +
                "\"mean\":${JSONObject.quote(text.trim())}, " +
                "\"wordId\": $wordId, " +
                "\"word\":\"$word\", " +
                "\"type\":\"$type\", " +
                "\"dict\":\"${MyDatabase.jaViName}\"}"
        val body =
            RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params)
        val call =
            GetContributeHelper.getPrivivikApi()
                .addContribute(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ obj: ContributeJsonObject? ->
                    if (obj?.result != null) {
                        // Appends to the existing list, or builds a new one with status 200 when
                        // nothing was fetched, then redraws the section.
                        if (contributes != null) {
                            if (contributes!!.result == null) {
                                contributes!!.result = ArrayList()
                            }
                            contributes!!.result!!.add(obj.result!!)
                            setupContributeLayout()
                        } else {
                            contributes = ListContributeJsonObject()
                            contributes!!.status = 200
                            contributes!!.result = ArrayList()
                            contributes!!.result!!.add(obj.result!!)
                            setupContributeLayout()
                        }
                        edtGopY.setText("")
                        edtGopY.clearFocus()
                        Toast.makeText(
                            context,
                            getString(R.string.add_report_success),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            context,
                            getString(R.string.error_add_report),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }) { t: Throwable ->
                    Toast.makeText(
                        context,
                        getString(R.string.error_add_report),
                        Toast.LENGTH_SHORT
                    ).show()
                    t.printStackTrace()
                }
        disposable.add(call)
    }

    /**
     * Empties any contribute adapter in place and restores the default title. The input row is
     * handled separately by showHideLogin.
     */
    private fun hideListContribute() {
        if (gopYRv.adapter != null && gopYRv.adapter is ContributeAdapter) {
            (gopYRv.adapter as ContributeAdapter?)?.run {
                items.clear()
                notifyDataSetChanged()
            }
        }
        loadMoreTv.visibility = View.GONE
        gopYRv.visibility = View.GONE
        titleGopYTv.text = getString(R.string.contribution_from_the_community)
    }

    /**
     * Without a login token, the input row is replaced by a login prompt that opens LoginActivity.
     * With a token, the input row is shown and the prompt is hidden.
     */
    private fun showHideLogin() {
        val token = preferencesHelper.minderToken
        if (token.isBlank()) {
            inputGopYLL.visibility = View.GONE
            val span = SpannableString(getString(R.string.login_to_report))
            val click: ClickableSpan = object : ClickableSpan() {
                override fun onClick(p0: View) {
                    startActivity(Intent(context, LoginActivity::class.java))
                }

                // The clickable span's own underline is turned off; the UnderlineSpan added below
                // sets the underlined range instead.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }
            val action = getString(R.string.action_login)
            val str = span.toString()
            // Only the login action phrase is linked when the prompt contains it; otherwise the
            // whole prompt is linked.
            if (str.contains(action)) {
                val start = str.indexOf(action)
                val end = start + action.length
                span.setSpan(click, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                span.setSpan(UnderlineSpan(), start, end, 0)
            } else {
                span.setSpan(click, 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                span.setSpan(UnderlineSpan(), 0, span.length, 0)
            }
            loginTv.text = span
            loginTv.movementMethod = LinkMovementMethod.getInstance()
            loginTv.visibility = View.VISIBLE
        } else {
            inputGopYLL.visibility = View.VISIBLE
            loginTv.visibility = View.GONE
        }
    }

    /**
     * Binds ad child views and wires every listener once per view. It must run before any
     * setKanjiUi call, because that method needs the ad views and the input listeners.
     */
    private fun initUi(view: View) {
        adView = view.findViewById(R.id.ad_view)
        adsCv = view.findViewById(R.id.adNativeCardView)
        // Registers each asset view with the native ad view so the ad loader can fill them.
        adView!!.run {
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
        recyclerViewExample.isNestedScrollingEnabled = false
        gopYRv.isNestedScrollingEnabled = false
        // The send button stays disabled until the field holds at least one character.
        btnSendGopY.isEnabled = false
        edtGopY.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence?,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                override fun onTextChanged(
                    charSequence: CharSequence?,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                    btnSendGopY.isEnabled = !(charSequence.isNullOrEmpty())
                }

                override fun afterTextChanged(editable: Editable?) {}
            })
        expandMoreBtn.setOnClickListener(this)
        expandLessBtn.setOnClickListener(this)
        replayBtn.setOnClickListener(this)
        addWordBtn.setOnClickListener(this)
        btnSendGopY.setOnClickListener(this)
        loadMoreTv.setOnClickListener(this)
        addNoteBtn.setOnClickListener(this)
        // Gaining focus prefills the user's existing contribution for editing. Losing focus, or
        // having no existing entry, empties the field.
        edtGopY?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && contributes != null && contributes!!.getMyContribute(preferencesHelper.userId) != null) {
                edtGopY?.setText(
                    contributes!!.getMyContribute(
                        preferencesHelper.userId
                    )
                )
            } else {
                edtGopY?.setText("")
            }
        }
    }

    /**
     * Dispatches clicks for the buttons registered in initUi. Word, note and send actions need a
     * kanji on screen.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.expandMoreBtn -> {
                expandMoreBtn.visibility = View.GONE
                expandLessBtn.visibility = View.VISIBLE
                expand(detailMeanMoreTv)
            }
            R.id.expandLessBtn -> {
                expandLessBtn.visibility = View.GONE
                expandMoreBtn.visibility = View.VISIBLE
                collapse(detailMeanMoreTv)
            }
            R.id.replayBtn -> svgCanvasView.rePaint()
            // Opens PlusActivity only when both the kanji and its meaning exist. The meaning sent
            // is the full detail with line breaks when present, otherwise the short meaning.
            R.id.addWordBtn -> if (kanji != null) {
                val kanji = kanji!!
                if (kanji.mKanji != null && kanji.mMean != null) {
                    val intent = Intent(activity, PlusActivity::class.java)
                    val bundle = Bundle()
                    bundle.putString("word", kanji.mKanji)
                    if (kanji.mDetail != null) {
                        bundle.putString("mean", kanji.mDetail?.replace("##", "\n"))
                    } else {
                        bundle.putString("mean", kanji.mMean)
                    }
                    bundle.putString("phonetic", "${kanji.mKun} - ${kanji.mOn}")
                    bundle.putString("type", "kanji")
                    bundle.putInt("id", kanji.mId)
                    bundle.putInt("favorite", kanji.mFavorite ?: 0)
                    intent.putExtra("PlusActivity", bundle)
                    // Request code 11 is matched in onActivityResult to update the favorite state.
                    startActivityForResult(intent, 11)
                }
            }
            R.id.addNoteBtn -> if (kanji != null) {
                val kanji = kanji!!
                if (kanji.mKanji != null) {
                    val intent = Intent(context, AddNoteActivity::class.java)
                    val bundle = Bundle()
                    bundle.putString("word", kanji.mKanji)
                    if (kanji.mDetail != null) {
                        bundle.putString("mean", kanji.mDetail?.replace("##", "\n"))
                    } else {
                        bundle.putString("mean", kanji.mMean)
                    }
                    bundle.putInt("type", 1)
                    bundle.putString("phonetic", "${kanji.mKun} - ${kanji.mOn}")
                    bundle.putString("note", kanji.note)
                    bundle.putInt("id", kanji.mId)
                    bundle.putInt("favorite", kanji.mFavorite ?: 0)
                    intent.putExtra("AddNoteActivity", bundle)
                    // Request code 12 is matched in onActivityResult to refresh the note section.
                    startActivityForResult(intent, 12)
                }
            }
            // Uses update when the cached list already holds this user's entry, and add otherwise.
            R.id.btnSendGopY -> if (kanji != null) {
                if (contributes != null && contributes!!.getMyContribute(preferencesHelper.userId) != null) {
                    updateContribute(
                        preferencesHelper.userId,
                        edtGopY.text.toString(),
                        kanji!!.mId,
                        kanji!!.mKanji!!,
                        "kanji"
                    )
                } else {
                    addContribute(
                        preferencesHelper.userId,
                        edtGopY.text.toString(),
                        kanji!!.mId,
                        kanji!!.mKanji!!,
                        "kanji"
                    )
                }
            }
            // The dialog receives the whole list, including entries past the first three.
            R.id.loadMoreTv -> if (contributes != null && contributes!!.result != null) {
                DialogHelper.showMoreContribute(
                    requireContext(),
                    contributes!!.result!!,
                    preferencesHelper.userId
                )
            }
        }
    }

    override fun onDestroyView() {
        // Pending requests would otherwise write to views that no longer exist. A recreated view
        // starts them again through setKanjiUi.
        disposable.clear()
        super.onDestroyView()
    }

    /**
     * Disposing makes the composite reject any later additions, so this is done only when the
     * fragment itself ends.
     */
    override fun onDestroy() {
        disposable.dispose()
        adNativeMedium = null
        super.onDestroy()
    }

    /**
     * Results apply only to the kanji still on screen. A missing ID, a negative ID or a different
     * ID is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            11 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val extraId = data.getIntExtra("ID", -1)
                    val extraFavorite = data.getIntExtra("FAVORITE", 0)
                    if (extraId < 0 || kanji == null || extraId != kanji!!.mId) {
                        return
                    }
                    kanji!!.mFavorite = extraFavorite
                    // Updates both the shown Kanji object and the matching entry in the horizontal
                    // list.
                    kanjiAdpater?.setFavorite(extraFavorite, extraId)
                }
            }
            12 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val extraId = data.getIntExtra("ID", -1)
                    val note = data.getStringExtra("NOTE")
                    if (extraId < 0 || kanji == null || extraId != kanji!!.mId) {
                        return
                    }
                    kanji!!.note = note
                    // A blank returned note makes setupNoteLayout hide the section and read the
                    // database again.
                    setupNoteLayout(kanji!!)
                }
            }
        }
    }

    /**
     * Reacts to a login event: a shown kanji reloads its contributions so the token is included,
     * otherwise only the login row is refreshed.
     */
    @Suppress("unused")
    fun onEventMainThread(onEvent: EventLoginHelper) {
        if (kanji != null) {
            setupContribute(kanji!!)
        } else {
            showHideLogin()
        }
    }

    /**
     * Reads the note lazily: the callable runs only when subscribed, on whatever scheduler the
     * caller picks, and that caller here is the io scheduler.
     */
    private fun getNoteObservable(
        context: Context,
        _id: Int
    ): Observable<String> {
        return Observable.fromCallable { MyWordDatabase.getInstance(context).getNote(_id, 1) }
    }

}
