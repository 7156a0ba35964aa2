/*
 * Binds RankJsonObject entries to item_rank rows that show rank, user name, avatar and a two-digit
 * position, and forwards row taps to a RankCallback. The adapter holds the list by reference.
 * setNewData swaps the list and clear empties it, and each is followed by a full
 * notifyDataSetChanged. getItemCount and onBindViewHolder both read items directly.
 */
package com.privivik.japanese.social.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.privivik.japanese.R
import com.privivik.japanese.social.i.RankCallback
import com.privivik.japanese.social.model.RankJsonObject
import de.hdodenhof.circleimageview.CircleImageView

class RankAdapter(
    private var items: MutableList<RankJsonObject>?,
    private val itemClick: RankCallback
) : RecyclerView.Adapter<RankAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val photoView: View = inflater.inflate(R.layout.item_rank, parent, false)
        return ViewHolder(photoView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Skips positions past the current list end, which leaves that row's views as they were
        // last bound.
        if (position < items!!.size) {
            val item = items!![position]
            holder.rankTv.text = item.rank.toString()
            holder.userNameTv.text = item.username
            // A null or empty image sets ic_default_profile directly. Otherwise Glide loads the
            // image with the same drawable as placeholder and error image, so a recycled row does
            // not keep showing the previous user's picture.
            if (item.image != null) {
                if (item.image!!.isNotEmpty()) {
                    Glide.with(
                        holder.itemView
                    ).load(item.image).placeholder(R.drawable.ic_default_profile)
                        .error(R.drawable.ic_default_profile)
                        .into(holder.mCircleImageView)
                } else {
                    holder.mCircleImageView.setImageResource(R.drawable.ic_default_profile)
                }
            } else {
                holder.mCircleImageView.setImageResource(R.drawable.ic_default_profile)
            }
            // The index is 1-based and zero-padded below ten: position 0 shows "01", position 8
            // shows "09" and position 9 shows "10".
            if (position < 9) holder.indexTv.text = "0" + (position + 1) else holder.indexTv.text =
                (position + 1).toString()
            // The listener captures the item bound here and passes that object to the callback.
            holder.itemView.setOnClickListener {
                itemClick.execute(item)
            }
        }
    }

    override fun getItemCount(): Int {
        return items!!.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mCircleImageView: CircleImageView = itemView.findViewById(R.id.img_user)
        val userNameTv: TextView = itemView.findViewById(R.id.tvName)
        val rankTv: TextView = itemView.findViewById(R.id.tvScore)
        val indexTv: TextView = itemView.findViewById(R.id.tvIndex)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun clear(){
        if (items != null) {
            items!!.clear()
            notifyDataSetChanged()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setNewData(list: MutableList<RankJsonObject>?) {
        // A null list is ignored and the current rows stay. Otherwise the given list becomes the
        // backing list by reference.
        if (list != null) {
            items = list
            notifyDataSetChanged()
        }
    }
}
