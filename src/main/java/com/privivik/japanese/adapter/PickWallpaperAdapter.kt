/*
 * Lists lock-screen background choices: a random tile first, then one thumbnail per entry in
 * drawableIDs. Adapter positions are shifted down by one, so position 0 maps to POSITION_RANDOM
 * and position k maps to drawableIDs[k - 1]. selectedPosition starts from the stored lockPosition.
 * Tapping a tile stores its shifted index there and rebinds all rows, so only the matching tile
 * shows its check box.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.privivik.japanese.R
import com.privivik.japanese.ViewId
import com.privivik.japanese.utils.PreferencesHelper

class PickWallpaperAdapter(private val context: Context) : RecyclerView.Adapter<PickWallpaperAdapter.ViewHolder>() {

    val preferencesHelper = PreferencesHelper(context)
    /**
     * Holds the shifted index, so -1 means the random tile and 0 to 4 mean the images.
     */
    var selectedPosition =preferencesHelper.lockPosition


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(ViewId.image_view)
        val checkBox: AppCompatCheckBox = itemView.findViewById(ViewId.cb_selected)
        val textRandom: TextView = itemView.findViewById(ViewId.tv_random_image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_pick_image, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // One extra row for the random tile.
        return drawableIDs.size +1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Example: adapter position 0 gives -1, which is the random tile, and position 3 gives
        // drawableIDs[2].
        var mPosition = position - 1
        when (mPosition) {
            POSITION_RANDOM -> {
                holder.textRandom.isVisible = true
                // INVISIBLE rather than GONE, so the hidden image still takes up its space in the
                // layout.
                holder.imageView.visibility = View.INVISIBLE
                holder.textRandom.text = context.getString(R.string.random)
                holder.textRandom.background = ContextCompat.getDrawable(context, R.drawable.bg_corner_stroke_blue)
            }
            else -> {
                // Glide shows ic_search_image until the drawable loads; recycled holders get their
                // image and visibility reset here.
                Glide.with(context).load(drawableIDs[mPosition])
                    .placeholder(R.drawable.ic_search_image).into(holder.imageView)
                holder.textRandom.isVisible = false
                holder.imageView.visibility = View.VISIBLE
            }
        }

        holder.checkBox.visibility = if (selectedPosition == mPosition) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener {
            // The lambda captures this bind's mPosition, so the stored value matches the tapped
            // row.
            selectedPosition = mPosition
            notifyDataSetChanged()
        }
    }

    companion object {
        const val POSITION_RANDOM = -1
        const val POSITION_GALLERY = 1977
        var drawableIDs = arrayListOf(
            R.drawable.bg_lock_1,
            R.drawable.bg_lock_2,
            R.drawable.bg_lock_3,
            R.drawable.bg_lock_4,
            R.drawable.bg_lock_5
        )
    }
}
