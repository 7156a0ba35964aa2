/*
 * Looks up one grammar entry in the local database and shows it, optionally stepping through a
 * list of keys passed by the caller. onCreate reads the intent extras and, 250 ms later, calls
 * loadGrammar. loadGrammar queries the database and the note store off the main thread, then fills
 * the meaning, the synopsis and examples parsed from the entry's JSON detail, the note panel, the
 * contribution section and a native ad. Contributions are fetched from and posted to a remote API
 * and kept in contributes, which the send button, the focus listener and the load-more dialog all
 * read. Every Rx subscription shares one CompositeDisposable, and loadGrammar clears it before
 * each lookup.
 */
package com.privivik.japanese.activity.search

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.Toast

import androidx.cardview.widget.CardView

import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.activity.account.LoginActivity
import com.privivik.japanese.activity.word.AddNoteActivity
import com.privivik.japanese.activity.word.PlusActivity
import com.privivik.japanese.adapter.ContributeAdapter
import com.privivik.japanese.adapter.GrammarDetailAdapter
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.google.ads.AdNativeMedium
import com.privivik.japanese.listener.ExampleCallback
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.data.Example
import com.privivik.japanese.model.data.Grammar
import com.privivik.japanese.model.json.GrammarDetail
import com.privivik.japanese.model.json.ListContributeJsonObject
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.eventbust.EventLoginHelper
import com.privivik.japanese.utils.search.DialogHelper
import com.privivik.japanese.utils.search.GetContributeHelper
import com.privivik.japanese.utils.search.HandlerThreadGetExample

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_detail_grammar.*

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

/**
 * The activity itself is the click listener for every button registered in initView and onCreate,
 * so all taps route through onClick.
 */
class DetailGrammarActivity : BaseActivity(), View.OnClickListener {
    /**
     * Holds the database lookup and every network call, so clearing it in loadGrammar also cancels
     * contribution requests still pending for the previous entry.
     */
    private val disposable = CompositeDisposable()
    /**
     * Created the first time an entry with a parseable detail is shown, then shared with the
     * adapter to load examples per ViewHolder; its queue is cleared whenever the list contents are
     * replaced.
     */
    private var mHandlerThreadGetExample: HandlerThreadGetExample<GrammarDetailAdapter.ViewHolder>? =
        null

    /**
     * Last contribution list fetched for an entry, or built locally after a first successful add;
     * null until one of those happens.
     */
    private var contributes: ListContributeJsonObject? = null
    /**
     * Built once on the first parsed detail list; later entries replace its items instead of
     * creating a new adapter.
     */
    private var adapter: GrammarDetailAdapter? = null
    private var adNativeMedium: AdNativeMedium? = null
    /**
     * Set only when a lookup returns an entry with a non-null mStruct, so the add-word, note and
     * contribution actions always act on the last successful load.
     */
    private var grammar: Grammar? = null

    /**
     * Keys for previous/next browsing, filled only in "LIST" mode; position is the index of the
     * key currently shown.
     */
    private var grammars: ArrayList<String>? = null
    private var position: Int = 0

    /**
     * Read from the "IS_ID" extra and passed to searchGrammar together with each key.
     */
    private var isID = false

    /**
     * Bound in initView and handed to AdNativeMedium.loadNativeAds on every successful load.
     */
    var unifiedNativeAdView: UnifiedNativeAdView? = null
    var adsCv: CardView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_grammar)
        // initView runs first so the ad views and click listeners exist before any load is posted.
        initView()
        intent?.let { data ->
            val extras = data.extras ?: return
            isID = extras.getBoolean("IS_ID", false)

            // Any Type other than "LIST", including a missing one, falls through to the
            // single-entry path using the "GRAMMAR" extra.
            when (extras.getString("Type", "")) {
                "LIST" -> {
                    grammars = extras.getStringArrayList("GRAMMARS")
                    grammars?.let {
                        if (it.isNotEmpty()) {
                            position = extras.getInt("POSITION", 0)
                            // An out-of-range position falls back to the first key, e.g. POSITION
                            // 7 with three keys starts at index 0.
                            position = if (position in 0 until grammars!!.size) position else 0
                            // The first load is posted to the main looper 250 ms after onCreate
                            // rather than run inline.
                            Handler().postDelayed({
                                loadGrammar(grammars!![position])
                            }, 250)
                            // With several keys the arrows match the start index: the first key
                            // hides previous, the last hides next, any other shows both, e.g.
                            // three keys at position 2 show only previous.
                            if (grammars!!.size > 1) {
                                btn_previous.setOnClickListener(this)
                                btn_next.setOnClickListener(this)
                                btn_previous.isEnabled = true
                                btn_next.isEnabled = true
                                when (position) {
                                    0 -> {
                                        btn_previous.visibility = View.GONE
                                        btn_next.visibility = View.VISIBLE
                                    }
                                    grammars!!.size - 1 -> {
                                        btn_previous.visibility = View.VISIBLE
                                        btn_next.visibility = View.GONE
                                    }
                                    else -> {
                                        btn_previous.visibility = View.VISIBLE
                                        btn_next.visibility = View.VISIBLE
                                    }
                                }
                            } else {
                                // A single key gets no listeners, and both arrows are hidden and
                                // disabled.
                                btn_previous.visibility = View.GONE
                                btn_next.visibility = View.GONE
                                btn_previous.isEnabled = false
                                btn_next.isEnabled = false
                            }
                        }
                    }
                }
                else -> {
                    val grammarStr = extras.getString("GRAMMAR", "")
                    Handler().postDelayed({
                        // The delayed lookup is skipped if the activity is already finishing; an
                        // empty "GRAMMAR" value is still passed to the query.
                        if (!this@DetailGrammarActivity.isFinishing) loadGrammar(
                            grammarStr
                        )
                    }, 250)
                }
            }
        }


        // Reached only when the intent carried extras, because of the early return above.
        val adBanner = AdBanner(this, preferencesHelper)
        adBanner.banner(adView, null)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_close -> {
                finish()
            }
            // If the fetched list already holds this user's contribution the text updates it,
            // otherwise it is added as new, so the choice depends on setupContribute having
            // returned. mStruct!! holds because grammar is stored only when mStruct is non-null.
            R.id.btnSendGopY -> {
                grammar?.let { grammar ->
                    val userId = preferencesHelper.userId
                    val content = edtGopY.text.toString()
                    if (contributes != null && contributes!!.getMyContribute(userId) != null) {
                        updateContribute(
                            userId,
                            content,
                            grammar.mId,
                            grammar.mStruct!!,
                            "grammar"
                        )
                    } else {
                        addContribute(
                            userId,
                            content,
                            grammar.mId,
                            grammar.mStruct!!,
                            "grammar"
                        )
                    }
                }
            }
            // The meaning is the joined detail meanings, falling back to mStruct_vi when detail is
            // null, unparseable or yields an empty string. Request 11 returns the favorite flag,
            // which onActivityResult copies back.
            R.id.btn_add_word -> grammar?.let { grammar ->
                if (grammar.mStruct != null) {
                    val intent = Intent(this, PlusActivity::class.java)
                    val bundle = Bundle()
                    bundle.putString("word", grammar.mStruct)
                    var mean = if (grammar.mDetail != null) {
                        getMean(grammar.mDetail!!)
                    } else {
                        grammar.mStruct_vi
                    }
                    if (mean == null || mean == "") {
                        mean = grammar.mStruct_vi ?: ""
                    }
                    bundle.putString("mean", mean)
                    bundle.putString("phonetic", "")
                    bundle.putString(
                        "type",
                        "grammar"
                    )
                    bundle.putInt("id", grammar.mId)
                    bundle.putInt("favorite", grammar.mFavorite)
                    intent.putExtra("PlusActivity", bundle)
                    startActivityForResult(intent, 11)
                }
            }
            // Builds the meaning the same way as add-word; type 3 is the same note type
            // loadGrammar passes to getNote, and request 12 returns the edited note.
            R.id.btn_add_note -> {
                grammar?.let { grammar ->
                    if (grammar.mStruct != null) {
                        val intent = Intent(this, AddNoteActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString("word", grammar.mStruct)

                        var mean = if (grammar.mDetail != null) {
                            getMean(grammar.mDetail!!)
                        } else {
                            grammar.mStruct_vi
                        }
                        if (mean == null || mean == "") {
                            mean = grammar.mStruct_vi ?: ""
                        }
                        bundle.putString("mean", mean)
                        bundle.putInt("type", 3)
                        bundle.putString("phonetic", "")
                        bundle.putString("note", grammar.note)
                        bundle.putInt("id", grammar.mId)
                        bundle.putInt("favorite", grammar.mFavorite)
                        intent.putExtra("AddNoteActivity", bundle)

                        startActivityForResult(intent, 12)
                    }
                }
            }
            // Advances one key, hides next on reaching the last key and shows previous once off
            // the first, e.g. three keys at index 1 move to 2 and next disappears.
            R.id.btn_next -> {
                grammars?.let {
                    if (position < it.size - 1) {
                        position++
                        if (position == it.size - 1) btn_next?.visibility = View.GONE
                        if (position > 0 && btn_previous.visibility != View.VISIBLE) btn_previous.visibility = View.VISIBLE
                        loadGrammar(it[position])
                    }
                }
            }
            // Mirror of next: steps back, hides previous at index 0 and re-shows next once off the
            // last key.
            R.id.btn_previous -> {
                if (position > 0 && grammars != null) {
                    position--
                    if (position == 0) btn_previous?.visibility = View.GONE
                    if (position < grammars!!.size - 1 && btn_next.visibility != View.VISIBLE) btn_next.visibility = View.VISIBLE
                    loadGrammar(grammars!![position])
                }
            }
            // The full list opens in a dialog; setupContributeLayout shows this button only when
            // there are more than three contributions.
            R.id.loadMoreTv -> {
                contributes?.let { contributes ->
                    DialogHelper.showMoreContribute(
                        this,
                        contributes.result!!,
                        preferencesHelper.userId
                    )
                }
            }
        }
    }

    /**
     * Clearing first drops any earlier lookup and pending contribution calls, so a slower previous
     * result cannot overwrite the new entry. The query and the note read run on the io scheduler;
     * all view updates happen on the main thread.
     */
    private fun loadGrammar(grammarStr: String) {
        disposable.clear()
        disposable.add(
            getGrammarObservable(myDatabase, grammarStr)
                .map {
                    // The note is read here, on the io thread, with type 3, matching the type the
                    // add-note screen is given.
                    it.note =
                        MyWordDatabase.getInstance(this).getNote(it.mId, 3)
                    it
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { grammar ->
                        if (grammar?.mStruct != null) {
                            this@DetailGrammarActivity.grammar = grammar
                            if (nestedScrollView.visibility != View.VISIBLE) nestedScrollView.visibility = View.VISIBLE
                            meanTv.text = grammar.mStruct_vi ?: ""

                            // Synopsis and old items are cleared before parsing, so a missing or
                            // malformed detail leaves them empty rather than showing the previous
                            // entry; pending example loads are dropped with clearQueue.
                            synopsisTv.text = ""
                            adapter?.let { oldAdapter ->
                                mHandlerThreadGetExample?.clearQueue()
                                oldAdapter.items.clear()
                                oldAdapter.notifyDataSetChanged()
                            }

                            grammar.mDetail?.let { detail ->
                                if (detail.isNotEmpty()) {
                                    try {
                                        // detail is a JSON array of GrammarDetail; malformed JSON
                                        // is only logged, leaving the synopsis and list empty.
                                        val detailGrammars =
                                            Gson().fromJson<List<GrammarDetail>>(
                                                detail,
                                                object :
                                                        TypeToken<List<GrammarDetail>>() {}.type
                                            )
                                        detailGrammars?.let {
                                            if (it.isNotEmpty()) {
                                                // The synopsis comes from the first element only; a
                                                // blank one falls back to mStruct. It is rendered as
                                                // HTML, in compact mode on Android N and later.
                                                val synopsis =
                                                    if (it[0].synopsis.isNullOrBlank()) grammar.mStruct
                                                            ?: "" else
                                                        it[0].synopsis
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    synopsisTv.text =
                                                        Html.fromHtml(
                                                            synopsis,
                                                            Html.FROM_HTML_MODE_COMPACT
                                                        )
                                                } else {
                                                    synopsisTv.text = Html.fromHtml(synopsis)
                                                }

                                                // On first use the handler thread is started before
                                                // the adapter that needs it is built; the display
                                                // preferences are read only at this point, so later
                                                // entries reuse them.
                                                if (adapter == null) {
                                                    setupHandlerThreadExample()
                                                    adapter =
                                                            GrammarDetailAdapter(
                                                                it,
                                                                preferencesHelper.hienThiHanViet,
                                                                preferencesHelper.isShowFurigana,
                                                                speakTextCallback,
                                                                itemExampleClick,
                                                                mHandlerThreadGetExample!!
                                                            )
                                                    detailRv.adapter = adapter
                                                } else {
                                                    // Replaces the contents of the adapter emptied above
                                                    // with the newly parsed elements.
                                                    mHandlerThreadGetExample!!.clearQueue()
                                                    adapter!!.items.clear()
                                                    adapter!!.items.addAll(it)
                                                    adapter!!.notifyDataSetChanged()
                                                }
                                            }
                                        }
                                    } catch (ex: JsonSyntaxException) {
                                        ex.printStackTrace()
                                    }

                                }
                            }

                            // grammar!! is safe to read here because it was assigned at the top of
                            // this branch.
                            setupNoteLayout(this.grammar!!)

                            // Contributions are fetched again for every entry shown.
                            setupContribute()

                            // One ad loader is reused across entries, but a new native ad is
                            // requested on each successful load.
                            adNativeMedium = adNativeMedium ?: AdNativeMedium(
                                this@DetailGrammarActivity,
                                preferencesHelper
                            )
                            adNativeMedium!!.loadNativeAds(adsCv, unifiedNativeAdView)

                        } else {
                            Toast.makeText(this@DetailGrammarActivity, R.string.no_result, Toast.LENGTH_SHORT).show()
                        }
                    },
                    { throwable ->
                        throwable.printStackTrace()
                        // Also reached when the query throws or returns null, since a null from
                        // fromCallable ends as an error.
                        Toast.makeText(this@DetailGrammarActivity, R.string.no_result, Toast.LENGTH_SHORT).show()
                    }
                )
        )
    }

    /**
     * Offline, the whole contribution section is hidden. Online, the list and login row are reset
     * first, then a POST sends wordId, type and dict, plus the token when one is stored; a
     * successful reply is stored and rendered.
     */
    private fun setupContribute() {
        if (isNetWork(this)){
            hideListContribute()
            showHideLogin()
            layout_contribute.visibility = View.VISIBLE
            val token = preferencesHelper.minderToken
            // grammar!! relies on this being called only after an entry has loaded, which
            // loadGrammar and onEventMainThread ensure.
            val bodyRequest = if (token.isBlank()) {
                "{\"wordId\": ${grammar!!.mId}, \"type\": \"grammar\", \"dict\": \"${MyDatabase.jaViName}\"}"
            } else {
                "{\"wordId\": ${grammar!!.mId}, \"type\": \"grammar\", \"dict\": \"${MyDatabase.jaViName}\", \"token\": \"$token\"}"
            }
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), bodyRequest)
            disposable.add(
                GetContributeHelper.privivikApi.getContribute(body)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            // Failures are only logged; the list stays hidden from the earlier
                            // hideListContribute call.
                            contributes = it
                            setupContributeLayout()
                        },
                        { throwable ->
                            throwable.printStackTrace()
                        }
                    )
            )
        } else {
            layout_contribute.visibility = View.GONE
        }

    }

    /**
     * Renders contributes: a missing or empty result hides the list. Otherwise the title shows the
     * count, load-more appears above three items (5 gives a title with 5 and load-more visible),
     * and the input hint shows whether the user already has a contribution.
     */
    private fun setupContributeLayout() {
        if (contributes?.result != null && contributes!!.result!!.isNotEmpty()) {
            gopYRv.adapter = ContributeAdapter(
                this,
                contributes!!.result!!,
                preferencesHelper.userId,
                contributes!!.result!![0].wordId,
                false
            )
            titleGopYTv.text = getString(R.string.message_number_of_comment, contributes!!.result!!.size)

            if (contributes!!.result!!.size > 3) {
                loadMoreTv.isEnabled = true
                loadMoreTv.visibility = View.VISIBLE
            } else {
                loadMoreTv.isEnabled = false
                loadMoreTv.visibility = View.GONE
            }

            gopYRv.visibility = View.VISIBLE
            titleGopYTv.visibility = View.VISIBLE


            if (contributes!!.getMyContribute(preferencesHelper.userId) != null) {
                edtGopY.hint = getString(R.string.update_report)
            } else {
                edtGopY.hint = getString(R.string.hint_et_report)
            }
        } else {
            hideListContribute()
        }
    }

    /**
     * On success the returned mean is patched into the user's row in the shown adapter instead of
     * refetching. Only rows below index 3 are redrawn; a match further down changes in the data
     * only.
     */
    private fun updateContribute(
        userId: Int,
        mean: String,
        wordId: Int,
        word: String,
        type: String
    ) {
        if (isNetWork(this)){
            // Text fields are JSON-escaped so user input cannot break the request body
            val body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                "{\"userId\":$userId, \"mean\":${JSONObject.quote(mean)}, \"wordId\": $wordId, \"word\":${JSONObject.quote(word)}, \"type\":\"$type\", \"dict\":\"${MyDatabase.jaViName}\"}"
            )
            disposable.add(
                GetContributeHelper.privivikApi.updateContribute(body)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { contribute ->
                            if (contribute?.result != null) {
                                if (gopYRv.adapter is ContributeAdapter) {
                                    val ad = gopYRv.adapter as ContributeAdapter
                                    for (i in ad.items.indices) {
                                        if (ad.items[i].userId != null && ad.items[i].userId == userId) {
                                            ad.items[i].mean = contribute.result!!.mean
                                            if (i < 3) ad.notifyItemChanged(i)
                                            // Stops at the first row with this userId, so only one
                                            // contribution per user is updated.
                                            break
                                        }
                                    }
                                }
                                edtGopY.setText("")
                                edtGopY.clearFocus()
                                Toast.makeText(
                                    this@DetailGrammarActivity,
                                    getString(R.string.update_report_success),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                Toast.makeText(
                                    this@DetailGrammarActivity,
                                    getString(R.string.error_update_report),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        },
                        { throwable ->
                            throwable.printStackTrace()
                            Toast.makeText(
                                this@DetailGrammarActivity,
                                getString(R.string.error_update_report),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    ))
        } else {
            Toast.makeText(this, getString(R.string.error_no_internet), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * On success the returned item is appended to contributes, creating the list with status 200
     * if nothing was fetched before, and the section is re-rendered so the count, load-more and
     * hint update.
     */
    private fun addContribute(
        userId: Int,
        mean: String,
        wordId: Int,
        word: String,
        type: String
    ) {
        if (isNetWork(this)){
            // Quoted parts become 「…」 and remaining double quotes are dropped
            val stringText =  mean.replace("\"(.*?)\"".toRegex(), "「$1」").replace("\"", "")
            val body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                "{\"userId\":$userId, \"mean\":${JSONObject.quote(stringText.trim())}, \"wordId\": $wordId, \"word\":${JSONObject.quote(word)}, \"type\":\"$type\", \"dict\":\"${MyDatabase.jaViName}\"}"
            )
            disposable.add(
                GetContributeHelper.privivikApi.addContribute(body)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { contribute ->
                            if (contribute?.result != null) {
                                if (contributes != null) {
                                    if (contributes!!.result == null){
                                        contributes!!.result = arrayListOf()
                                    }
                                    contributes!!.result!!.add(contribute.result!!)
                                } else {
                                    contributes = ListContributeJsonObject().apply {
                                        status = 200
                                        result = arrayListOf()
                                    }
                                    contributes!!.result!!.add(contribute.result!!)
                                }
                                setupContributeLayout()
                                edtGopY.setText("")
                                edtGopY.clearFocus()
                                Toast.makeText(
                                    this@DetailGrammarActivity,
                                    getString(R.string.add_report_success),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                Toast.makeText(
                                    this@DetailGrammarActivity,
                                    getString(R.string.error_add_report),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        },
                        { throwable ->
                            Toast.makeText(this@DetailGrammarActivity, getString(R.string.error_add_report), Toast.LENGTH_SHORT).show()
                            throwable.printStackTrace()
                        }
                    ))
        } else {
            Toast.makeText(this, getString(R.string.error_no_internet), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Empties and hides the list and load-more and resets the title to the generic text; the input
     * row and layout_contribute are left unchanged.
     */
    private fun hideListContribute() {
        if (gopYRv.adapter is ContributeAdapter) {
            val ad = gopYRv.adapter as ContributeAdapter
            ad.items.clear()
            ad.notifyDataSetChanged()
        }
        loadMoreTv.visibility = View.GONE
        gopYRv.visibility = View.GONE

        titleGopYTv.text = getString(R.string.contribution_from_the_community)
    }

    /**
     * Without a token the input row is hidden and a login prompt is shown; the first occurrence of
     * the action_login text becomes clickable and underlined, or the whole prompt if that text is
     * absent. With a token the input row shows and the prompt hides.
     */
    private fun showHideLogin() {
        val token = preferencesHelper.minderToken
        if (token.isBlank()) {
            inputGopYLL.visibility = View.GONE
            val spannableString =
                SpannableString(getString(R.string.login_to_report))
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(textView: View) {
                    startActivity(
                        Intent(
                            this@DetailGrammarActivity,
                            LoginActivity::class.java
                        )
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Turns off the span's own underline; the UnderlineSpan over the same range
                    // draws it instead.
                    ds.isUnderlineText = false
                }
            }
            val pressLogin = getString(R.string.action_login)
            if (spannableString.contains(pressLogin)) {
                val startSpan = spannableString.indexOf(pressLogin)
                spannableString.setSpan(
                    clickableSpan,
                    startSpan,
                    startSpan + pressLogin.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    UnderlineSpan(),
                    startSpan,
                    startSpan + pressLogin.length,
                    0
                )
            } else {
                spannableString.setSpan(
                    clickableSpan,
                    0,
                    spannableString.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    UnderlineSpan(),
                    0,
                    spannableString.length,
                    0
                )
            }
            loginTv.text = spannableString
            // ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
            loginTv.movementMethod = LinkMovementMethod.getInstance()
            loginTv.visibility = View.VISIBLE
        } else {
            inputGopYLL.visibility = View.VISIBLE
            loginTv.visibility = View.GONE
        }
    }

    private fun initView() {
        unifiedNativeAdView = findViewById(R.id.unfInHome)
        adsCv = findViewById(R.id.adNativeCardView)

        // Maps child views to native ad roles so the ad loader can fill them.
        unifiedNativeAdView!!.mediaView = unifiedNativeAdView!!.findViewById(R.id.adMedia)
        unifiedNativeAdView!!.headlineView = unifiedNativeAdView!!.findViewById(R.id.adTitle)
        unifiedNativeAdView!!.bodyView = unifiedNativeAdView!!.findViewById(R.id.adText)
        unifiedNativeAdView!!.callToActionView = unifiedNativeAdView!!.findViewById(R.id.adCTA)
        unifiedNativeAdView!!.iconView = unifiedNativeAdView!!.findViewById(R.id.adIcon)
        unifiedNativeAdView!!.priceView = unifiedNativeAdView!!.findViewById(R.id.adPrice)
        unifiedNativeAdView!!.starRatingView = unifiedNativeAdView!!.findViewById(R.id.adStars)
        unifiedNativeAdView!!.storeView = unifiedNativeAdView!!.findViewById(R.id.adStore)
        unifiedNativeAdView!!.advertiserView = unifiedNativeAdView!!.findViewById(R.id.adResponder)

        // Both lists sit inside nestedScrollView, so their own nested scrolling is turned off and
        // the outer view scrolls.
        detailRv.isNestedScrollingEnabled = false
        gopYRv.isNestedScrollingEnabled = false
        // Send starts disabled; the text watcher enables it once the field has any text.
        btnSendGopY.isEnabled = false
        loadMoreTv.setOnClickListener(this)
        btnSendGopY.setOnClickListener(this)
        btn_add_word.setOnClickListener(this)
        btn_add_note.setOnClickListener(this)
        btn_close.setOnClickListener(this)
        edtGopY.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                btnSendGopY.isEnabled = !(s == null || s.isEmpty())
            }

            override fun afterTextChanged(s: Editable?) {}
        })


        // Gaining focus pre-fills the user's existing contribution for editing; otherwise the
        // field is cleared, which also happens after a send because of clearFocus. setText re-runs
        // the watcher, so the send button follows the new text.
        edtGopY.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus && contributes != null && contributes!!.getMyContribute(
                    preferencesHelper.userId
                ) != null
            ) {
                edtGopY.setText(contributes!!.getMyContribute(preferencesHelper.userId))
            } else {
                edtGopY.setText("")
            }
        }

    }

    /**
     * Joins every non-null element mean with ", ", e.g. means "a", null, "b" give "a, b". Returns
     * an empty string when all are null, and null for an empty array or malformed JSON; both
     * callers then fall back to mStruct_vi.
     */
    private fun getMean(jsonDetail: String): String? {
        try {
            val detailGrammars = Gson().fromJson<List<GrammarDetail>>(
                jsonDetail,
                object : TypeToken<List<GrammarDetail>>() {}.type
            )
            detailGrammars?.let {
                if (it.isNotEmpty()) {
                    var mean = ""
                    for (hv in it) {
                        if (hv.mean != null) {
                            mean = if (mean == "") {
                                mean + hv.mean
                            } else {
                                "$mean, ${hv.mean}"
                            }
                        }
                    }
                    return mean
                }
            }
        } catch (ex: JsonSyntaxException) {
            ex.printStackTrace()
        }

        return null
    }

    /**
     * The Handler is created on the main thread, so example results come back there; the listener
     * passes them to the requesting ViewHolder. The thread is started before the adapter uses it.
     */
    private fun setupHandlerThreadExample() {
        val mHandler = Handler()
        mHandlerThreadGetExample = HandlerThreadGetExample(mHandler, this)
        mHandlerThreadGetExample!!.mHandlerListener = object :
            HandlerThreadGetExample.HandlerExampleListener<GrammarDetailAdapter.ViewHolder> {
            override fun onGetExampleSuccess(
                target: GrammarDetailAdapter.ViewHolder,
                examples: List<Example>,
                ids: String
            ) {
                target.setExample(examples, ids)
            }
        }
        mHandlerThreadGetExample!!.start()
    }

    /**
     * The example thread is released and every subscription disposed before super, so no pending
     * callback touches views after destruction.
     */
    override fun onDestroy() {
        mHandlerThreadGetExample?.release()
        disposable.dispose()
        adNativeMedium = null
        super.onDestroy()
    }

    /**
     * Speech is forwarded only if the application implements SpeakCallback; otherwise nothing
     * happens. setSpeakListener does nothing.
     */
    private val speakTextCallback = object : SpeakCallback {
        override fun setSpeakListener(speakListener: VoidCallback?) {

        }

        override fun onSpeak(text: String, isJapanese: Boolean, languageCode: String?) {
            if (application is SpeakCallback) {
                (application as SpeakCallback).onSpeak(text, isJapanese, languageCode)
            }
        }
    }

    /**
     * Built on first access, which happens when the adapter is created.
     */
    private val itemExampleClick: ExampleCallback by lazy {
        object : ExampleCallback {
            override fun execute(content: String, mean: String) {
                val intent = Intent(this@DetailGrammarActivity, AnalyticsSentenceActivity::class.java)
                intent.putExtra("SENTENCE", content)
                intent.putExtra("MEAN", mean)
                startActivity(intent)
            }
        }
    }

    /**
     * Request 11 copies the returned favorite flag. Request 12 applies the note only when the
     * returned ID matches the current entry, so a note for an entry browsed away from, or a
     * missing ID (-1), is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            11 -> if (resultCode == Activity.RESULT_OK && data != null) {
                grammar?.mFavorite = data.getIntExtra("FAVORITE", 0)
            }
            12 -> if (resultCode == Activity.RESULT_OK && data != null) {
                val id = data.getIntExtra("ID", -1)
                val note = data.getStringExtra("NOTE")
                if (id >= 0 && grammar != null && id == grammar!!.mId) {
                    grammar!!.note = note
                    setupNoteLayout(grammar!!)
                }
            }
        }
    }

    /**
     * A null or blank note hides the panel; anything else is shown as is.
     */
    private fun setupNoteLayout(grammar: Grammar) {
        if (grammar.note.isNullOrBlank()) {
            layout_note.visibility = View.GONE
        } else {
            text_note.text = grammar.note
            layout_note.visibility = View.VISIBLE
        }
    }

    /**
     * Handles EventLoginHelper: contributions are refetched with the current token if an entry is
     * loaded, and the login prompt or input row is refreshed.
     */
    fun onEventMainThread(onEvent: EventLoginHelper) {
        if (grammar != null) {
            setupContribute()
        }
        showHideLogin()
    }

    /**
     * fromCallable defers the query until subscription, so subscribeOn(io) in loadGrammar keeps it
     * off the main thread.
     */
    private fun getGrammarObservable(myDatabase: MyDatabase, grammarStr: String): Observable<Grammar> =
        Observable.fromCallable {
            return@fromCallable myDatabase.searchGrammar(grammarStr, isID)
        }
}
