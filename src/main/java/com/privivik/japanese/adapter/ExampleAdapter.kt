/*
 * Binds Example records to RecyclerView rows, each showing a sentence as furigana, its meaning and
 * a speak button. The furigana text is taken from the example's stored converted string when there
 * is one. Otherwise the row shows text merged in this class and, if a HandlerThreadFurigana was
 * set up, queues the holder for conversion; the listener then writes the result into that holder's
 * FuriganaView. While attached to a RecyclerView the adapter is registered on EventBus, and a
 * FURIGANA setting event toggles furigana and rebinds every row. Detaching unregisters, clears the
 * queue and quits the thread.
 */
package com.privivik.japanese.adapter

import android.os.Build
import android.os.Handler
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.listener.ExampleCallback
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.model.data.Example
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import com.privivik.japanese.utils.handlerthread.HandlerThreadFurigana
import com.privivik.japanese.utils.mergeKanjiAndHiragana
import com.privivik.japanese.view.furiganaview.FuriganaView
import de.greenrobot.event.EventBus
import java.util.Locale

class ExampleAdapter(
    var items: List<Example>,
    private var isShowRomaji: Boolean,
    private var isFurigana: Boolean,
    private val speakCallback: SpeakCallback?,
    private val itemClick: ExampleCallback,
    private val isShowAll: Boolean
) : RecyclerView.Adapter<ExampleAdapter.ViewHolder>() {

    /**
     * Set only when the init condition holds; every use goes through ?. so without it rows keep
     * the merged or stored text.
     */
    private var mHandlerThreadFurigana: HandlerThreadFurigana<ViewHolder>? = null

    init {
        // Background conversion is created only when romaji display is on and the database name is
        // not "javn3".
        if (MyDatabase.getDatabaseName() != "javn3" && isShowRomaji) {
            setupHandlerThreadFurigana()
        }
    }

    private fun setupHandlerThreadFurigana() {
        // Handler() with no arguments binds to the looper of the thread running the constructor.
        val handler = Handler()
        mHandlerThreadFurigana = HandlerThreadFurigana<ViewHolder>(handler, isFurigana)
        mHandlerThreadFurigana?.setHandlerFuriganaListener(object :
            HandlerThreadFurigana.HandlerFuriganaListener<ViewHolder> {
            override fun onFuriganaConverted(target: ViewHolder, converted: String) {
                // A blank result leaves the text set during binding in place.
                if (converted?.isNotBlank() == true) {
                    target.fv.text = converted
                }
            }

        })
        // The thread is started here, before any queueConvertFurigana call made during binding.
        mHandlerThreadFurigana?.start()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return LayoutInflater.from(parent.context).inflate(R.layout.item_example, parent, false)
            .let {
                ViewHolder(it)
            }
    }

    override fun getItemCount(): Int {
        // Without isShowAll, lists of four or more are cut to three rows: 5 items give 3, 3 items
        // give 3, 2 items give 2.
        return if (!isShowAll && items.size >= 4) 3 else items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A position past the end of items leaves the row's earlier content untouched.
        if (position < items.size) {
            val example = items[position]
            val kanji: String
            val mean: String
            val exContent = example.content
            val exMean = example.mean
            // When content is detected as Vietnamese the roles swap: mean becomes the displayed
            // sentence and content the meaning.
            if (exContent != null && LanguageHelper.isVietnamese(exContent)) {
                kanji = exMean ?: ""
                mean = exContent
            } else {
                // Falls back from content to trans, then to an empty string.
                kanji = exContent ?: example.trans ?: ""
                mean = exMean ?: ""
            }
            val trans = example.trans ?: ""
            when {
                mean.isEmpty() -> {
                    holder.meanTv.visibility = View.GONE
                }
                else -> {
                    holder.meanTv.visibility = View.VISIBLE
                    // Only the first character is uppercased; mean is non-empty in this branch, so
                    // substring(0, 1) has a character to take.
                    val meanText =
                        "${mean.substring(0, 1).uppercase(Locale.getDefault())}${mean.substring(1)}"
                    // Html.fromHtml(...).toString() turns any markup in the meaning into plain
                    // text; the mode flag exists only from API 24.
                    val contentMeanEx = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Html.fromHtml(meanText, Html.FROM_HTML_MODE_LEGACY).toString()
                    } else {
                        Html.fromHtml(meanText).toString()
                    }
                    holder.meanTv.text = contentMeanEx
                }
            }
            var text = kanji
            if (isFurigana) {
                text = mergeKanjiWithHiragana(kanji, trans)
            }
            val converted = example.converted
            // A stored converted string wins; otherwise the holder is queued and the local text
            // shows until the listener replaces it.
            val fvText = if (converted.isNullOrBlank()) {
                mHandlerThreadFurigana?.queueConvertFurigana(holder, example)
                text
            } else {
                converted
            }
            fvText.let {
                when {
                    it.isBlank() -> {
                        holder.fv.visibility = View.GONE
                    }
                    else -> {
                        holder.fv.text = it
                        // setPadding takes pixels, not dp.
                        holder.fv.setPadding(0, 8, 0, 8)
                        holder.fv.visibility = View.VISIBLE
                    }
                }
            }
            when {
                // The speak button is hidden for Vietnamese or blank text; its click speaks kanji
                // rather than the displayed markup, with a flag for whether it is Japanese.
                LanguageHelper.isVietnamese(fvText) -> holder.rightBtn.visibility = View.GONE
                fvText.trim().isNotEmpty() -> {
                    holder.rightBtn.visibility = View.VISIBLE
                    holder.rightBtn.setOnClickListener {
                        if (kanji != "") {
                            speakCallback?.onSpeak(kanji, LanguageHelper.isJapanese(kanji))
                        }
                    }
                }
                else -> holder.rightBtn.visibility = View.GONE
            }
            holder.itemView.setOnClickListener {
                itemClick.execute(fvText, mean)
            }
            holder.fv.setOnClickListener {
                itemClick.execute(fvText, mean)
            }

        }
    }

    // Builds furigana markup "{kanji;hiragana}" for each merged part, or keeps the kanji text as is
    private fun mergeKanjiWithHiragana(kanji: String, hiragana: String?): String {
        var result = kanji
        if (hiragana != null) {
            // Readings "xxx", "xxx。" or Vietnamese text are not merged. For parts (日本, にほん) and
            // (語, ご) the result is "{日本;にほん}{語;ご}"; a null or empty merge keeps kanji.
            if (hiragana != "xxx。" && hiragana != "xxx" && !LanguageHelper.isVietnamese(hiragana)) {
                mergeKanjiAndHiragana(kanji, hiragana)?.let {
                    if (it.isNotEmpty()) {
                        var merged = ""
                        it.indices.asSequence()
                            .map { i -> it[i] }
                            .map { f -> "{${f.kanji};${f.hiragana}}" }
                            .forEach { v ->
                                merged += v
                            }
                        result = merged
                    }
                }
            }
        }
        return result
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // EventBus calls onEventMainThread on the main thread while the adapter is registered.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        EventBus.getDefault().unregister(this)
        // Pending conversions are dropped before the thread quits; the thread is not created again
        // if the adapter is reattached.
        mHandlerThreadFurigana?.clearQueue()
        mHandlerThreadFurigana?.quit()
        super.onDetachedFromRecyclerView(recyclerView)
    }

    fun onEventMainThread(onEvent: EventSettingHelper) {
        if (onEvent.state == EventSettingHelper.StateChange.FURIGANA) {
            // The flag is flipped rather than read from the event, so each FURIGANA event counts
            // as one toggle.
            isFurigana = !isFurigana
            notifyDataSetChanged()
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The views are looked up once per inflated row and reused when the holder is rebound.
         */
        val fv: FuriganaView = itemView.findViewById(R.id.fv)
        val meanTv: TextView = itemView.findViewById(R.id.textMean)
        val rightBtn: ImageButton = itemView.findViewById(R.id.btn_right)
    }
}
