/*
 * Binds vocabulary entries into rows inflated from item_vocab, each showing the word, its meaning
 * and a level badge whose text and fill color come from level_id. A tap on the row hands the word
 * to itemClick, and the speaker button hands it to speakCallback; neither fires when the word is
 * null or empty. The ViewHolder finds its views once, and binding dereferences them with !!.
 * setItems only swaps the list reference and sends no change notification, so refreshing the view
 * is left to the caller.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.privivik.japanese.R
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.listener.StringCallback
import com.privivik.japanese.model.video.LyricsJsonObject

class VocabAdapter(private val context: Context,
                   var items: List<LyricsJsonObject.Listword>,
                   private val itemClick: StringCallback,
                   private val speakCallback: SpeakCallback)
    : RecyclerView.Adapter<VocabAdapter.ViewHolder>() {
    /**
     * The var property items already produces a JVM setter setItems(List), so this function gets
     * another JVM name to avoid a clashing signature; Kotlin callers still call it as setItems.
     */
    @JvmName("callSetItems") fun setItems(items: List<LyricsJsonObject.Listword>) { this.items = items }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_vocab, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A position past the end binds nothing, and the row keeps whatever it showed before.
        if (position < items.size) {
            val word = items[position]
            holder.wordTv!!.text = word.componentValue ?: ""
            holder.meanTv!!.text = word.meaning ?: ""
            // mutate() gives this view its own drawable state, so coloring the badge does not
            // spill into other views sharing the same background resource; a null background just
            // skips the coloring.
            val background = holder.levelTv!!.background?.mutate()
            // Each branch sets text, color and visibility again because recycled holders keep the
            // previous row's badge; for example level_id 3 shows N3 on colorN3, while any value
            // outside 1 to 5 hides the badge.
            when (word.level_id) {
                5 -> {
                    holder.levelTv!!.text = "N5"
                    (background as GradientDrawable?)?.setColor(ContextCompat.getColor(context, R.color.colorN5))
                    holder.levelTv!!.visibility = View.VISIBLE
                }
                4 -> {
                    holder.levelTv!!.text = "N4"
                    (background as GradientDrawable?)?.setColor(ContextCompat.getColor(context, R.color.colorN4))
                    holder.levelTv!!.visibility = View.VISIBLE
                }
                3 -> {
                    holder.levelTv!!.text = "N3"
                    (background as GradientDrawable?)?.setColor(ContextCompat.getColor(context, R.color.colorN3))
                    holder.levelTv!!.visibility = View.VISIBLE
                }
                2 -> {
                    holder.levelTv!!.text = "N2"
                    (background as GradientDrawable?)?.setColor(ContextCompat.getColor(context, R.color.colorN2))
                    holder.levelTv!!.visibility = View.VISIBLE
                }
                1 -> {
                    holder.levelTv!!.text = "N1"
                    (background as GradientDrawable?)?.setColor(ContextCompat.getColor(context, R.color.colorN1))
                    holder.levelTv!!.visibility = View.VISIBLE
                }
                else ->{
                    holder.levelTv!!.text = "Unknown"
                    holder.levelTv!!.visibility = View.GONE
                }
            }
            // The listeners capture this row's word at bind time and are replaced on every bind,
            // so a recycled row never acts on an earlier entry.
            holder.itemView.setOnClickListener {
                if (!word.componentValue.isNullOrEmpty()) {
                    itemClick.execute(word.componentValue!!)
                }
            }
            holder.speakBtn!!.setOnClickListener {
                if (!word.componentValue.isNullOrEmpty()) {
                    speakCallback.onSpeak(word.componentValue!!, true)
                }
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var wordTv: TextView? = null
        var meanTv: TextView? = null
        var detailTv: TextView? = null
        var speakBtn: ImageButton? = null
        var levelTv: TextView? = null

        init {
            wordTv = itemView.findViewById(R.id.tv_word)
            meanTv = itemView.findViewById(R.id.tv_mean)
            detailTv = itemView.findViewById(R.id.tv_detail)
            speakBtn = itemView.findViewById(R.id.btn_speaker)
            levelTv = itemView.findViewById(R.id.tv_level)
        }
    }
}
