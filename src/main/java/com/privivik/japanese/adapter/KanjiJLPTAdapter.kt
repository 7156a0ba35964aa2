/*
 * Shows a list of Kanji rows, each with its character and a meaning, and reports taps as the
 * tapped row's position through an IntegerCallback. The meaning text depends on state read at bind
 * time: the full meaning when isFullMean is set, otherwise only the part before the first comma.
 * When the database name is "javn3" and the hienThiHanViet preference is off, the meaning is left
 * blank instead. listStringWord and getKanji give callers the kanji strings without touching the
 * views.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.data.Kanji
import com.privivik.japanese.utils.PreferencesHelper

class KanjiJLPTAdapter(
    context: Context,
    var items: MutableList<Kanji>,
    private val itemClick: IntegerCallback
) : RecyclerView.Adapter<KanjiJLPTAdapter.ViewHolder>() {

    /**
     * Read on every bind, so a change shows only on rows bound after it, for example after a
     * notify call.
     */
    var isFullMean = false

    internal val preferencesHelper = PreferencesHelper(context)

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var tv_display: TextView = itemView.findViewById(R.id.text_kanji)

        var tv_submean: TextView = itemView.findViewById(R.id.text_mean)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        item.mKanji?.let { holder.tv_display.text = it }
        if (isFullMean) {
            item.mMean?.let {
                holder.tv_submean.text = it
            }
        } else {
            // Checked only in the short-meaning branch, so isFullMean still shows the full meaning
            // even for "javn3" with the preference off.
            if (MyDatabase.databaseName == "javn3" && !preferencesHelper.hienThiHanViet) {
                holder.tv_submean.text = ""
            } else {
                item.mMean?.let {
                    // Only the first meaning before the comma is shown
                    var mean = it
                    // For "water, river" indexOf gives 5, so "water" is shown; the text is not
                    // trimmed, and a meaning with no comma is shown whole.
                    if (it.contains(",")) {
                        mean = it.substring(0, it.indexOf(","))
                    }
                    holder.tv_submean.text = mean
                }
            }
        }

        holder.view.setOnClickListener {
            // The position is captured when the row is bound, so the callback gets the index the
            // row had at that bind.
            itemClick.execute(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_kanji_jlpt, parent, false)
        return ViewHolder(v)
    }

    /**
     * Builds a fresh list on each access, in items order, with a null kanji turned into an empty
     * string so indexes still line up with items.
     */
    val listStringWord: ArrayList<String> get() {
        val list = ArrayList<String>()
        items.forEach {
            val kanji = it
            list.add(kanji.mKanji ?: "")
        }
        return list
    }

    fun getKanji(position: Int): String {
        // A position at or past the end gives an empty string instead of an index error.
        return if (position < items.size) {
            items[position].mKanji ?: ""
        } else {
            ""
        }
    }

}
