/*
 * Lists favorite kanji with their meaning and their kun and on readings, and gives each row a
 * swipe menu that deletes that row or every favorite. Deletions go to RemoveFavoriteCallback with
 * the type "kanji", and a tap on a row's content reports its position. getListQuery builds a
 * window of at most 50 kanji around a tapped position for a follow-up screen, and records the
 * tapped kanji's index in that window in currentPos.
 */
package com.privivik.japanese.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.guanaj.easyswipemenulibrary.EasySwipeMenuLayout
import com.privivik.japanese.R
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.listener.RemoveFavoriteCallback
import com.privivik.japanese.model.data.Kanji

class KanjiFavoriteAdapter(
        items: List<Kanji>,
        private val deleteCallback: RemoveFavoriteCallback,
        private val itemClickCallback: IntegerCallback
) : RecyclerView.Adapter<KanjiFavoriteAdapter.ViewHolder>() {
    // Rows are added and removed in this list, so it holds a copy of the list it is given.
    var items: MutableList<Kanji> = items.toMutableList()

    /**
     * Only getListQuery sets this value.
     */
    var currentPos = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_kanji_favorite, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < items.size) {
            val kanji = items[position]
            holder.kanjiTv!!.text = kanji.mKanji.orEmpty()
            if (kanji.mMean != null) {
                // The " - " prefix separates the meaning from the kanji shown before it.
                holder.meanTv!!.text = " - ${kanji.mMean}"
            } else {
                holder.meanTv!!.text = ""
            }
            holder.kunTv!!.text = kanji.mKun.orEmpty()
            holder.onTv!!.text = kanji.mOn.orEmpty()
            // The position is captured at bind time, so the full refresh after removeAt rebinds
            // every row with its new index.
            holder.deleteBtn!!.setOnClickListener {
                deleteCallback.onRemove(kanji.mId, kanji.mKanji.orEmpty(), "kanji", position)
                // Closes the swipe menu so the recycled row does not stay open.
                holder.es!!.resetStatus()
                items.removeAt(position)
                notifyDataSetChanged()
            }
            holder.deleteAllBtn!!.setOnClickListener {
                // Items are not cleared here, so the list stays as it is until the caller replaces
                // it.
                deleteCallback.onRemoveAll("kanji")
                holder.es!!.resetStatus()
            }
            holder.content!!.setOnClickListener {
                itemClickCallback.execute(position)
                holder.es!!.resetStatus()
            }
        }
    }

    // Builds a list of at most 50 kanji around the given position; currentPos becomes
    // the index of the selected kanji in that list.
    fun getListQuery(position: Int): ArrayList<String> {
        val list = ArrayList<String>()
        // The window is used only when there are more than 50 items and position is at least 50;
        // when position is below 50 the first-50 fallback below already contains it at the same
        // index.
        if (items.size > 50 && position >= 0) {
            if (position >= 50 && position < items.size) {
                var val1 = position + 1
                var val2 = position - 1
                list.add(items[position].mKanji.orEmpty())
                var prependedCount = 0
                // Each step adds one earlier kanji in front and one later kanji at the end. For
                // example, with 200 items and position 100, steps 1 to 24 add items 99 to 76 and
                // 101 to 124, giving 49 entries. Step 25 then adds item 75 and stops at 50, so the
                // list is items 75 to 124 and currentPos is 25.
                for (step in 1 until 50) {
                    if (list.size >= 50) {
                        break
                    }
                    if (val2 >= 0) {
                        list.add(0, items[val2].mKanji.orEmpty())
                        prependedCount++
                        val2--
                    }
                    if (list.size == 50) {
                        break
                    }
                    if (val1 < items.size) {
                        list.add(items[val1].mKanji.orEmpty())
                        val1++
                    }
                }
                // The number of kanji added in front is the index of the tapped kanji.
                currentPos = prependedCount
                return list
            }
        }
        // The first 50 kanji are taken in order, so position is kept unchanged as currentPos.
        for (word in items) {
            list.add(word.mKanji.orEmpty())
            if (list.size == 50) {
                break
            }
        }
        currentPos = position
        return list
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These views are read with !! in onBindViewHolder, so the layout must contain every one
         * of these ids.
         */
        var kanjiTv: TextView? = itemView.findViewById(R.id.kanji_tv)
        var meanTv: TextView? = itemView.findViewById(R.id.mean_tv)
        var kunTv: TextView? = itemView.findViewById(R.id.kun_tv)
        var onTv: TextView? = itemView.findViewById(R.id.on_tv)
        var content: RelativeLayout? = itemView.findViewById(R.id.content)
        var es: EasySwipeMenuLayout? = itemView.findViewById(R.id.es)
        var deleteAllBtn: AppCompatButton? = itemView.findViewById(R.id.delete_btn_all)
        var deleteBtn: AppCompatButton? = itemView.findViewById(R.id.btn_delete)
    }
}
