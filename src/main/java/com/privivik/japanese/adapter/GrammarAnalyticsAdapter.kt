/*
 * Shows GrammarAnalytics.Grammar items whose title may join a structure and its meaning with "=>".
 * The title is split across two text views beside the level, and a tap reports the position to
 * IntegerCallback. getListStringWord returns the structure part for the whole list, and getStruct
 * returns it for a single item.
 */
package com.privivik.japanese.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privivik.japanese.R
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.json.GrammarAnalytics

class GrammarAnalyticsAdapter(
    var items: List<GrammarAnalytics.Grammar>,
    val itemClick: IntegerCallback
) :
    RecyclerView.Adapter<GrammarAnalyticsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_grammar_jlpt, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val grammar = items[position]
        grammar.title?.run {
            if (contains("=>")) {
                // The split keeps "=>" on the second part, so "A => B" shows "A " and "=> B".
                holder.tv_struct.text = substring(0, indexOf("=>"))
                holder.tv_struct_vi.text = substring(indexOf("=>"))
            } else {
                holder.tv_struct.text = this
                holder.tv_struct_vi.text = ""
            }

            // Visibility is set again here because a recycled holder may have been hidden by a
            // null-title row.
            holder.tv_level.visibility = View.VISIBLE
            holder.tv_level.text = grammar.level ?: ""
        } ?: run {
            holder.tv_struct.text = ""
            holder.tv_struct_vi.text = ""
            holder.tv_level.text = ""
            holder.tv_level.visibility = View.GONE
        }
        holder.view.setOnClickListener {
            itemClick.execute(position)
        }
    }

    override fun getItemCount() = items.size

    /**
     * Items with a null title are skipped, so indices in the returned list drift from adapter
     * positions once any title is null.
     */
    fun getListStringWord(): ArrayList<String> {
        val list: ArrayList<String> = ArrayList()
        for (grammar in items) {
            grammar.title?.let {
                if (it.contains("=>")) {
                    val struct = it.substring(0, it.indexOf("=>"))
                    list.add(struct)
                } else {
                    list.add(it)
                }
            }
        }
        return list
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var tv_level: TextView = view.findViewById(R.id.text_level)
        var tv_struct: TextView = view.findViewById(R.id.text_struct)
        var tv_struct_vi: TextView = view.findViewById(R.id.text_struct_vi)
    }

    /**
     * Returns the text before "=>", or the whole title if it has no "=>". Returns "" when the
     * position is at or past the end or the title is null.
     */
    fun getStruct(position: Int) : String {
        if(position < items.size){
            var word = items[position].title
            if(word != null){
                if(word.contains("=>")){
                    word = word.substring(0,word.indexOf("=>"))
                }
                return word
            }
        }
        return ""
    }
}
