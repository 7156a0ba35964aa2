/*
 * Binds each grammar detail entry into a row that shows an explanation, a note and a nested list
 * of examples. Explanation and note text is trimmed, has its newlines turned into <br> tags and is
 * rendered as HTML. Each of these sections is hidden together with its title when its text is null
 * or blank. Examples are not bound directly: the row's example list is hidden, and the examples
 * are serialized to JSON with Gson and queued on mHandlerExamples together with the holder. The
 * list is filled and shown only when setExample is called on that holder.
 */
package com.privivik.japanese.adapter

import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.privivik.japanese.R
import com.privivik.japanese.listener.ExampleCallback
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.model.data.Example
import com.privivik.japanese.model.json.GrammarDetail
import com.privivik.japanese.utils.search.HandlerThreadGetExample

/**
 * The romaji and furigana flags and both callbacks are not used by this adapter itself; they are
 * passed on to each nested ExampleAdapter built in setExample.
 */
class GrammarDetailAdapter(
    items: List<GrammarDetail>,
    val isShowRomaji: Boolean,
    val isShowFurigana: Boolean,
    val speakCallback: SpeakCallback,
    val itemExampleClick: ExampleCallback,
    val mHandlerExamples: HandlerThreadGetExample<ViewHolder>
) :
    RecyclerView.Adapter<GrammarDetailAdapter.ViewHolder>() {
    // Rows are added and removed in this list, so it holds a copy of the list it is given.
    var items: MutableList<GrammarDetail> = items.toMutableList()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_grammar_detail, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions past the end of items leave the row unbound instead of making items[position]
        // throw.
        if(position < items.size){
            val grammarDetail = items[position]
            if (grammarDetail.explain != null && grammarDetail.explain!!.trim().isNotEmpty()) {
                holder.explainTitleTv!!.visibility = View.VISIBLE
                holder.explainTv!!.visibility = View.VISIBLE
                // From Android N the fromHtml overload that takes a mode flag is used, and older
                // versions fall back to the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.explainTv!!.text = Html.fromHtml(grammarDetail.explain!!.trim().replace("\n", "<br>") , Html.FROM_HTML_MODE_COMPACT)
                } else {
                    holder.explainTv!!.text = Html.fromHtml(grammarDetail.explain!!.trim().replace("\n", "<br>"))
                }
            } else {
                holder.explainTitleTv!!.visibility = View.GONE
                holder.explainTv!!.visibility = View.GONE
            }
            if (grammarDetail.note != null && grammarDetail.note!!.trim().isNotEmpty()) {
                holder.noteTitleTv!!.visibility = View.VISIBLE
                holder.noteTv!!.visibility = View.VISIBLE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.noteTv!!.text =
                        Html.fromHtml(grammarDetail.note!!.trim().replace("\n", "<br>") , Html.FROM_HTML_MODE_COMPACT)
                } else {
                    holder.noteTv!!.text = Html.fromHtml(grammarDetail.note!!.trim().replace("\n", "<br>"))
                }
            } else {
                holder.noteTitleTv!!.visibility = View.GONE
                holder.noteTv!!.visibility = View.GONE
            }
            if (grammarDetail.examples != null && grammarDetail.examples!!.isNotEmpty()) {
                // The list is hidden here as well, so a reused holder does not keep showing the
                // previous row's examples until setExample runs for it.
                holder.exampleRv!!.visibility = View.GONE
                mHandlerExamples.queueGetExample(holder, Gson().toJson(grammarDetail.examples))
            } else {
                holder.exampleRv!!.visibility = View.GONE
            }
        }

    }

    /**
     * It is an inner class so that setExample can reach the adapter's flags and callbacks. The
     * views are looked up once per inflated row and are later dereferenced with !! in
     * onBindViewHolder.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var explainTitleTv: TextView? = itemView.findViewById<View>(R.id.explain_title_tv) as TextView?
        var explainTv: TextView? = itemView.findViewById<View>(R.id.tvExplain) as TextView?
        var noteTitleTv: TextView? = itemView.findViewById<View>(R.id.note_title_tv) as TextView?
        var noteTv: TextView? = itemView.findViewById<View>(R.id.tvNote) as TextView?
        var exampleRv: RecyclerView? = itemView.findViewById(R.id.example_rv)

        /**
         * Replaces the nested adapter with one built for the given examples, passing true as its
         * last argument, and only then makes the list visible.
         */
        fun setExample(examples: List<Example>, ids: String) {
            exampleRv!!.adapter = ExampleAdapter(
                examples, isShowRomaji,
                isShowFurigana, speakCallback, itemExampleClick, true
            )
            exampleRv!!.visibility = View.VISIBLE
        }
    }
}
