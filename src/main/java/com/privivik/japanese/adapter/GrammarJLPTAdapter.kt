/*
 * Shows a list of Grammar entries, one row each with its level, its structure and an
 * HTML-formatted translation, and reports taps by position through an IntegerCallback.
 * onCreateViewHolder inflates a row, ViewHolder looks up its three text views once, and
 * onBindViewHolder fills them from items. listId and getStruct read the same items list for
 * callers.
 */
package com.privivik.japanese.adapter

import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privivik.japanese.R
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.data.Grammar

class GrammarJLPTAdapter(var items: List<Grammar>, val itemClick: IntegerCallback) :
    RecyclerView.Adapter<GrammarJLPTAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_grammar_jlpt, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Holders are recycled, so all three texts are cleared first; otherwise a null field would
        // leave the previous row's text showing.
        holder.tv_level.text = null
        holder.tv_struct.text = null
        holder.tv_struct_vi.text = null
        item.mLevel?.let {
            holder.tv_level.text = it
        }
        item.mStruct?.let {
            holder.tv_struct.text = it
        }
        item.mStruct_vi?.let {
            // mStruct_vi holds HTML markup. API 24 and up use the overload that takes flags, and
            // older versions only have the deprecated one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.tv_struct_vi.text =
                    Html.fromHtml(
                        it,
                        Html.FROM_HTML_MODE_COMPACT
                    )
            } else {
                @Suppress("DEPRECATION")
                holder.tv_struct_vi.text = Html.fromHtml(it)
            }
        }
        holder.view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The position passed is the one this row was bound with.
                itemClick.execute(position)
            }
        })
    }

    override fun getItemCount() = items.size

    val listId: ArrayList<String> get() {
        // IDs come out in item order as strings, and a null mId becomes the text "null" through
        // the string template.
        val ids = arrayListOf<String>()
        items.forEach {
            ids.add("${it.mId}")
        }
        return ids
    }

    fun getStruct(position: Int): String {
        // A position at or past the end, or a null structure, gives an empty string.
        return if (position < items.size) {
            items[position].mStruct ?: ""
        } else ""
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var tv_level: TextView
        var tv_struct: TextView
        var tv_struct_vi: TextView

        init {
            tv_level = view.findViewById(R.id.text_level)
            tv_struct = view.findViewById(R.id.text_struct)
            tv_struct_vi = view.findViewById(R.id.text_struct_vi)
        }
    }
}
