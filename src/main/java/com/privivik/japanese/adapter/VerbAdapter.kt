/*
 * Lists VerbObj entries as item_verb rows, with name as the title and word as the description;
 * tapping the description passes that word to searchCallback.onSearch. items is a public var read
 * on every bind and count, so a caller who replaces it must also call a RecyclerView notify method
 * for the rows to follow.
 */
package com.privivik.japanese.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.listener.SearchCallback
import com.privivik.japanese.model.data.VerbObj

class VerbAdapter(
    var items: List<VerbObj>,
    private val searchCallback: SearchCallback
) :
    RecyclerView.Adapter<VerbAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_verb, parent, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A position past the end is not bound, so the holder keeps its earlier text.
        if (position < items.size) {
            val item = items[position]
            holder.tv_title.text = item.name
            holder.tv_description.text = item.word
            holder.tv_description.setOnClickListener {
                searchCallback.onSearch(item.word)
            }
        }
    }


    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(var mView: View) : RecyclerView.ViewHolder(mView) {
        var tv_title: TextView
        var tv_description: TextView

        init {
            tv_title = mView.findViewById(R.id.list_item_n)
            tv_description = mView.findViewById(R.id.list_item_w)
        }
    }
}
