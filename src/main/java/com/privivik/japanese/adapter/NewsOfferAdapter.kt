/*
 * Binds a list of news items into RecyclerView rows, showing each title in a FuriganaView with
 * readings on or off, plus the date, an image and a seen marker. Clicking a row or its title
 * reports the item to the FeatureOfferCallback and marks it seen at once. While attached to a
 * RecyclerView the adapter is registered on the default EventBus, and a FURIGANA settings event
 * flips the furigana flag and rebinds every row.
 */
package com.privivik.japanese.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.privivik.japanese.R
import com.privivik.japanese.listener.FeatureOfferCallback
import com.privivik.japanese.model.FeatureOffer
import com.privivik.japanese.model.data.NewsItem
import com.privivik.japanese.utils.disableFuriganaFromHtml
import com.privivik.japanese.utils.enableFuriganaFromHtml
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import com.privivik.japanese.view.furiganaview.FuriganaView

import de.greenrobot.event.EventBus

class NewsOfferAdapter(private val news: List<NewsItem>, var isShowFurigana: Boolean,
                       private val itemListener: FeatureOfferCallback) : RecyclerView.Adapter<NewsOfferAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsOfferAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_news_offer, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return news.size
    }

    override fun onBindViewHolder(holder: NewsOfferAdapter.ViewHolder, position: Int) {
        if (position < news.size) {
            val item = news[position]

            // The title markup is rebuilt from item.title on every bind, so a change to
            // isShowFurigana only shows once rows are rebound, as onEventMainThread does.
            if (isShowFurigana) {
                holder.furiganaTitle.setText(enableFuriganaFromHtml(item.title))
            } else {
                holder.furiganaTitle.setText(disableFuriganaFromHtml(item.title))
            }

            holder.textDate!!.text = item.date

            // Glide ties the load to the row view, and the logo is shown both while loading and
            // when the image fails.
            Glide.with(holder.itemView)
                    .load(item.image)
                    .placeholder(R.drawable.nhk_logo)
                    .error(R.drawable.nhk_logo)
                    .into(holder.imageNews)

            holder.textViewed.visibility = if (item.isSeen) View.VISIBLE else View.GONE
            // Both listeners show the marker and set the flag at once, so the row looks seen
            // without a rebind. Because isSeen is written onto the shared NewsItem, it survives
            // view recycling for as long as that list lives.
            holder.itemView.setOnClickListener {
                itemListener.onItemClick(FeatureOffer.Type.NEWS, item)
                if (!item.isSeen) {
                    holder.textViewed.visibility = View.VISIBLE
                    item.isSeen = true
                }
            }
            holder.furiganaTitle.setOnClickListener {
                itemListener.onItemClick(FeatureOffer.Type.NEWS, item)
                if (!item.isSeen) {
                    holder.textViewed.visibility = View.VISIBLE
                    item.isSeen = true
                }
            }
            // Only the last row hides its divider: with three items, positions 0 and 1 show it and
            // position 2 hides it.
            if (position == news.size - 1) {
                holder.border.visibility = View.GONE
            } else {
                holder.border.visibility = View.VISIBLE
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Registering here and unregistering on detach means the bus holds the adapter only while
        // a list uses it.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        EventBus.getDefault().unregister(this)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * EventBus calls this on the main thread, and states other than FURIGANA are ignored. The flag
     * is flipped rather than read from a setting, so it matches the setting only if each change
     * posts exactly one event.
     */
    fun onEventMainThread(onEvent: EventSettingHelper) {
        when (onEvent.state) {
            EventSettingHelper.StateChange.FURIGANA -> {
                isShowFurigana = !isShowFurigana
                notifyDataSetChanged()
            }
            else -> {
            }
        }
    }
    /**
     * Looks up the row's views once per holder. textDate is the only view typed as nullable.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewed = itemView.findViewById<TextView>(R.id.text_seen)
        val textDate: TextView? = itemView.findViewById(R.id.text_date)
        val imageNews = itemView.findViewById<ImageView>(R.id.image_news)
        val furiganaTitle = itemView.findViewById<FuriganaView>(R.id.furigana_title)
        val border = itemView.findViewById<View>(R.id.border)
    }
}
