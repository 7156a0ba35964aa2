/*
 * Shows a row of numbered page buttons and tracks one selected page as a zero-based
 * currentPosition, while labels and the click callback use one-based numbers. Tapping a different
 * page reports it through itemClick and moves the selection. next and previous step the selection
 * with wrap-around and return the new index without calling itemClick. Every selection change
 * calls notifyDataSetChanged, so all rows rebind their selected state.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privivik.japanese.R
import com.privivik.japanese.ViewId
import com.privivik.japanese.listener.IntegerCallback

class PageAdapter(private var context: Context, private var pageNumber: Int, private var itemClick: IntegerCallback) : RecyclerView.Adapter<PageAdapter.ViewHolder>() {

    /**
     * Zero-based index of the selected page; it stays 0 unless the four-argument constructor or a
     * later call moves it.
     */
    private var currentPosition: Int = 0
    private var isWhite = false

    constructor(context: Context, pageNumber: Int, currentPage: Int, itemClick: IntegerCallback) : this(context, pageNumber, itemClick) {
        // Example: currentPage 3 with pageNumber 5 gives position 2, while currentPage 7 leaves it
        // at 0.
        if (currentPage <= pageNumber) currentPosition = currentPage - 1
        isWhite = true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Only the four-argument constructor sets isWhite, so it gets item_page and the
        // three-argument constructor gets item_page_blue.
        return if (isWhite) ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_page, parent, false))
        else ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_page_blue, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < pageNumber) {
            holder.tv.text = "${position + 1}"
            holder.tv.isSelected = currentPosition == position

            holder.itemView.setOnClickListener {
                if (itemClick != null && currentPosition != position) {
                    itemClick?.execute(position + 1)
                    setCurrentPosition(position)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return pageNumber
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var tv: TextView = itemView.findViewById(ViewId.tv)
    }

    private fun setCurrentPosition(currentPosition: Int) {
        this.currentPosition = currentPosition
        notifyDataSetChanged()
    }

    fun next(): Int {
        // With pageNumber 5, position 4 wraps to 0 here, and previous wraps 0 back to 4.
        if (currentPosition == pageNumber - 1) {
            currentPosition = 0
        } else currentPosition += 1
        notifyDataSetChanged()
        return currentPosition
    }

    fun previous(): Int {
        if (currentPosition == 0) {
            currentPosition = pageNumber - 1
        } else currentPosition -= 1
        notifyDataSetChanged()
        return currentPosition
    }

    /**
     * Neither value is checked, so the caller must pass a currentPosition below pageNumber.
     */
    fun setPageNumber(pageNumber: Int, currentPosition: Int) {
        this.pageNumber = pageNumber
        this.currentPosition = currentPosition
        notifyDataSetChanged()
    }
}
