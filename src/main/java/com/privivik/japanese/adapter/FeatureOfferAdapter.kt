/*
 * Feeds a RecyclerView of home-screen cards: a banner, a recent-word history card, and offer
 * sections that each host a nested list of news or apps. The layout for each position comes from
 * the ordinal of its FeatureOffer type, which both onCreateViewHolder and getItemViewType use.
 * Taps go to the shared FeatureOfferCallback. addData and removeBanner change the list in place
 * and notify the adapter. While the adapter is attached to a RecyclerView it is registered on the
 * default EventBus, so a REMOVE_ADS event for a premium user also takes the banner out.
 */
package com.privivik.japanese.adapter

import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.privivik.japanese.R
import com.privivik.japanese.listener.FeatureOfferCallback
import com.privivik.japanese.model.AppOffer
import com.privivik.japanese.model.FeatureOffer
import com.privivik.japanese.model.FeatureOffer.Type
import com.privivik.japanese.model.FeatureOffer.Type.BANNER
import com.privivik.japanese.model.FeatureOffer.Type.HISTORY
import com.privivik.japanese.model.FeatureOffer.Type.MORE_APP
import com.privivik.japanese.model.FeatureOffer.Type.NEWS
import com.privivik.japanese.model.data.NewsItem
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.eventbust.EventSettingHelper

import de.greenrobot.event.EventBus

/**
 * The adapter changes the items list it was given in place, through addData and removeBanner, so
 * any other holder of that list sees the same changes.
 */
class FeatureOfferAdapter(
    private val items: MutableList<FeatureOffer>,
    private var preferencesHelper: PreferencesHelper,
    private val itemListener: FeatureOfferCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Any view type other than BANNER and HISTORY, such as NEWS or MORE_APP, gets the generic
     * offer layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            Type.BANNER.ordinal -> {
                val v: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_banner, parent, false)
                BannerViewHolder(v)
            }
            Type.HISTORY.ordinal -> {
                val v: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_recent_word, parent, false)
                HistoryViewHolder(v)
            }
            else -> {
                val v: View =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_feature_offer, parent, false)
                OfferViewHolder(v)
            }
        }
    }

    /**
     * The view type is the enum ordinal, so it always matches the ordinal cases in
     * onCreateViewHolder. The same ordinal also sets the order that addData sorts by.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position >= items.size) return
        val item = items[position]
        when (holder) {
            is OfferViewHolder -> {
                holder.textTitle.text = item.title
                holder.recyclerContent.setHasFixedSize(true)
                // A fresh nested adapter is built on every bind. Types other than NEWS and
                // MORE_APP leave the nested adapter as it was.
                when (item.type) {
                    NEWS -> {
                        // The casts are unchecked and rely on the type deciding the element class
                        // of contents: NewsItem for NEWS and AppOffer for MORE_APP.
                        holder.recyclerContent.adapter = NewsOfferAdapter(
                            item.contents as MutableList<NewsItem>,
                            preferencesHelper.isShowFurigana,
                            itemListener
                        )
                    }
                    MORE_APP -> {
                        holder.recyclerContent.adapter = AppOfferAdapter(
                            item.contents as MutableList<AppOffer>,
                            itemListener
                        )
                    }
                    else -> {}
                }

                holder.textMore.setOnClickListener {
                    itemListener.onSeeMore(item.type)
                }
            }
            is HistoryViewHolder -> {
                holder.textMore.text = item.actionMessage
                // The history card always shows its content card and hides its menu card, whatever
                // a recycled holder showed before.
                holder.cardMenu.visibility = View.GONE
                holder.cardContent.visibility = View.VISIBLE
                holder.textTitle.text = item.title
                val contents = item.contents as MutableList<String>
                // Joins the words into one line, for example ["a", "b", "c"] becomes "a, b, c.".
                // An empty list gives an empty string and so no spans.
                var tmp = ""
                for (i in contents.indices) {
                    tmp += if (i == contents.size - 1) {
                        contents[i] + "."
                    } else {
                        "${contents[i]}, "
                    }
                }
                // Each comma-separated word, and the last one ending in ".", becomes a clickable span
                val spannableString = SpannableString(tmp)
                // Walks the commas, spanning each word from start up to its comma, then jumps two
                // characters past ", ". For "a, b, c." the spans are "a" (0–1) and "b" (3–4), and
                // the loop ends with start at 6. A word that contains a comma is split into
                // separate spans.
                var start = 0
                var index = tmp.indexOf(",", start)
                while (index in 0 until tmp.length) {
                    val value = tmp.substring(start, index)
                    spannableString.setSpan(object : ClickableSpan() {
                        override fun onClick(textView: View) {
                            // Guards against an empty word, which would otherwise send an empty
                            // value to onItemClick.
                            if (value.isNotEmpty()) {
                                itemListener.onItemClick(item.type, value)
                            }
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            // Keeps the link style but drops the underline, so the words read as
                            // plain text.
                            ds.isUnderlineText = false
                        }
                    }, start, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    start = index + 2
                    index = tmp.indexOf(",", start)
                }
                // The last word runs from start to the first "." after it; in the example that is
                // "c" (6–7). A word containing "." is cut short at that point.
                val tmpIndex = tmp.indexOf(".", start)
                if (tmpIndex >= 0 && tmpIndex < tmp.length) {
                    val value = tmp.substring(start, tmpIndex)
                    spannableString.setSpan(object : ClickableSpan() {
                        override fun onClick(textView: View) {
                            if (value.isNotEmpty()) {
                                itemListener.onItemClick(item.type, value)
                            }
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                        }
                    }, start, tmpIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                holder.textContent.text = spannableString
                // Without LinkMovementMethod, the TextView does not pass taps to its
                // ClickableSpans.
                holder.textContent.movementMethod = LinkMovementMethod.getInstance()
                holder.textReviewHistory.setOnClickListener {
                    itemListener.onClickMenu(1)
                }
                holder.textMore.setOnClickListener {
                    itemListener.onSeeMore(item.type)
                }
            }
            is BannerViewHolder -> {
                holder.textTitle.text = item.name
                holder.textDesc.text = item.title
                holder.btnBanner.text = item.actionMessage
                // A non-blank icon picks the app-ad style and loads that icon; otherwise the
                // premium style is used. Both branches set the background, spacer, activation and
                // text color, so a recycled holder never keeps the previous style.
                if (!item.icon.isNullOrBlank()){
                    holder.bgBanner.setImageResource(R.drawable.bg_banner_ads_app)
                    holder.space.visibility = View.GONE
                    holder.btnBanner.isActivated = false
                    holder.btnBanner.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.colorTextDownload))
                    // Glide loads the icon from item.icon and shows the notification drawable
                    // while loading and when loading fails.
                    Glide.with(holder.itemView)
                        .load(item.icon)
                        .placeholder(R.drawable.ic_privivik_notification)
                        .error(R.drawable.ic_privivik_notification)
                        .into(holder.imageIcon)
                }else{
                    holder.bgBanner.setImageResource(R.drawable.bg_banner_premium)
                    holder.space.visibility = View.VISIBLE
                    holder.btnBanner.isActivated = true
                    holder.btnBanner.setTextColor(ContextCompat.getColor(holder.itemView.context, android.R.color.white))
                }
                // Closing the card removes the first BANNER item in the list, which is found by
                // type rather than by this holder's position.
                holder.btnClose.setOnClickListener {
                    removeBanner()
                }
                holder.itemView.setOnClickListener {
                    // The whole banner item is passed to the callback, unlike history clicks,
                    // which pass only the word.
                    itemListener.onItemClick(item.type, item)
                }
            }
        }
    }

    /**
     * A HISTORY item is merged: its contents replace those of the first existing HISTORY item, and
     * only that position is refreshed. Any other item, or a HISTORY item when none exists yet, is
     * appended instead. The list is then re-sorted by type ordinal.
     */
    fun addData(item: FeatureOffer) {
        if (item.type == HISTORY) {
            for (i in 0 until items.size) {
                if (items[i].type == HISTORY) {
                    items[i].contents = item.contents
                    notifyItemChanged(i)
                    return
                }
            }
        }
        items.add(item)
        // The comparator orders items by ordinal alone. Kotlin's sortWith is stable, so items of
        // the same type keep the order in which they were added.
        items.sortWith { t1: FeatureOffer, t2: FeatureOffer ->
            when {
                t1.type.ordinal > t2.type.ordinal -> {
                    1
                }
                t1.type.ordinal == t2.type.ordinal -> {
                    0
                }
                else -> {
                    -1
                }
            }
        }
        // A full refresh follows because sorting can move any item.
        notifyDataSetChanged()
    }

    /**
     * Only the first BANNER item is removed. The loop breaks right after removeAt, since removal
     * shifts the later indices and the range was fixed before the loop started.
     */
    fun removeBanner() {
        for (i in 0 until items.size) {
            if (items[i].type == BANNER) {
                items.removeAt(i)
                notifyItemRemoved(i)
                break
            }
        }
    }

    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textDesc: TextView = itemView.findViewById(R.id.textDesc)
        val textTitle: TextView = itemView.findViewById(R.id.textName)
        val bgBanner: ImageView = itemView.findViewById(R.id.imageBanner)
        val imageIcon: ImageView = itemView.findViewById(R.id.icon)
        val btnBanner: TextView = itemView.findViewById(R.id.btnBanner)
        val space : Space = itemView.findViewById(R.id.space)
        val btnClose: ImageButton = itemView.findViewById(R.id.btnClose)
        /**
         * The shake animation is attached once, when the holder is created, not on each bind.
         */
        init {
            val animation = AnimationUtils.loadAnimation(itemView.context, R.anim.shake)
            btnBanner.animation = animation
        }
    }

    class OfferViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textTitle: TextView = itemView.findViewById(R.id.textTitle)
        val textMore: TextView = itemView.findViewById(R.id.text_more)
        val recyclerContent: RecyclerView = itemView.findViewById(R.id.recycler_content)
    }

    class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textTitle: TextView = itemView.findViewById(R.id.textTitle)
        val textMore: TextView = itemView.findViewById(R.id.text_more)
        val textContent: TextView = itemView.findViewById(R.id.textContent)
        val textLockScreen: TextView = itemView.findViewById(R.id.textLockScreen)
        val textReviewHistory: TextView = itemView.findViewById(R.id.textReviewHistory)
        val cardMenu: CardView = itemView.findViewById(R.id.cardMenu)
        val cardContent: CardView = itemView.findViewById(R.id.cardContent)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Registering here and unregistering on detach keeps the bus from holding the adapter
        // after it leaves its RecyclerView.
        EventBus.getDefault().register(this)
    }
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        EventBus.getDefault().unregister(this)
        super.onDetachedFromRecyclerView(recyclerView)
    }
    /**
     * greenrobot EventBus 2 finds this handler by its onEventMainThread name and delivers events
     * to it on the main thread. Changing the list and notifying the adapter must happen on that
     * thread.
     */
    fun onEventMainThread(onEvent: EventSettingHelper) {
        when (onEvent.state){
            EventSettingHelper.StateChange.REMOVE_ADS -> {
                // A REMOVE_ADS event removes the banner only when the preferences already mark the
                // user as premium; all other states are ignored.
                if (preferencesHelper.isPremium) removeBanner()
            }
            else -> {}
        }
    }

}
