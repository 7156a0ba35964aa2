/*
 * Feeds a RecyclerView with short text rows in one of two modes, chosen by which constructor is
 * used: a given list of strings, or the numbers 1 through a count. In list mode a tap passes the
 * row's string to the string callback. In number mode a tap passes the row's number to the integer
 * callback, and the row matching currentSelected is drawn in red while the others use the given
 * color.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.listener.StringCallback

class StringAdapter : RecyclerView.Adapter<StringAdapter.ViewHolder> {
    private var textColor: Int
    private var stringCallback: StringCallback? = null
    private var integerCallback: IntegerCallback? = null
    private var items: List<String>? = null
    /**
     * -1 marks string-list mode. Any other value switches every method to number mode and is used
     * directly as the row count.
     */
    private var count = -1
    private var context: Context
    /**
     * A 1-based row number, compared with position + 1 and used only in number mode. Its setter
     * rebinds every row, so the old highlight is cleared and the new one drawn.
     */
    var currentSelected = 1
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    constructor(context: Context, items: List<String>, textColor: Int, itemClickListener: StringCallback) {
        this.items = items
        this.stringCallback = itemClickListener
        this.textColor = textColor
        this.context = context
    }

    constructor(context: Context, count: Int, textColor: Int, itemClickListener: IntegerCallback) {
        this.count = count
        this.integerCallback = itemClickListener
        this.textColor = textColor
        this.context = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_string, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // With a count set, the items are the numbers 1..count, the last one shown with "+"
        if (count != -1) {
            if (position == count - 1)
                // Example: with count 5 the rows read 1, 2, 3, 4 and 5+, and a tap on 5+ still
                // passes 5 to the callback.
                holder.tv.text = (position + 1).toString() + "+"
            else
                holder.tv.text = (position + 1).toString()
            holder.itemView.setOnClickListener {
                integerCallback?.execute(position + 1)
            }
            if(currentSelected == position + 1){
                holder.tv.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_light))
            }else{
                holder.tv.setTextColor(textColor)
            }
        } else {
            if (position < items!!.size) {
                holder.tv.text = items!![position]
                holder.itemView.setOnClickListener {
                    stringCallback?.execute(items!![position])
                }
            }
            // List rows always get the given color, so currentSelected has no effect on them.
            holder.tv.setTextColor(textColor)
        }
    }

    override fun getItemCount(): Int {
        return if (count != -1) count else items!!.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv: TextView

        init {
            // Makes each row only as wide as its text, whatever width the inflated layout set.
            itemView.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            tv = itemView.findViewById(R.id.tv)
        }
    }

}
