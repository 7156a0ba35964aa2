/*
 * Lists news items with a furigana-aware title, a picture, a date and a viewed label, and can
 * append a progress-bar row while more items are being fetched. The adapter works on its own
 * mutable copy of the list, and a sentinel item whose id is "loadingMore" marks the progress row
 * and is told apart in getItemViewType. It subscribes to the default EventBus only while attached
 * to a RecyclerView, and a furigana setting event flips the title rendering and rebinds every row.
 * setLoadingMore must be called with true before a page is fetched and with false afterwards; only
 * the false call appends the new items.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.privivik.japanese.R
import com.privivik.japanese.listener.ItemNewsCallback
import com.privivik.japanese.model.data.NewsItem
import com.privivik.japanese.utils.disableFuriganaFromHtml
import com.privivik.japanese.utils.enableFuriganaFromHtml
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import com.privivik.japanese.view.LoadMoreViewHolder
import com.privivik.japanese.view.furiganaview.FuriganaView
import de.greenrobot.event.EventBus

class NewsAdapter(private val context: Context,
                  news: List<NewsItem>,
                  var isShowFurigana: Boolean,
                  private val itemCallback: ItemNewsCallback)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Rows are added and removed in this list, so it holds a copy of the list it is given.
    var news: MutableList<NewsItem> = news.toMutableList()

    /**
     * True exactly while the sentinel row sits at the end of news; setLoadingMore relies on this
     * to know the last item can be removed.
     */
    private var isLoadingMore = false

    override fun getItemViewType(position: Int): Int {
        // View type 1 is the progress row and 0 a normal news row; onCreateViewHolder uses the
        // same two values.
        return if (news[position].id == "loadingMore") 1
        else 0
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        EventBus.getDefault().unregister(this)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Called by greenrobot EventBus on the main thread for posted EventSettingHelper events; only
     * the FURIGANA state has an effect.
     */
    fun onEventMainThread(onEvent: EventSettingHelper) {
        when (onEvent.state) {
            EventSettingHelper.StateChange.FURIGANA -> {
                // The flag is toggled rather than read from settings, so it stays correct only if
                // the initial value matched the setting and each change posts exactly one event.
                isShowFurigana = !isShowFurigana
                notifyDataSetChanged()
            }
            else -> {
                // ignore
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false)
            ViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_progress_bar, parent, false)
            LoadMoreViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Progress rows are not bound, since the LoadMoreViewHolder only shows its layout.
        if (holder is ViewHolder) {
            val item = news[position]
            val title = if (isShowFurigana)
                item.title.enableFuriganaFromHtml()
            else
                item.title.disableFuriganaFromHtml()
            holder.furiganaView.text = title
            if (item.image.isNullOrEmpty()) {
                holder.imageNews.setImageResource(R.drawable.nhk_logo)
            } else {
                Glide.with(context).load(item.image)
                    .placeholder(R.drawable.nhk_logo)
                    .error(R.drawable.nhk_logo)
                    .into(holder.imageNews)
            }
            holder.textDate.text = item.date
            // Reading isSeen on every bind is what resets a recycled row's label.
            holder.textViewed.visibility = if (!item.isSeen) View.GONE else View.VISIBLE
            holder.itemView.setOnClickListener {
                // Marking seen updates the model and shows the label straight away without
                // rebinding the row.
                if (!item.isSeen) {
                    item.isSeen = true
                    holder.textViewed.visibility = View.VISIBLE
                }
                itemCallback.onItemClick(item.id ?: "")
            }
            // The title view gets the same handler so that taps landing on it act just like taps
            // on the rest of the row.
            holder.furiganaView.setOnClickListener {
                if (!item.isSeen) {
                    item.isSeen = true
                    holder.textViewed.visibility = View.VISIBLE
                }
                itemCallback.onItemClick(item.id ?: "")
            }
            holder.itemView.setOnLongClickListener {
                itemCallback.onItemLongClick(item.id ?: "")
                // Returning true consumes the long press, so a normal click does not also fire
                // after it.
                true
            }
        }
    }

    override fun getItemCount() = news.size

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var textDate: TextView = view.findViewById(R.id.text_date)
        var textViewed: TextView = view.findViewById(R.id.text_viewed)
        var furiganaView: FuriganaView = view.findViewById(R.id.furigana_view)
        var imageNews: ImageView = view.findViewById(R.id.image_news)
    }

    /**
     * Returns true when the loading state changed and false when it was already in the requested
     * state. For example, with 20 items, setLoadingMore(true) adds the sentinel at index 20;
     * setLoadingMore(false, tenItems) removes index 20 and then inserts positions 20 to 29.
     */
    fun setLoadingMore(isLoading: Boolean, newsInsert: List<NewsItem>? = null): Boolean {
        return if (isLoading) {
            if (!this.isLoadingMore) {
                val item = NewsItem()
                item.id = "loadingMore"
                news.add(item)
                notifyItemInserted(news.size - 1)
                this.isLoadingMore = true
                true
            } else false
        } else {
            if (this.isLoadingMore) {
                news.removeAt(news.size - 1)
                // After the removal news.size equals the index the sentinel had, which is why it
                // is passed here.
                notifyItemRemoved(news.size)
                this.isLoadingMore = false
                // Items are appended only when the sentinel was present, so newsInsert passed
                // while not loading is dropped.
                if (!newsInsert.isNullOrEmpty()) {
                    val firstPosition = news.size
                    news.addAll(newsInsert)
                    notifyItemRangeInserted(firstPosition, newsInsert.size)
                }
                true
            } else false
        }
    }
}
