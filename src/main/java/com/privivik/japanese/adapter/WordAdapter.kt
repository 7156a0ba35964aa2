/*
 * Renders a dictionary search result list in a RecyclerView and picks one of four row layouts from
 * each Word's RESULT_TYPE: full match entries, auto-translated text, grammar rows and relative
 * words. Binding a match row first draws what is already cached on the Word. For missing data such
 * as notes, synonyms, verb tables and community contributions, it hands the holder to handler
 * threads started in init. Their listeners draw the result into the holder and write it back into
 * words by adapterPosition, so later binds skip the fetch. Contributions are sent as JSON through
 * RxJava calls collected in one CompositeDisposable, and a successful reply patches the cached
 * Word before the row is redrawn. User actions such as search, speech, adding a word and login are
 * forwarded to the constructor callbacks rather than handled here.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.graphics.Outline
import android.os.Build
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.privivik.japanese.R
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.listener.AddWordCallback
import com.privivik.japanese.listener.ExampleCallback
import com.privivik.japanese.listener.MoreContributeCallback
import com.privivik.japanese.listener.SearchCallback
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.listener.StringCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.RESULT_TYPE
import com.privivik.japanese.model.data.Example
import com.privivik.japanese.model.data.VerbObj
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.model.json.ContributeJsonObject
import com.privivik.japanese.model.json.ListContributeJsonObject
import com.privivik.japanese.model.json.MeanJsonObject
import com.privivik.japanese.model.json.Translation
import com.privivik.japanese.utils.capitalizeFirstText
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.search.GetContributeHelper
import com.privivik.japanese.utils.search.HandlerThreadGetContribute
import com.privivik.japanese.utils.search.HandlerThreadGetExample
import com.privivik.japanese.utils.search.HandlerThreadGetNote
import com.privivik.japanese.utils.search.HandlerThreadGetSynsets
import com.privivik.japanese.utils.search.HandlerThreadGetVerb

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.regex.Pattern

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

/**
 * words is the only source of row data: each row's view type is the ordinal of words[i].type, and
 * background results are written back into these Word objects by position. The list is public and
 * mutable, so a caller that replaces or edits it must notify the adapter itself, as RecyclerView
 * requires.
 */
class WordAdapter(
    private val context: Context,
    var words: MutableList<Word>,
    private val searchCallback: SearchCallback,
    private val itemExampleClick: ExampleCallback,
    private val speakTextCallback: SpeakCallback,
    private val logInCallback: VoidCallback,
    private val searchImageCallback: StringCallback,
    private val addWordCallback: AddWordCallback,
    private val moreContributeCallback: MoreContributeCallback,
    private val addNoteCallback: AddWordCallback,
    private val copyCallback: StringCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Collects the contribute add and update calls. clearQueue calls clear(), which cancels them
     * and keeps the container usable. onDetachedFromRecyclerView calls dispose(), after which
     * RxJava disposes any newly added call at once.
     */
    private var disposable = CompositeDisposable()

    /**
     * Pools shared by the nested RecyclerViews inside match rows, so mean, contribute and
     * verb-table item views can be reused across rows instead of being inflated for each row.
     */
    private var viewPoolMeans = RecyclerView.RecycledViewPool()
    private var viewPoolGopY = RecyclerView.RecycledViewPool()
    private var viewPoolVerbTable = RecyclerView.RecycledViewPool()

    /**
     * Created on first use and read on nearly every bind for the user id and display options.
     */
    private val preferencesHelper by lazy { PreferencesHelper(context) }

    /**
     * Assigned only by the setup methods called from init, so they are set before any bind can
     * reach them. Each one is typed by the holder it reports back to.
     */
    private lateinit var mHandlerThreadContribute : HandlerThreadGetContribute<ViewHolderWordMatches>
    private lateinit var mHandlerThreadSynset : HandlerThreadGetSynsets<ViewHolderWordMatches>
    private lateinit var mHandlerThreadNote : HandlerThreadGetNote<ViewHolderWordMatches>
    private lateinit var mHandlerThreadGetVerb : HandlerThreadGetVerb<ViewHolderWordMatches>
    private lateinit var mHandlerThreadExample : HandlerThreadGetExample<MeanAdapter.ViewHolderMeanWithExample>

    /**
     * Runs before any bind can happen. Each setup builds its worker, attaches a listener and
     * starts it, and onDetachedFromRecyclerView releases all five.
     */
    init {
        setupHandlerThreadVerTable()
        setupHandlerThreadSynsets()
        setupHandlerThreadExample()
        setupHandlerThreadNote()
        setupHandlerThreadContribute()
    }

    private fun setupHandlerThreadNote() {
        // Handler() takes the Looper of the thread that builds the adapter and throws if that
        // thread has none, so the adapter must be created on a Looper thread such as the main
        // thread.
        val handler = Handler()
        mHandlerThreadNote = HandlerThreadGetNote(handler, context)
        mHandlerThreadNote.mHandlerListener = object : HandlerThreadGetNote.HandlerNoteListener<ViewHolderWordMatches> {
            // Receives the holder that was queued together with the Word. setupNoteLayout redraws
            // the note block from that Word.
            override fun onGetNoteSuccess(target: ViewHolderWordMatches, word: Word) {
                target.setupNoteLayout(word)
            }
        }
        mHandlerThreadNote.start()
    }

    private fun setupHandlerThreadExample() {
        val handler = Handler()
        mHandlerThreadExample = HandlerThreadGetExample(handler, context)
        // The targets are rows of the nested MeanAdapter, which receives this thread in
        // setupWordMatches. Example loading for every meaning of every row therefore goes through
        // this single thread.
        mHandlerThreadExample.mHandlerListener = object : HandlerThreadGetExample.HandlerExampleListener<MeanAdapter.ViewHolderMeanWithExample> {
            override fun onGetExampleSuccess(target: MeanAdapter.ViewHolderMeanWithExample, examples: List<Example>, ids: String) {
                target.setExample(examples, ids)
            }
        }
        mHandlerThreadExample.start()
    }

    private fun setupHandlerThreadSynsets() {
        val handler = Handler()
        // The localized synonym_of string is read once and passed to the worker when it is built.
        val string = context.resources.getString(R.string.synonym_of)
        mHandlerThreadSynset = HandlerThreadGetSynsets(string, handler)
        mHandlerThreadSynset.mHandlerListener = object : HandlerThreadGetSynsets.HandlerSynsetsListener<ViewHolderWordMatches> {
            override fun onGetSuccess(
                target: ViewHolderWordMatches,
                title: String,
                pos: String,
                words: String,
                synsets: List<Translation.Synset>
            ) {
                // Draws the synonym block, then caches the raw synsets. The holder's current
                // adapterPosition is used, and saveSynsets ignores positions outside words.
                if (words != null) {
                    target.setupSynsetLayout(title, pos, words)
                    this@WordAdapter.saveSynsets(target.adapterPosition, synsets)
                }
            }
        }
        mHandlerThreadSynset.start()
    }

    private fun setupHandlerThreadContribute() {
        val handler = Handler()
        mHandlerThreadContribute = HandlerThreadGetContribute(preferencesHelper, handler)
        mHandlerThreadContribute.mHandlerListener = object : HandlerThreadGetContribute.HandlerContributeListener<ViewHolderWordMatches> {
            override fun onGetSuccess(target: ViewHolderWordMatches, contributes: ListContributeJsonObject) {
                // The result is cached first and then drawn. saveContribute skips positions
                // outside words, such as -1 for a holder that is no longer bound.
                saveContribute(contributes, target.adapterPosition)
                target.setupContributeLayout(contributes)
            }
        }
        mHandlerThreadContribute.start()
    }

    private fun setupHandlerThreadVerTable() {
        val handler = Handler()
        mHandlerThreadGetVerb =
            HandlerThreadGetVerb(handler, context)
        mHandlerThreadGetVerb.mHandlerListener = object :
            HandlerThreadGetVerb.HandlerThreadVerbTableListener<ViewHolderWordMatches> {
            override fun onVerbTableConverted(
                target: ViewHolderWordMatches,
                verbObjs: List<VerbObj>
            ) {
                if (target != null) {
                    // Draws the table and stores it on the Word, so the next bind of that row
                    // shows it without queuing another conversion.
                    target.setupVerbTable(verbObjs)
                    setVerbTable(verbObjs, target.adapterPosition)
                }
            }
        }
        mHandlerThreadGetVerb.start()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // RecyclerView can ask for a position past a shortened words list, so this guard skips the
        // bind instead of throwing. The casts below are valid because onCreateViewHolder branches
        // on the same ordinals.
        if (position < words.size) {
            val itemViewType = getItemViewType(position)
            if (itemViewType == RESULT_TYPE.MATCHES.ordinal) {
                // Match rows have two directions. Rows with isJaVi set get synonyms, opposites and
                // verb tables, and the other rows hide those blocks.
                if (words[position].isJaVi) {
                    setupWordMatchesJavi(
                        holder as ViewHolderWordMatches,
                        position
                    )
                } else {
                    setupWordMatchesVija(
                        holder as ViewHolderWordMatches,
                        position
                    )
                }
            } else if (itemViewType == RESULT_TYPE.AUTO_TRANSLATE.ordinal) {
                setupWordAutoTranslate(
                    holder as ViewHolderWordAutoTranslate,
                    position
                )
            } else if (itemViewType == RESULT_TYPE.GRAMMAR.ordinal) {
                setupGrammar(holder as ViewHolderGrammar, position)
            } else {
                setupWordRelative(
                    holder as ViewHolderWordRelative,
                    position
                )
            }
        }
    }

    /**
     * Consecutive relative rows look like one card. setBackground and bindOutlineProvider read the
     * previous row's type to decide whether this row starts the card or continues it.
     */
    private fun setupWordRelative(holder: ViewHolderWordRelative, position: Int) {
        val word = words[position]
        holder.setBackground(holder.itemView, position, words.size)
        holder.bindOutlineProvider(holder.itemView, position, words.size)
        holder.wordTv.text = word.word ?: ""
        holder.phoneticTv.text = word.phonetic ?: ""
        // The mean column holds a JSON list of means; a relative row shows them on one line.
        holder.meanTv.text = try {
            // Example: a list parsing to two objects with means a and b shows "a; b". Entries with
            // a null mean are dropped, a null parse result shows "", and text that is not JSON is
            // shown as it is.
            Gson().fromJson<List<MeanJsonObject>?>(word.mean ?: "", object : TypeToken<List<MeanJsonObject>?>() {}.type)
                ?.mapNotNull { it.mean }?.joinToString("; ") ?: ""
        } catch (e: JsonSyntaxException) {
            word.mean ?: ""
        }
        // Tapping searches for the word itself. A null or empty word does nothing.
        holder.itemView.setOnClickListener {
            word.word?.takeIf { it.isNotEmpty() }?.let { searchCallback.onSearch(it) }
        }
    }

    private fun setupGrammar(holder: ViewHolderGrammar, position: Int) {
        // A run of consecutive GRAMMAR rows looks like one card: only its first row shows the
        // title and has rounded corners, later rows are square, and the last row of the whole list
        // is rounded again. Example: types [MATCHES, GRAMMAR, GRAMMAR, GRAMMAR] give row 1 the
        // title and radius 8, row 2 no title and radius 0, and row 3 no title and radius 8.
        if (position != 0 && words[position - 1].type == RESULT_TYPE.GRAMMAR) {
            holder.titleTv.visibility = View.GONE
            if (position == words.size - 1) {
                holder.cardView.radius = 8f
            } else {
                holder.cardView.radius = 0f
            }
        } else {
            holder.titleTv.visibility = View.VISIBLE
            holder.cardView.radius = 8f
        }
        val gr = words[position]
        holder.structTv.text = gr.word
        holder.meanTv.text = gr.mean ?: ""

        holder.itemView.setOnClickListener {
            gr.word?.takeIf { it.isNotEmpty() }?.let {
                // Passes 3 as the second search argument, while relative rows and the clickable
                // spans use the one-argument form.
                searchCallback.onSearch(gr.word!!, 3)
            }
        }
    }

    /**
     * The click listeners below read words[position] when tapped, not at bind time, so they act on
     * whatever Word sits at that index at that moment.
     */
    private fun setupWordAutoTranslate(holder: ViewHolderWordAutoTranslate, position: Int) {
        holder.wordTv.text = words[position].word ?: ""
        // A mean equal to "error" marks a failed translation, and the localized error message is
        // shown instead.
        if (words[position].mean == "error") {
            holder.meanTv.text = context.getString(R.string.error_auto_translate)
        } else {
            holder.meanTv.text = words[position].mean
        }
        holder.phoneticTv.text = words[position].phonetic ?: ""

        holder.speakBtn.setOnClickListener {
            // Speaks the word, or the phonetic when the word is null. The language flag comes from
            // LanguageHelper.isJapanese applied to the text being spoken.
            if (words[position].word != null) {
                speakTextCallback.onSpeak(words[position].word!!, LanguageHelper.isJapanese(words[position].word!!))
            } else if (words[position].phonetic != null) {
                speakTextCallback.onSpeak(
                    words[position].phonetic!!,
                    LanguageHelper.isJapanese(words[position].phonetic!!)
                )
            }
        }

        holder.addToMyWordBtn.setOnClickListener {
            // Passes id -1, type "word" and favorite 0. Nothing happens unless both word and mean
            // are non-null.
            if (words[position].word != null && words[position].mean != null) {
                addWordCallback.execute(
                    -1,
                    words[position].word!!, words[position].mean!!, words[position].phonetic, "word", 0
                )
            }
        }

        holder.imageBtn.setOnClickListener {
            // Image search falls back to the phonetic in the same way that speech does.
            if (words[position].word != null) {
                searchImageCallback.execute(words[position].word!!)
            } else if (words[position].phonetic != null) {
                searchImageCallback.execute(words[position].phonetic!!)
            }
        }

        holder.copyBtn.setOnClickListener {
            if (words[position].mean != null) {
                copyCallback.execute(words[position].mean!!)
            }
        }

    }

    /**
     * Binds a match row whose isJaVi is false. Synonyms, opposites and the verb table are hidden
     * because nothing in this branch fills them, and a recycled holder may still show them from an
     * earlier row.
     */
    private fun setupWordMatchesVija(holder: ViewHolderWordMatches, position: Int) {
        val vija = words[position]

        holder.layoutSynset.visibility = View.GONE
        holder.layoutOppositeWord.visibility = View.GONE
        holder.layoutVerbTable.visibility = View.GONE
        // No phonetic or reading is passed, so the phonetic line stays empty. The means JSON is
        // parsed inside setupWordMatches and cached on the Word.
        setupWordMatches(
            holder,
            capitalizeFirstText(vija.word),
            vija.mean ?: "",
            null,
            null,
            vija.means,
            position
        )
        // setupNoteLayout returns true when the Word has no note, and in that case the note thread
        // is asked to look one up. A note that is found is drawn by the listener set in
        // setupHandlerThreadNote.
        if (holder.setupNoteLayout(vija)) mHandlerThreadNote.queueGetNote(holder, vija)

        // Drops any focus left over from the holder's previous row before its text is reset below.
        holder.edtContribute.clearFocus()
        // The contribute block appears only with a network connection. Offline it is hidden and no
        // download is queued.
        if (isNetWork(context)) {
            holder.layoutContribute.visibility = View.VISIBLE
            holder.edtContribute.hint = context.getString(R.string.hint_et_report)
            // The send button stays disabled until the TextWatcher sees non-blank text.
            holder.btnSendContribute.isEnabled = false
            holder.edtContribute.setText("")
            holder.showHideLogin()
            // A cached contribute list is drawn at once. Otherwise the list is hidden and a
            // download is queued.
            if (vija.contribute != null) {
                holder.setupContributeLayout(vija.contribute!!)
            } else {
                setupHandleDownloadContribute(holder, vija)
            }
            holder.edtContribute.onFocusChangeListener = object : View.OnFocusChangeListener {
                override fun onFocusChange(view: View, z: Boolean) {
                    // On focus, the box is prefilled with the user's own contribution so that
                    // sending edits it. Losing focus, or having no own contribution, empties the
                    // box.
                    if (z && vija.contribute != null && vija.contribute!!.getMyContribute(preferencesHelper.userId) != null) {
                        holder.edtContribute.setText(vija.contribute!!.getMyContribute(preferencesHelper.userId))
                    } else {
                        holder.edtContribute.setText("")
                    }
                }
            }

            holder.edtContribute.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    holder.btnSendContribute.isEnabled = !s.isNullOrBlank()
                }
            })

            holder.btnSendContribute.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // If the user already has a contribution on this Word, the text is sent as an
                    // update, otherwise as a new contribution. vija.word is unwrapped with !! and
                    // must be non-null here.
                    if (vija.contribute != null && vija.contribute!!.getMyContribute(
                            preferencesHelper.userId
                        ) != null
                    ) {
                        updateContribute(
                            holder,
                            preferencesHelper.userId,
                            holder.edtContribute.text.toString(),
                            vija.id,
                            vija.word!!,
                            vija.isJaVi,
                            position
                        )
                    } else {
                        addContribute(
                            holder,
                            preferencesHelper.userId,
                            holder.edtContribute.text.toString(),
                            vija.id,
                            vija.word!!,
                            vija.isJaVi,
                            position
                        )
                    }
                }
            })
        } else {
            holder.layoutContribute.visibility = View.GONE
        }

        // The image search button is shown only with a connection. This is checked separately from
        // the contribute block.
        if (isNetWork(context)) {
            holder.btnImage.visibility = View.VISIBLE
            holder.btnImage.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (vija.word != null) {
                            searchImageCallback.execute(vija.word!!)
                        }
                    }
                }
            )
        } else {
            holder.btnImage.visibility = View.GONE
        }

        holder.btnTextToSpeech.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (vija.word != null) {
                    // Speaks with false as the language flag, where the isJaVi branch passes true.
                    speakTextCallback.onSpeak(vija.word!!, false)
                }
            }
        })

        holder.btnAddWord.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Saves the word with its means flattened by getMeansString, an empty phonetic and
                // the type "vija".
                if (vija.word != null && vija.mean != null) {
                    addWordCallback.execute(
                        vija.id, vija.word!!,
                        getMeansString(vija.mean!!), "",
                        "vija",
                        vija.favorite
                    )
                }
            }
        })

        holder.btnAddNote.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Passes the current note, or "" when there is none, along with the flattened
                // means and a single space when the word is null.
                addNoteCallback.execute(
                    vija.id, vija.word ?: " ",
                    getMeansString(vija.mean ?: ""), "vija",
                    vija.note ?: "",
                    vija.favorite
                )
            }
        })

        holder.btnAddNote.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                addNoteCallback.execute(
                    vija.id, vija.word ?: " ",
                    getMeansString(vija.mean ?: ""), "vija",
                    vija.note ?: "",
                    vija.favorite
                )
            }
        })
    }

    /**
     * Flattens a JSON list of means into one comma-separated line. Example: means a, null and b
     * give "a, b". An empty or null list gives "", and a string that is not valid JSON is returned
     * unchanged.
     */
    private fun getMeansString(mean: String): String {
        try {
            val gson = Gson()
            val meanObjs: List<MeanJsonObject>? = gson.fromJson(mean, object : TypeToken<List<MeanJsonObject?>?>() {}.type)
            var meaning = ""
            if (meanObjs != null && !meanObjs.isEmpty()) {
                for (m in meanObjs) {
                    if (m.mean == null) continue
                    meaning += if (meaning != "") ", " + m.mean
                    else m.mean
                }
            }
            return meaning
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            return mean
        }

    }

    /**
     * Draws the word, the phonetic line and the nested list of means. meanObjs is the parsed list
     * cached on the Word and takes priority over the raw mean string.
     */
    private fun setupWordMatches(
        holder: ViewHolderWordMatches,
        word: String?,
        mean: String?,
        phonetic: String?,
        miniKanji: String?,
        meanObjs: List<MeanJsonObject>?,
        position: Int
    ) {
        var phoneticText: String? = phonetic
        // Wraps the readings in corner brackets. Example: phonetic p with miniKanji k gives "「p」
        // 「k」"; only p gives "「p」"; only k gives " 「k」". With neither, the phonetic is kept as
        // given and shows as empty when null.
        if (!phonetic.isNullOrBlank()) {
            phoneticText = if (!miniKanji.isNullOrBlank())
                "「$phonetic」 「$miniKanji」"
            else
                "「$phonetic」"
        } else if (!miniKanji.isNullOrBlank()) {
            phoneticText = " 「$miniKanji」"
        }

        if (meanObjs != null && !meanObjs.isEmpty()) {
            // A new MeanAdapter is set on every bind because the holder may be recycled from
            // another row. The shared pool keeps its item views reusable.
            with(holder.meanRv) {
                setHasFixedSize(true)
                isNestedScrollingEnabled = false
                adapter =
                    MeanAdapter(
                        context,
                        meanObjs,
                        preferencesHelper.hienThiHanViet,
                        preferencesHelper.isShowFurigana,
                        mHandlerThreadExample,
                        speakTextCallback,
                        itemExampleClick
                    )
                setRecycledViewPool(viewPoolMeans)
                visibility = View.VISIBLE
            }
        } else if (mean != null && mean.isNotEmpty()) {
            // Malformed JSON hides the list of means rather than showing the raw text.
            try {
                val gson = Gson()
                val means: List<MeanJsonObject>? =
                    gson.fromJson(mean, object : TypeToken<List<MeanJsonObject?>?>() {}.type)
                if (means == null || means.isEmpty()) {
                    holder.meanRv.visibility = View.GONE
                } else {
                    // Caches the parsed list, so the next bind of this row takes the meanObjs
                    // branch and skips parsing.
                    words[position].means = means
                    with(holder.meanRv) {
                        setHasFixedSize(true)
                        isNestedScrollingEnabled = false
                        adapter =
                            MeanAdapter(
                                context,
                                means,
                                preferencesHelper.hienThiHanViet,
                                preferencesHelper.isShowFurigana,
                                mHandlerThreadExample,
                                speakTextCallback,
                                itemExampleClick
                            )
                        setRecycledViewPool(viewPoolMeans)
                        visibility = View.VISIBLE
                    }
                }
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                holder.meanRv.visibility = View.GONE
            }

        } else {
            holder.meanRv.visibility = View.GONE
        }

        holder.wordTv.text = word
        holder.phoneticTv.text = phoneticText ?: ""
    }

    /**
     * Binds a match row whose isJaVi is true. Besides the shared mean layout, it queues synonyms
     * and shows opposites, the note, contributions and the verb table.
     */
    private fun setupWordMatchesJavi(holder: ViewHolderWordMatches, position: Int) {
        val javi = words[position]
        val mean = javi.mean
        var word = javi.word ?: ""
        var hanViet = javi.hanViet ?: ""
        // The reading passed on as miniKanji is cleared when the hienThiHanViet preference is off.
        if (preferencesHelper.hienThiHanViet) {
            // Only for the javn3 database, entries with no stored reading and at most five
            // characters get a reading built character by character.
            if (MyDatabase.databaseName == "javn3" && hanViet.isBlank() && word.length <= 5) {
                // Build the reading from each character when the entry has none
                val splitWord = word.split("".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Characters without a reading are skipped, and each remaining reading is appended
                // after a space to the blank starting value. Readings x and y from an empty start
                // therefore give " x y".
                hanViet = (1 until splitWord.size).asSequence().map { index ->
                    LanguageHelper.getHanViet(splitWord[index])
                }.filter { !it.isNullOrEmpty() }.fold(hanViet) { acc, item ->
                    "$acc $item"
                }
            }
        } else {
            hanViet = ""
        }
        setupWordMatches(
            holder, word, mean, javi.phonetic, hanViet,
            javi.means, position
        )
        // Hides any synonym block left on a recycled holder and queues a lookup on every bind. The
        // synset listener draws and caches the result.
        setupHandleDownloadSynsets(holder, position)
        // Opposites come from the Word itself, so no thread is needed for them.
        holder.setupOppsiteLayout(javi.oppositeWord, word)
        if (holder.setupNoteLayout(javi)) mHandlerThreadNote.queueGetNote(holder, javi)

        // Same contribute flow as the other direction: cached list or download, prefill on focus,
        // send as update or add. javi.word must be non-null when sending.
        if (isNetWork(context)) {
            holder.layoutContribute.visibility = View.VISIBLE
            holder.edtContribute.hint = context.getString(R.string.hint_et_report)
            holder.btnSendContribute.isEnabled = false
            holder.edtContribute.setText("")
            holder.showHideLogin()
            if (javi.contribute != null) {
                holder.setupContributeLayout(javi.contribute!!)
            } else {
                setupHandleDownloadContribute(holder, javi)
            }
            holder.edtContribute.onFocusChangeListener =
                object : View.OnFocusChangeListener {
                    override fun onFocusChange(view: View, z: Boolean) {
                        if (z && javi.contribute != null && javi.contribute!!.getMyContribute(
                                preferencesHelper.userId
                            ) != null
                        ) {
                            holder.edtContribute.setText(javi.contribute!!.getMyContribute(preferencesHelper.userId))
                        } else {
                            holder.edtContribute.setText("")
                        }
                    }
                }

            holder.edtContribute.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    holder.btnSendContribute.isEnabled = !s.isNullOrBlank()
                }
            })

            holder.btnSendContribute.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (javi.contribute != null && javi.contribute!!.getMyContribute(
                            preferencesHelper.userId
                        ) != null
                    ) {
                        updateContribute(
                            holder,
                            preferencesHelper.userId,
                            holder.edtContribute.text.toString(),
                            javi.id,
                            javi.word!!,
                            javi.isJaVi,
                            position
                        )
                    } else {
                        addContribute(
                            holder,
                            preferencesHelper.userId,
                            holder.edtContribute.text.toString(),
                            javi.id,
                            javi.word!!,
                            javi.isJaVi,
                            position
                        )
                    }
                }
            })
        } else {
            holder.layoutContribute.visibility = View.GONE
        }

        if (isNetWork(context)) {
            holder.btnImage.visibility = View.VISIBLE
            holder.btnImage.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (javi.word != null) {
                            searchImageCallback.execute(javi.word!!)
                        }
                    }
                }
            )
        } else {
            holder.btnImage.visibility = View.GONE
        }

        // A null verbObjs means no conversion has run for this Word yet, so the table stays hidden
        // until the verb thread reports. A cached list, even an empty one, is drawn directly and
        // queues nothing.
        if (javi.verbObjs == null) {
            holder.layoutVerbTable.visibility = View.GONE
            mHandlerThreadGetVerb.queueConvertVerbTable(holder, javi)
        } else {
            holder.setupVerbTable(javi.verbObjs)
        }

        holder.btnTextToSpeech.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (javi.word != null) {
                    // Speaks with true as the language flag.
                    speakTextCallback.onSpeak(javi.word!!, true)
                }
            }
        })

        holder.btnAddWord.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Saves the word with its stored phonetic, means flattened by getMeansString and
                // the type "javi".
                if (javi.word != null && javi.mean != null) {
                    addWordCallback.execute(
                        javi.id, javi.word!!,
                        getMeansString(javi.mean!!),
                        javi.phonetic, "javi", javi.favorite
                    )
                }
            }
        })
        holder.btnAddNote.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Passes the phonetic where the other direction passes the type string, plus the
                // current note or "".
                addNoteCallback.execute(
                    javi.id, javi.word ?: " ",
                    getMeansString(javi.mean ?: ""),
                    javi.phonetic ?: "",
                    javi.note ?: "", javi.favorite
                )
            }
        })

        holder.btnAddNote.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                addNoteCallback.execute(
                    javi.id, javi.word ?: " ",
                    getMeansString(javi.mean ?: ""),
                    javi.phonetic ?: "",
                    javi.note ?: "", javi.favorite
                )
            }
        })
    }

    /**
     * Sends the user's edited contribution for a Word. On success, it replaces the mean of that
     * user's cached entries, so the list shows the new text without a refetch.
     */
    private fun updateContribute(
        holder: ViewHolderWordMatches,
        userId: Int,
        mean: String,
        wordId: Int,
        word: String,
        isJaVi: Boolean,
        position: Int
    ) {
        if (isNetWork(context)) {
            // mean and word go through JSONObject.quote, which adds the quotes and escapes their
            // content, while userId and wordId are written as bare numbers. Only the dict name
            // differs between the two directions.
            val bodyString: String = if (isJaVi)
                "{\"userId\":$userId, \"mean\":${JSONObject.quote(mean)}, \"wordId\": $wordId, \"word\":${JSONObject.quote(word)}, \"type\":\"word\", \"dict\":\"${MyDatabase.jaViName}\"}"
            else
                "{\"userId\":$userId, \"mean\":${JSONObject.quote(mean)}, \"wordId\": $wordId, \"word\":${JSONObject.quote(word)}, \"type\":\"word\", \"dict\":\"${MyDatabase.viJaName}\"}"

            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), bodyString)

            // The request runs on the io scheduler and its result is handled on the main thread,
            // because the handler touches views and shows toasts.
            disposable.add(GetContributeHelper.privivikApi.updateContribute(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ContributeJsonObject> { response ->
                    if (response?.result != null && position < words.size) {
                        // If the row has no cached result list, nothing is patched and no success
                        // toast appears.
                        if (words[position].contribute?.result != null) {
                            for (result in words[position].contribute!!.result!!) {
                                if (result.userId != null && result.userId == userId) {
                                    result.mean = response.result!!.mean
                                }
                            }
                            // The holder may have been recycled for another row during the
                            // request. Only a holder still at this position is redrawn, and the
                            // cached Word is updated in either case.
                            if (holder.adapterPosition == position) {
                                holder.edtContribute.setText("")
                                holder.edtContribute.clearFocus()
                                holder.setupContributeLayout(words[position].contribute!!)
                            }
                            Toast.makeText(
                                context,
                                context.getString(R.string.update_report_success),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        Toast.makeText(
                            context,
                            context.getString(R.string.error_update_report),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }, Consumer<Throwable> { e ->
                    e.printStackTrace()
                    Toast.makeText(
                        context,
                        context.getString(R.string.error_update_report),
                        Toast.LENGTH_SHORT
                    ).show()
                }))
        } else {
            Toast.makeText(
                context,
                context.getString(R.string.error_no_internet),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Posts a new contribution and appends the returned entry to the Word's cached list, creating
     * the list if this is the first entry.
     */
    private fun addContribute(
        holder: ViewHolderWordMatches,
        userId: Int,
        mean: String,
        wordId: Int,
        word: String,
        isJaVi: Boolean,
        position: Int
    ) {
        if (isNetWork(context)) {
            // Before quoting, text inside double quotes is rewritten in corner brackets and any
            // remaining quotes are removed. Example: ` a "b" c" ` becomes ` a 「b」 c ` and is then
            // trimmed to `a 「b」 c`.
            val bodyString = if (isJaVi) {
                "{\"userId\":${userId}" +
                        ", \"mean\":${JSONObject.quote(mean.replace("\"(.*?)\"".toRegex(), "「$1」").replace("\"", "").trim())}" +
                        ", \"wordId\": $wordId" +
                        ", \"word\":${JSONObject.quote(word)}" +
                        ", \"type\":\"word\"" +
                        ", \"dict\":\"${MyDatabase.jaViName}\"}"
            } else {
                "{\"userId\":${userId}" +
                        ", \"mean\":${JSONObject.quote(mean.replace("\"(.*?)\"".toRegex(), "「$1」").replace("\"", "").trim())}" +
                        ", \"wordId\": $wordId" +
                        ", \"word\":${JSONObject.quote(word)}" +
                        ", \"type\":\"word\"" +
                        ", \"dict\":\"${MyDatabase.viJaName}\"}"
            }
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), bodyString)
            disposable.add(GetContributeHelper.privivikApi.addContribute(body)
                .subscribeOn(Schedulers.io())
                .observeOn(
                    AndroidSchedulers.mainThread()
                )
                .subscribe(Consumer<ContributeJsonObject> { response ->
                    if (response?.result != null && position < words.size) {
                        // A Word that has no contribute object gets an empty one so the reply has
                        // somewhere to be stored.
                        if (words[position].contribute == null) {
                            words[position].contribute = ListContributeJsonObject()
                        }
                        val status: Int
                        val annotation = words[position].contribute!!.status
                        status = annotation?.toInt() ?: 0
                        // Appends the reply to the existing list, or starts a new list holding
                        // only the reply.
                        if (words[position].contribute!!.result != null) {
                            words[position].contribute!!.result!!.add(response.result!!)
                        } else {
                            val list = ArrayList<ListContributeJsonObject.Result>()
                            list.add(response.result!!)
                            words[position].contribute!!.result = list
                        }
                        // Same recycling check as in updateContribute: only a holder still showing
                        // this position is redrawn.
                        if (holder.adapterPosition == position) {
                            holder.edtContribute.setText("")
                            holder.edtContribute.clearFocus()
                            holder.setupContributeLayout(words[position].contribute!!)
                        }
                        Toast.makeText(
                            context,
                            context.getString(R.string.add_report_success),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            context,
                            context.getString(R.string.error_add_report),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }, Consumer<Throwable> { e ->
                    Toast.makeText(
                        context,
                        context.getString(R.string.error_add_report),
                        Toast.LENGTH_SHORT
                    ).show()
                    e.printStackTrace()
                })
            )
        } else {
            Toast.makeText(
                context,
                context.getString(R.string.error_no_internet),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Makes one synonym in the synset text tappable. Tapping it searches that word through
     * searchCallback.
     */
    private inner class SynsetClickableSpan internal constructor(private val word: String) :
        ClickableSpan() {
        override fun onClick(v: View) {
            searchCallback.onSearch(word)
        }
    }

    /**
     * Behaves the same as SynsetClickableSpan and is used for opposite words.
     */
    private inner class OppositeClickableSpan internal constructor(private val word: String) :
        ClickableSpan() {
        override fun onClick(v: View) {
            searchCallback.onSearch(word)
        }
    }

    /**
     * Holder for grammar rows. setupGrammar sets its title visibility and card corners on each
     * bind.
     */
    inner class ViewHolderGrammar(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val structTv: TextView
        val titleTv: TextView
        val meanTv: TextView
        val cardView: CardView

        init {
            structTv = itemView.findViewById(R.id.struct_tv)
            titleTv = itemView.findViewById(R.id.title_tv)
            meanTv = itemView.findViewById(R.id.mean_tv)
            cardView = itemView.findViewById(R.id.card_view)
        }
    }

    /**
     * Holder for match rows of both directions. Its setup methods are called both from binds and
     * from the handler thread listeners, so each one sets the visibility of its own block.
     */
    inner class ViewHolderWordMatches(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val wordTv: TextView = itemView.findViewById(R.id.word_tv)
        val phoneticTv: TextView = itemView.findViewById(R.id.phonetic_tv)
        val loginTv: TextView = itemView.findViewById(R.id.loginTv)
        val loadMoreTv: TextView = itemView.findViewById(R.id.loadMoreTv)
        val titleContributeTv: TextView = itemView.findViewById(R.id.titleGopYTv)
        val titleSynsetTv: TextView = itemView.findViewById(R.id.synset_title_tv)
        val titleOppositeTv: TextView =
            itemView.findViewById(R.id.opposite_word_title_tv)
        val synsetPosTv: TextView = itemView.findViewById(R.id.synset_pos_tv)
        val synsetWordTv: TextView = itemView.findViewById(R.id.synset_words_tv)
        val oppositeWordTv: TextView = itemView.findViewById(R.id.opposite_words_tv)
        val noteTv: TextView = itemView.findViewById(R.id.text_note)

        val btnAddWord: ImageButton = itemView.findViewById(R.id.btn_add_word)
        val btnAddNote: ImageButton = itemView.findViewById(R.id.btn_add_note)
        val btnTextToSpeech: ImageButton = itemView.findViewById(R.id.btn_txt_to_speech)
        val btnImage: ImageButton = itemView.findViewById(R.id.btn_search_image)
        val btnSendContribute: ImageButton = itemView.findViewById(R.id.btnSendGopY)

        val contributesRv: RecyclerView = itemView.findViewById(R.id.gopYRv)
        val verbTableRv: RecyclerView = itemView.findViewById(R.id.rv_verb_table)
        val meanRv: RecyclerView = itemView.findViewById(R.id.mean_rv)

        val layoutInputContribute: LinearLayout =
            itemView.findViewById(R.id.inputGopYLL)
        val edtContribute: EditText = itemView.findViewById(R.id.edtGopY)
        val layoutVerbTable: LinearLayout = itemView.findViewById(R.id.layout_verb_table)
        val layoutSynset: RelativeLayout = itemView.findViewById(R.id.layout_synsets)
        val layoutOppositeWord: RelativeLayout =
            itemView.findViewById(R.id.layout_opposite_word)

        val layoutContribute: RelativeLayout = itemView.findViewById(R.id.layout_contribute)
        val layoutNote: RelativeLayout = itemView.findViewById(R.id.layout_note)

        init {
            // Starts each new holder with no focus in the contribute box.
            edtContribute.clearFocus()
        }

        fun setupContributeLayout(contribute: ListContributeJsonObject) {
            // Missing or empty results hide the list and restore the default title. Otherwise the
            // list, a title with the count and the input hint are set.
            if (contribute.result == null || contribute.result!!.isEmpty()) {
                hideListContribute()
                return
            }
            with(contributesRv) {
                isNestedScrollingEnabled = false
                // The word id given to ContributeAdapter comes from the first result.
                adapter = ContributeAdapter(
                    context, contribute.result!!,
                    preferencesHelper.userId, contribute.result!![0].wordId, false
                )
                setRecycledViewPool(viewPoolGopY)
                titleContributeTv.text =
                    this@WordAdapter.context.resources.getString(
                        R.string.message_number_of_comment,
                        contribute.result!!.size
                    )
                // Example: with 5 results, "load more" is shown and tapping it passes all 5 to
                // moreContributeCallback. With 3 or fewer, it is hidden.
                if (contribute.result!!.size > 3) {
                    loadMoreTv.visibility = View.VISIBLE
                    loadMoreTv.setOnClickListener {
                        moreContributeCallback.execute(contribute.result!!)
                    }
                } else {
                    loadMoreTv.visibility = View.GONE
                }
                this@ViewHolderWordMatches.contributesRv.visibility = View.VISIBLE
                // The hint follows the same test as the send button, showing whether sending will
                // update the user's contribution or add a new one.
                if (contribute.getMyContribute(preferencesHelper.userId) != null) {
                    edtContribute.hint = this@WordAdapter.context.getString(R.string.update_report)
                } else {
                    edtContribute.hint = this@WordAdapter.context.getString(R.string.hint_et_report)
                }
            }
        }

        /**
         * A null or empty list hides the table block. Otherwise a new VerbAdapter is set, and its
         * rows search through searchCallback.
         */
        fun setupVerbTable(verbObjs: List<VerbObj>?) {
            if (verbObjs != null && !verbObjs.isEmpty()) {
                with(verbTableRv) {
                    setHasFixedSize(true)
                    isNestedScrollingEnabled = false
                    adapter = VerbAdapter(verbObjs, searchCallback)
                    setRecycledViewPool(viewPoolVerbTable)
                    layoutVerbTable.visibility = View.VISIBLE
                }
            } else {
                layoutVerbTable.visibility = View.GONE
            }
        }

        /**
         * Called before a contribute download, so a recycled holder shows no list from its earlier
         * row while waiting.
         */
        fun hideListContribute() {
            loadMoreTv.visibility = View.GONE
            contributesRv.visibility = View.GONE
            titleContributeTv.text =
                context.getString(R.string.contribution_from_the_community)
        }

        fun showHideLogin() {
            // A userId of -1 hides and disables the input and shows a login prompt. Any other id
            // enables the input and hides the prompt.
            if (preferencesHelper.userId == -1) {
                layoutInputContribute.visibility = View.GONE
                val string = SpannableString(context.getString(R.string.login_to_report))
                val clickableSpan = object : ClickableSpan() {
                    override fun onClick(view: View) {
                        logInCallback.execute()
                    }
                }
                val actionLogin = context.getString(R.string.action_login)
                // Only the action_login text inside the prompt is tappable and underlined; if the
                // prompt does not contain it, the whole prompt is. Example: if action_login starts
                // at index 4 with length 6, both spans cover 4 to 10.
                if (string.contains(actionLogin)) {
                    val startActionLogin = string.indexOf(actionLogin)
                    string.setSpan(
                        clickableSpan,
                        startActionLogin,
                        startActionLogin + actionLogin.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    string.setSpan(
                        UnderlineSpan(),
                        startActionLogin,
                        startActionLogin + actionLogin.length,
                        0
                    )
                } else {
                    string.setSpan(clickableSpan, 0, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    string.setSpan(UnderlineSpan(), 0, string.length, 0)
                }
                loginTv.text = string
                // LinkMovementMethod is what lets the ClickableSpan receive taps in this TextView.
                loginTv.movementMethod = LinkMovementMethod.getInstance()
                edtContribute.isEnabled = false
                loginTv.visibility = View.VISIBLE

            } else {
                edtContribute.isEnabled = true
                layoutInputContribute.visibility = View.VISIBLE
                loginTv.visibility = View.GONE
            }
        }

        fun setupSynsetLayout(title: String, pos: String, words: String) {
            // When title, pos and words are all empty, the block is hidden. Otherwise the title is
            // read as HTML, and each run matched by \w+ in words becomes a span that searches that
            // run.
            if (title.isEmpty() && pos.isEmpty() && words.isEmpty()) {
                layoutSynset.visibility = View.GONE
                return
            }
            // FROM_HTML_MODE_COMPACT requires API 24, so older versions use the deprecated
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                titleSynsetTv.text = Html.fromHtml(title, Html.FROM_HTML_MODE_COMPACT)

            } else {
                @Suppress("DEPRECATION")
                titleSynsetTv.text = Html.fromHtml(title)
            }
            synsetPosTv.text = pos
            val span = SpannableString(words)
            val pattern = Pattern.compile("\\w+")
            val matcher = pattern.matcher(span)
            // Example: words "a, b" gets spans over a and b, and the comma and space stay plain.
            while (matcher.find()) {
                val word = matcher.group(0)
                span.setSpan(
                    SynsetClickableSpan(word),
                    matcher.start(),
                    matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            synsetWordTv.text = span
            synsetWordTv.movementMethod = LinkMovementMethod.getInstance()
            layoutSynset.visibility = View.VISIBLE
        }

        fun setupOppsiteLayout(oppositeWord: String?, word: String?) {
            // A null or empty value hides the block. Otherwise the opposites are cleaned into a
            // readable list and each word is made tappable.
            if (oppositeWord == null || oppositeWord.isEmpty()) {
                layoutOppositeWord.visibility = View.GONE
                return
            }
            // Removes quotes and brackets and adds a space after each comma, so ["x","y"] is shown
            // as x, y.
            val span = SpannableString(
                oppositeWord
                    .replace("\"".toRegex(), "")
                    .replace("[", "")
                    .replace("]", "")
                    .replace(",", ", ")
            )
            val pattern = Pattern.compile("\\w+")
            val matcher = pattern.matcher(span)
            while (matcher.find()) {
                val w = matcher.group(0)
                span.setSpan(
                    OppositeClickableSpan(w),
                    matcher.start(),
                    matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The title fills the antonym_of string with the word, or "" when the word is
                // null, and uses the same API split as the synonym title.
                titleOppositeTv.text =
                    Html.fromHtml(context.getString(R.string.antonym_of, word ?: ""), Html.FROM_HTML_MODE_COMPACT)
            } else {
                @Suppress("DEPRECATION")
                titleOppositeTv.text = Html.fromHtml(context.getString(R.string.antonym_of, word ?: ""))
            }
            oppositeWordTv.text = span
            oppositeWordTv.movementMethod = LinkMovementMethod.getInstance()
            layoutOppositeWord.visibility = View.VISIBLE
        }

        fun setupNoteLayout(word: Word): Boolean {
            // Returns true when the Word has no note and the block is hidden; callers treat that
            // as the cue to queue a note lookup. Returns false when a note was drawn.
            return if (word.note.isNullOrBlank()) {
                layoutNote.visibility = View.GONE
                true
            } else {
                noteTv.text = word.note
                layoutNote.visibility = View.VISIBLE
                false
            }
        }
    }

    /**
     * Holder for relative rows. Its two outline providers are created once per holder and reused
     * across binds.
     */
    inner class ViewHolderWordRelative(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val wordTv: TextView
        val titleTv: TextView
        val phoneticTv: TextView
        val meanTv: TextView
        private val defaultOutline: ViewOutlineProvider by lazy { object: ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Rounded outline with a radius of 10 dp. At density 2.0 the radius is 20 px.
                outline.setRoundRect(0, 0, view.width, view.height, 10 * view.resources.displayMetrics.density)
            }
        } }
        private val fixedOutline: ViewOutlineProvider by lazy { object: ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Square outline for rows that continue a card.
                outline.setRect(0,0, view.width, view.height)
            }
        } }

        init {
            wordTv = itemView.findViewById(R.id.word_tv)
            titleTv = itemView.findViewById(R.id.relative_title_tv)
            phoneticTv = itemView.findViewById(R.id.phonetic_tv)
            meanTv = itemView.findViewById(R.id.mean_tv)
        }

        /**
         * Picks the card piece from the row's place in a run of RELATIVE rows and shows the title
         * only on the first row. Example: types [MATCHES, RELATIVE, RELATIVE, RELATIVE] give top,
         * middle and bottom, and a single RELATIVE row at the end of the list gets top_bottom.
         */
        fun setBackground(itemView: View, position: Int, size: Int) {
            val resut: Int
            if (position != 0 && words[position - 1].type == RESULT_TYPE.RELATIVE) {
                if (position == size - 1) {
                    resut = R.drawable.bg_card_bottom
                    titleTv.visibility = View.GONE
                } else {
                    resut = R.drawable.bg_card_middle
                    titleTv.visibility = View.GONE
                }
            } else {
                titleTv.visibility = View.VISIBLE
                if (position == size - 1) {
                    resut = R.drawable.bg_card_top_bottom
                } else {
                    resut = R.drawable.bg_card_top
                }
            }
            // ContextCompat.getDrawable loads the drawable with the item view's theme on every API
            // level.
            itemView.background = ContextCompat.getDrawable(itemView.context, resut)
        }

        fun bindOutlineProvider(itemView: View, position: Int, size: Int){
            // Outline providers exist only from API 21, so older versions keep the default. The
            // outline shapes the elevation shadow to match the card piece.
            if (!isLollipop()) return
            // Example: a list of one row gets the rounded outline; a row after a RELATIVE row gets
            // the square outline; the first row of a run gets the rounded outline.
            val provider = if (size == 1){
                defaultOutline
            } else if( position!=0 && words[position-1].type == RESULT_TYPE.RELATIVE) {
                fixedOutline
            } else {
                defaultOutline
            }
            itemView.outlineProvider = provider
        }

        internal fun isLollipop(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        }
    }

    /**
     * Each view type inflates its own layout. Any type other than MATCHES, AUTO_TRANSLATE and
     * GRAMMAR gets the relative layout, whose elevation is set here through ViewCompat.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == RESULT_TYPE.MATCHES.ordinal) {
            holder = ViewHolderWordMatches(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_word_matches, parent, false)
            )
        } else if (viewType == RESULT_TYPE.AUTO_TRANSLATE.ordinal) {
            holder = ViewHolderWordAutoTranslate(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_word_autotranslate, parent, false)
            )
        } else if (viewType == RESULT_TYPE.GRAMMAR.ordinal) {
            holder = ViewHolderGrammar(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_grammar_analytics, parent, false)
            )
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_word_relative, parent, false)
            ViewCompat.setElevation(
                view,
                view.resources.getDimension(R.dimen.cardElevation)
            )
            holder = ViewHolderWordRelative(
                view
            )
        }
        return holder
    }

    override fun getItemCount(): Int {
        return words.size
    }

    override fun getItemViewType(position: Int): Int {
        // The view type is the enum ordinal, so onCreateViewHolder and onBindViewHolder must
        // compare against the same ordinals.
        return words[position].type.ordinal
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Disposes the call container instead of clearing it, then releases each handler thread,
        // when the RecyclerView lets go of the adapter.
        disposable.dispose()
        mHandlerThreadExample.release()
        mHandlerThreadGetVerb.release()
        mHandlerThreadSynset.release()
        mHandlerThreadContribute.release()
        mHandlerThreadNote.release()
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Updates only the first Word with this id and does not notify, so the row shows the change on
     * its next bind.
     */
    fun setFavorite(favorite: Int, id: Int) {
        for (i in 0 until words.size) {
            if (words[i].id == id) {
                words[i].favorite = favorite
                return
            }
        }
    }

    /**
     * Updates the first Word with this id and rebinds its row, where setupNoteLayout shows or
     * hides the note.
     */
    fun setNote(id: Int, note: String?) {
        for (i in 0 until words.size) {
            if (words[i].id == id) {
                words[i].note = note
                notifyItemChanged(i)
                return
            }
        }
    }

    fun setVerbTable(verbObjs: List<VerbObj>?, position: Int) {
        // Ignores positions outside words, such as -1 from a holder that is no longer bound.
        if (position in words.indices) {
            words[position].verbObjs = verbObjs
        }
    }

    private fun saveContribute(contribute: ListContributeJsonObject, position: Int) {
        // Same bounds rule as setVerbTable.
        if (position in words.indices) {
            words[position].contribute = contribute
        }
    }

    private fun setupHandleDownloadContribute(holder: ViewHolderWordMatches, word: Word) {
        // Hides the old list first, so a recycled holder shows nothing stale while the download
        // runs.
        holder.hideListContribute()
        mHandlerThreadContribute.queueGetContribute(holder, word)
    }

    private fun setupHandleDownloadSynsets(holder: ViewHolderWordMatches, position: Int) {
        holder.layoutSynset.visibility = View.GONE
        mHandlerThreadSynset.queueGetSynsets(holder, words[position])
    }

    fun saveSynsets(position: Int, synsets: List<Translation.Synset>) {
        // Stores the synsets as a Gson JSON string only when the Word has none yet, so an existing
        // value is never overwritten.
        if (position in words.indices && (words[position].synsets == null || words[position].synsets!!.isEmpty())) {
            words[position].synsets = Gson().toJson(synsets)
        }
    }

    fun clearQueue() {
        // Drops pending contribute calls and the queued work of the synset, verb, example and
        // contribute threads. clear() keeps the container usable for later binds, unlike
        // dispose().
        disposable.clear()
        mHandlerThreadSynset.clearQueue()
        mHandlerThreadGetVerb.clearQueue()
        mHandlerThreadExample.clearQueue()
        mHandlerThreadContribute.clearQueue()
    }

}
