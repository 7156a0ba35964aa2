/*
 * Shows a list of strings as tappable rows, each with a round letter icon, and supplies sticky
 * section headers through StickyHeaderAdapter. getHeaderId groups rows purely by position: the
 * first row gets id -1, rows 1 to 3 share id 1, and every later row gets id 2.
 * onBindHeaderViewHolder turns ids 1 and 2 into two string resources. Taps report the row position
 * to itemClickListener.
 */
package com.privivik.japanese.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.privivik.japanese.R
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.view.stickerheader.StickyHeaderAdapter

class SpecializedAdapter(
    private val context: Context,
    private val items: ArrayList<String>,
    private val itemClickListener: IntegerCallback
) : RecyclerView.Adapter<SpecializedAdapter.ViewHolder>(),
    StickyHeaderAdapter<SpecializedAdapter.HeaderHolder> {

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var tv_display: TextView
        var iv_icon: ImageView

        init {
            tv_display = view.findViewById(R.id.tv_tracuutab1)
            iv_icon = view.findViewById(R.id.ivIcon)
        }
    }

    inner class HeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var header: TextView

        init {
            // The header layout's root view must itself be a TextView, since it is cast directly.
            header = itemView as TextView
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_specialized, parent, false)
        return ViewHolder(view)
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): HeaderHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_header_rv, parent, false)
        return HeaderHolder(view)
    }

    override fun onBindHeaderViewHolder(
        viewHolder: HeaderHolder,
        position: Int
    ) {
        // Only ids 1 and 2 set text; the id -1 of the first row matches neither branch.
        if (getHeaderId(position) == 1L) {
            viewHolder.header.text = context.getString(R.string.kind_of_word)
        } else if (getHeaderId(position) == 2L) {
            viewHolder.header.text = context.getString(R.string.title_specialized)
        }
    }

    @SuppressLint("SetTextI18n", "DefaultLocale")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.tv_display.text = item
        val gen = ColorGenerator.MATERIAL
        // A new random Material colour is picked on every bind, so a row's icon colour can change
        // when it scrolls off screen and back.
        val color = gen.randomColor

        val drawable: Drawable =
            TextDrawable.builder()
                .buildRound("" + item[0], color)
        holder.iv_icon.setImageDrawable(drawable)
        holder.view.setOnClickListener { itemClickListener.execute(position) }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Worked example: position 0 gives -1, position 2 gives 1 and position 4 gives 2; rows with
     * equal ids share one header.
     */
    override fun getHeaderId(position: Int): Long {
        return if (position == 0) {
            -1
        } else if (position < 4) {
            1
        } else {
            2

        }
    }
}
