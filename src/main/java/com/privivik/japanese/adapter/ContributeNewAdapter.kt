/*
 * Shows contributed words in a RecyclerView, each row giving the word and its meaning with the
 * word tinted, above the contributor's name and how long ago the entry was created. A paging
 * placeholder is a Result whose word is "loadingMore"; getItemViewType maps it to view type 1, and
 * onCreateViewHolder turns that type into a progress-bar row. setLoadingMore appends the
 * placeholder to the end of contributes and later removes the last element before appending the
 * next page. While a load runs, the placeholder must therefore stay last, and new rows should
 * arrive only through setLoadingMore(false, ...).
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.json.ContributeNewJSONObject.Result
import com.privivik.japanese.view.LoadMoreViewHolder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class ContributeNewAdapter(
    private val context: Context,
    contributes: List<Result>,
    private val itemClickListener: IntegerCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Rows are added and removed in this list, so it holds a copy of the list it is given.
    val contributes: MutableList<Result> = contributes.toMutableList()
    /**
     * True exactly while the placeholder is the last element of contributes; setLoadingMore uses
     * it so the placeholder is added at most once.
     */
    private var isLoadingMore = false

    // An item whose word is "loadingMore" is the progress-bar placeholder
    override fun getItemViewType(position: Int): Int {
        return if (contributes[position].word == "loadingMore") 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 0 is a normal row; any other type, in practice 1, gets the progress-bar
        // layout.
        return if (viewType == 0) {
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_contribute_new, parent, false))
        } else {
            LoadMoreViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_progress_bar, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            if (position < contributes.size) {
                val result = contributes[position]
                // The span runs from 0 to the word's length, so only the word is highlighted: word
                // "neko" and mean "cat" give "neko: cat" with characters 0 to 4 coloured.
                val content = SpannableString("${result.word}: ${result.mean}")
                val foregroundColorSpan =
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.textHighlight))
                content.setSpan(
                    foregroundColorSpan,
                    0,
                    result.word!!.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                holder.tv_word_mean.text = content
                holder.tv_word_mean.visibility = View.VISIBLE
                val myFormat =
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                try {
                    // A null createdAt becomes an empty string, which fails to parse, so the row
                    // falls back to the name without a relative time.
                    val date = myFormat.parse(result.createdAt ?: "")
                    val relativeTime = DateUtils.getRelativeTimeSpanString(date.time)
                    holder.tv_user.text =
                        "${result.username} - ${context.getString(R.string.comment)} $relativeTime"
                    holder.tv_user.visibility = View.VISIBLE
                } catch (e: ParseException) {
                    holder.tv_user.text =
                        "${result.username} - ${context.getString(R.string.comment)}"
                    holder.tv_user.visibility = View.VISIBLE
                }
                // The callback receives the position captured at bind time.
                holder.view.setOnClickListener { itemClickListener.execute(position) }
            }
        }
    }

    override fun getItemCount() = contributes.size

    /**
     * Returns true when the call changed the loading state and false when it was already in the
     * requested state; newsInsert is used only when ending a load.
     */
    fun setLoadingMore(
        isLoading: Boolean,
        newsInsert: List<Result>? = null
    ): Boolean {
        if (isLoading) {
            if (!this.isLoadingMore) {
                val result = Result()
                result.word = "loadingMore"
                this.contributes.add(result)
                this.notifyItemInserted(this.contributes.size - 1)
                this.isLoadingMore = true
                return true
            }
        } else {
            if (this.isLoadingMore) {
                this.contributes.removeAt(this.contributes.size - 1)
                // After removal, size equals the placeholder's former index: with 10 rows plus the
                // placeholder, removeAt(10) leaves size 10 and item 10 is reported removed, and a
                // following page of 5 is then inserted at positions 10 to 14.
                this.notifyItemRemoved(this.contributes.size)
                this.isLoadingMore = isLoading
                if (!newsInsert.isNullOrEmpty()) {
                    val positionStart: Int = this.contributes.size
                    this.contributes.addAll(newsInsert)
                    this.notifyItemRangeInserted(positionStart, newsInsert.size)
                }
                return true
            }
        }
        return false
    }


    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var tv_word_mean: TextView = view.findViewById(R.id.tv_word_mean)
        var tv_user: TextView = view.findViewById(R.id.tv_user)
    }
}
