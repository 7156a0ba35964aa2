/*
 * Lists saved audio items with a title, shown with or without furigana, and a thumbnail, and
 * tracks which item is current. Taps pass the item's file path and position to an
 * ItemAudioCallback, and the delete button removes the file from disk and then the item from the
 * list. next, random, setCurrentPosition and deletion move currentPosition, and binding activates
 * only the row at that index.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.guanaj.easyswipemenulibrary.EasySwipeMenuLayout
import com.privivik.japanese.R
import com.privivik.japanese.listener.ItemAudioCallback
import com.privivik.japanese.model.news.AudioItem
import com.privivik.japanese.utils.disableFuriganaFromHtml
import com.privivik.japanese.utils.enableFuriganaFromHtml
import com.privivik.japanese.utils.toastMessage
import com.privivik.japanese.view.furiganaview.FuriganaView

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import kotlin.random.Random

class AudioAdapter(private val context: Context,
                   private val mData: MutableList<AudioItem>,
                   private val isShowFurigana: Boolean,
                   private val itemCallback: ItemAudioCallback):
        RecyclerView.Adapter<AudioAdapter.ViewModel>() {

    /**
     * Index into mData of the current item; starts at 0.
     */
    private var currentPosition: Int = 0

    fun getCurrentPosition(): Int {
        return currentPosition
    }

    inner class ViewModel(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var es: EasySwipeMenuLayout = itemView.findViewById(R.id.es)
        var image: CircleImageView = itemView.findViewById(R.id.img)
        var titleFv: FuriganaView = itemView.findViewById(R.id.title_fv)
        var border: View = itemView.findViewById(R.id.border)
        var btnDelete: AppCompatButton = itemView.findViewById(R.id.btn_delete)
        var content: RelativeLayout = itemView.findViewById(R.id.content)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewModel {
        return ViewModel(LayoutInflater.from(parent.context).inflate(R.layout.item_audio_manager, parent, false))
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewModel, position: Int) {
        val audioItem = mData[position]
        holder.content.isActivated = position == currentPosition
        holder.titleFv.setText(if(isShowFurigana) {
            enableFuriganaFromHtml(audioItem.title)
        } else {
            disableFuriganaFromHtml(audioItem.title)
        })
        // A blank image string skips Glide and shows the bundled logo, which is also the
        // placeholder and error image for loaded URLs.
        if(audioItem.image.isBlank()) {
            holder.image.setImageResource(R.drawable.nhk_logo)
        } else {
            Glide
                .with(holder.itemView)
                .load(audioItem.image)
                .placeholder(R.drawable.nhk_logo)
                .error(R.drawable.nhk_logo)
                .into(holder.image)
        }
        holder.content.setOnClickListener {
            itemCallback.onItemClick(audioItem.path, position)
        }
        holder.titleFv.setOnClickListener {
            itemCallback.onItemClick(audioItem.path, position)
        }
        holder.btnDelete.setOnClickListener {
            deleteAudioItem(audioItem, position)
        }
    }

    /**
     * The list changes only when the file is actually deleted; otherwise an error toast is shown.
     * With three items and currentPosition 2, deleting position 2 wraps it to 0 and redraws all
     * rows, while deleting position 0 shifts it to 1.
     */
    private fun deleteAudioItem(audioItem: AudioItem, position: Int) {
        val file = File(audioItem.path)
        if (file.exists() && file.delete()) {
            var dataChange = false
            // When the current item is removed and others remain, currentPosition stays on the
            // item that slides into its index, or wraps to 0 if it was last, and the whole list is
            // redrawn.
            if(mData.size>1 && currentPosition==position) {
                dataChange = true
                if(currentPosition==mData.size-1)
                    currentPosition = 0
            } else if(position<currentPosition) {
                currentPosition--
            }
            mData.removeAt(position)
            if(dataChange) {
                notifyDataSetChanged()
            } else {
                notifyItemRemoved(position)
                // Rebinding the following rows refreshes click handlers that captured their old
                // positions.
                notifyItemRangeChanged(position, mData.size)
            }
            // The host gets the new current item's path, or an empty string once the list is
            // empty, and whether the current item was replaced.
            itemCallback.onItemDeleted(if(currentPosition<mData.size) mData[currentPosition].path else "", dataChange)
            context.toastMessage(R.string.deleted)
        } else {
            context.toastMessage(R.string.something_went_wrong)
        }
    }

     fun deleteCurrentPosition() {
        if(currentPosition<mData.size) {
            deleteAudioItem(mData[currentPosition], currentPosition)
        }
    }

    fun clear() {
        mData.clear()
        notifyDataSetChanged()
    }

    fun setCurrentPosition(position: Int) {
        currentPosition = position
        notifyDataSetChanged()
    }

    fun random(): String {
        // With a single item no other position exists to pick
        if(mData.size>1) {
            var random: Int
            // With at least two items another index always exists, so this loop redraws until it
            // differs from the current one.
            do { random = Random.nextInt(mData.size)
            } while (random==currentPosition)
            currentPosition = random
            notifyDataSetChanged()
        }
        return mData[currentPosition].path
    }

    fun next(): String {
        if(mData.size>1) {
            // Wraps around: with three items, 2 becomes 3 and resets to 0.
            currentPosition++
            if(currentPosition>=mData.size) {
                currentPosition = 0
            }
            notifyDataSetChanged()
        }
        return mData[currentPosition].path
    }

}
