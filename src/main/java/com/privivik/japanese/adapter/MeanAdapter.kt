/*
 * Lists the meanings of a word, each as an HTML bullet line with an optional part-of-speech
 * header. A meaning that carries examples also gets a nested list of example sentences.
 * getItemViewType picks the plain layout when a meaning has no examples and the example layout
 * otherwise. When a meaning's examples are not yet in exampleList, its holder is queued on
 * handlerThreadGetExample, keyed by the string form of its examples. setExample installs a loaded
 * list and caches it on the matching meaning, so later binds build the nested list directly.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.listener.ExampleCallback
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.model.data.Example
import com.privivik.japanese.model.json.MeanJsonObject
import com.privivik.japanese.utils.KindHelper
import com.privivik.japanese.utils.capitalizeFirstText
import com.privivik.japanese.utils.search.HandlerThreadGetExample

class MeanAdapter(
    private val context: Context,
    var means: List<MeanJsonObject>,
    private val isShowRomaji: Boolean,
    isShowFurigana: Boolean,
    private val handlerThreadGetExample: HandlerThreadGetExample<ViewHolderMeanWithExample>,
    private val speakTextClick: SpeakCallback,
    private val itemExampleClick: ExampleCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var isShowFurigana = false

    init {
        this.isShowFurigana = isShowFurigana
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0)
            ViewHolderMean(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_mean_word_matches, parent, false
                )
            )
        else
            ViewHolderMeanWithExample(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_mean_word_matches_example, parent, false
                )
            )
    }

    override fun getItemViewType(position: Int): Int {
        val mean = means[position]
        // Type 0 uses item_mean_word_matches and type 1 uses item_mean_word_matches_example;
        // onCreateViewHolder branches on the same two values.
        val rs = if (mean.examples.isNullOrEmpty()) 0 else 1
        return rs
    }

    override fun getItemCount(): Int {
        return means.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // means is a public var and can be replaced by a shorter list, so a stale position returns
        // here instead of indexing past the end.
        if (position >= means.size) {
            return
        }
        val mean = means[position]
        val kind = mean.kind
        var data: String

        // A header is drawn only when the kind changes. Example: for kinds n, null, n, v, row 0
        // gets a header because previousKind returns an empty string. Row 2 gets none because the
        // nearest non-null kind above it is n. Row 3 gets a header because v differs from n.
        data = if (!kind.isNullOrEmpty() && previousKind(position) != kind) convertKind(kind) else ""
        val textMeaning = capitalizeFirstText(mean.mean)
        var html = "<br> \u2022 $textMeaning"
        if (data.isNotEmpty()) {
            html = "<p style=\"color:#A52A2A;\"><small>$data</small></p>$html"
        }

        if (holder is ViewHolderMean) {
            // The fromHtml overload that takes a flag exists from API 24; older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.textView!!.text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
            } else {
                holder.textView!!.text = Html.fromHtml(html)
            }
        } else if (holder is ViewHolderMeanWithExample) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.meanTv!!.text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
            } else {
                holder.meanTv!!.text = Html.fromHtml(html)
            }
            holder.meanTv!!.visibility = View.VISIBLE
            val examples = mean.exampleList
            if (examples.isNullOrEmpty()) {
                // The nested list stays hidden until examples arrive, because a recycled holder
                // may still carry a previous row's adapter.
                holder.exampleRv!!.visibility = View.GONE
                handlerThreadGetExample.queueGetExample(holder, mean.examples.toString())
            } else {
                holder.exampleRv!!.adapter = ExampleAdapter(
                    examples,
                    isShowRomaji,
                    isShowFurigana,
                    speakTextClick,
                    itemExampleClick,
                    false
                )
                // Stops the nested list from scrolling on its own inside the outer list.
                holder.exampleRv!!.isNestedScrollingEnabled = false
                holder.exampleRv!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The last non-null kind of the rows above [position]. A kind header is drawn only when a
     * row's kind differs from it, so consecutive meanings of the same kind share one header.
     */
    private fun previousKind(position: Int): String? {
        for (i in position - 1 downTo 0) {
            val k = means[i].kind
            if (k != null) return k
        }
        return ""
    }

    private fun convertKind(kind: String): String {
        var kind = kind
        var kindJP = ""
        if (kind.contains(", ")) {
            // Example: "n, vs" splits into two tokens. Each token is mapped through
            // KindHelper.getResult and rejoined with ", ", and the joined text then gets a star
            // prefix.
            val token = kind.split(", ".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            for (i in token.indices) {
                token[i] = KindHelper.getResult(context, token[i])
                kindJP += if (i != token.size - 1) {
                    token[i] + ", "
                } else {
                    token[i]
                }
            }
            kind = kindJP
        } else {
            kind = KindHelper.getResult(context, kind)
        }
        val star = "\u2606 $kind"
        return star
    }

    inner class ViewHolderMean(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var textView: TextView? = itemView.findViewById(R.id.textMean)

    }

    inner class ViewHolderMeanWithExample(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var exampleRv: RecyclerView? = itemView.findViewById(R.id.example_rv)
        var meanTv: TextView? = itemView.findViewById(R.id.textMean)

        /**
         * Takes a loaded example list with the key string it was queued under and shows it in this
         * holder. It also stores the list on the first meaning whose examples string equals ids,
         * so rebinding that row skips the queue.
         */
        fun setExample(examples: List<Example>, ids: String) {
            exampleRv!!.adapter = ExampleAdapter(
                examples,
                isShowRomaji,
                isShowFurigana,
                speakTextClick,
                itemExampleClick,
                false
            )
            exampleRv!!.isNestedScrollingEnabled = false
            exampleRv!!.visibility = View.VISIBLE

            // Only the first matching meaning is updated.
            for (mean in means) {
                if (mean.examples != null && mean.examples.toString() == ids) {
                    mean.exampleList = examples
                    break
                }
            }
        }


    }

}
