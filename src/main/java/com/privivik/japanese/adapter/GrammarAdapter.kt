/*
 * Binds Grammar records into rows that show structure, meaning, a coloured level badge and
 * category, and passes the tapped position to IntegerCallback. getListId builds a list of at most
 * 50 grammar ids around a given position. It also stores that position's index inside the list in
 * currentPos, so a caller reads both after a single call.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.privivik.japanese.R
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.data.Grammar

class GrammarAdapter(
    private val context: Context,
    var grammars: List<Grammar>,
    private val itemClickListener: IntegerCallback
) : RecyclerView.Adapter<GrammarAdapter.ViewHolder>() {

    /**
     * Index of the requested grammar inside the list last returned by getListId; it only has
     * meaning after that call.
     */
    var currentPos: Int = 0

    override fun getItemCount(): Int {
        return grammars.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_grammar_search, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < grammars.size) {
            val grammar = grammars[position]
            holder.structTv!!.text = grammar.mStruct ?: ""
            holder.meanTv!!.text = grammar.mStruct_vi ?: ""
            holder.levelTv!!.text = grammar.mLevel ?: "Unknown"
            // mutate() gives this view its own drawable state, so recolouring one badge does not
            // change the badges of other rows that share the same background.
            val background = holder.levelTv!!.background?.mutate()
            // Levels N5 to N1 map to their own colours. A null or any other level falls back to
            // colorEasy, and a null level is also shown as "Unknown".
            val colorRes = when (grammar.mLevel) {
                "N5" -> {
                    R.color.colorN5
                }

                "N4" -> {
                    R.color.colorN4
                }

                "N3" -> {
                    R.color.colorN3
                }

                "N2" -> {
                    R.color.colorN2
                }

                "N1" -> {
                    R.color.colorN1
                }

                else -> {
                    R.color.colorEasy
                }
            }
            (background as GradientDrawable?)?.setColor(ContextCompat.getColor(context, colorRes))
            holder.categoryTv!!.text = grammar.category ?: ""
            holder.itemView.setOnClickListener {
                itemClickListener.execute(position)
            }
        }
    }

    // Collects up to 50 ids, centred on position when the list is long enough
    fun getListId(position: Int): ArrayList<String> {
        val list = ArrayList<String>()
        // The centred path runs only when the list has more than 50 entries and the position is 50
        // or later. Smaller positions take the first-50 path below, where the index already equals
        // the position.
        if (grammars.size > 50 && position >= 0 && position >= 50 && position < grammars.size) {
            var nextIndex = position + 1
            var prevIndex = position - 1
            list.add(grammars[position].mId.toString())
            var i = 0
            // Each pass adds one earlier id at the front and then one later id at the end,
            // stopping at 50 ids; if one side runs out, the other keeps filling. Example: with 100
            // grammars and position 60, the list gets 25 earlier ids (35–59), then 60, then 24
            // later ids (61–84), so currentPos becomes 25.
            for (pos in 1 until 50) {
                if (list.size == 50) {
                    break
                }
                if (prevIndex >= 0) {
                    list.add(0, grammars[prevIndex].mId.toString())
                    // i counts the ids inserted in front of the requested one, which is that id's
                    // final index in the list.
                    i += 1
                    prevIndex--
                }
                if (list.size == 50) {
                    break
                }
                if (nextIndex < grammars.size) {
                    list.add(grammars[nextIndex].mId.toString())
                    nextIndex++
                }
            }
            currentPos = i
            return list
        }
        // Takes ids from the start of the list, up to 50 of them; an empty grammar list gives an
        // empty result.
        for (grammar in grammars) {
            list.add(grammar.mId.toString())
            if (list.size == 50) {
                break
            }
        }
        currentPos = position
        return list
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var structTv: TextView? = itemView.findViewById(R.id.struct_tv)
        var meanTv: TextView? = itemView.findViewById(R.id.mean_tv)
        var levelTv: TextView? = itemView.findViewById(R.id.level_tv)
        var categoryTv: TextView? = itemView.findViewById(R.id.category_tv)
        var detailTv: TextView? = itemView.findViewById(R.id.detail_tv)

    }
}
