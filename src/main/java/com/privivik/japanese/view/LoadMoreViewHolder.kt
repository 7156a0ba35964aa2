/*
 * Holds a RecyclerView row whose progress bar is looked up once at creation, so binding code can
 * reach it directly.
 */
package com.privivik.japanese.view

import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R

class LoadMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val progressBar: ProgressBar = itemView.findViewById(R.id.pbHeaderProgress)
}
