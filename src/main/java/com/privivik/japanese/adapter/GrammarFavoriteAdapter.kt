/*
 * Lists favorite grammar entries in swipeable rows that show the level, the structure and the
 * HTML-rendered mStruct_vi text. Each row's swipe menu can delete that entry or all entries, and
 * both actions report to deleteCallback with the type string "grammar"; deleting a single entry
 * also removes it from items at once. Tapping a row passes its position to itemClickCallback.
 * getListQuery builds a list of up to 50 structures around a position and records in currentPos
 * where that position lands in the list.
 */
package com.privivik.japanese.adapter

import android.os.Build
import android.text.Html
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
import com.privivik.japanese.model.data.Grammar

class GrammarFavoriteAdapter(
    items: List<Grammar>,
    private val deleteCallback: RemoveFavoriteCallback,
    private val itemClickCallback: IntegerCallback
) :
    RecyclerView.Adapter<GrammarFavoriteAdapter.ViewHolder>() {
    // Rows are added and removed in this list, so it holds a copy of the list it is given.
    var items: MutableList<Grammar> = items.toMutableList()
    /**
     * Holds the index set by the most recent getListQuery call.
     */
    var currentPos = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_grammar_favorite, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < items.size) {
            val gr: Grammar = items[position]
            // A null level or structure is shown as empty text, so a reused row does not keep the
            // old values.
            holder.tv_level.text = gr.mLevel ?: ""
            holder.tv_struct.text = gr.mStruct ?: ""
            if (gr.mStruct_vi != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.tv_struct_vi.text =
                        Html.fromHtml(gr.mStruct_vi!!, Html.FROM_HTML_MODE_COMPACT)
                } else {
                    holder.tv_struct_vi.text = Html.fromHtml(gr.mStruct_vi!!)
                }
            } else {
                holder.tv_struct_vi.text = ""
            }
            holder.deleteBtn.setOnClickListener {
                deleteCallback.onRemove(
                    gr.mId,
                    gr.mStruct ?: "",
                    "grammar",
                    position
                )
                // The click listener uses the position captured at bind time. The swipe menu is
                // closed, the entry is removed, and then the whole list is rebound instead of one
                // removal being notified, so every row's listeners pick up their new, shifted
                // positions.
                holder.es.resetStatus()
                items.removeAt(position)
                notifyDataSetChanged()
            }
            holder.deleteAllBtn.setOnClickListener {
                // Only the callback is told here, and items is left unchanged.
                deleteCallback.onRemoveAll("grammar")
                holder.es.resetStatus()
            }
            holder.content.setOnClickListener {
                itemClickCallback.execute(position)
                holder.es.resetStatus()
            }
        }
    }
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_level: TextView = itemView.findViewById(R.id.text_level)
        var tv_struct: TextView = itemView.findViewById(R.id.text_struct)
        var tv_struct_vi: TextView = itemView.findViewById(R.id.text_struct_vi)
        var content: RelativeLayout = itemView.findViewById(R.id.content)
        var es: EasySwipeMenuLayout = itemView.findViewById(R.id.es)
        var deleteBtn: AppCompatButton = itemView.findViewById(R.id.btn_delete)
        var deleteAllBtn: AppCompatButton = itemView.findViewById(R.id.btn_delete_all)

    }

    // Returns up to 50 structures around the given position; currentPos becomes
    // the index of that position within the returned list.
    fun getListQuery(position: Int): ArrayList<String> {
        val listStruct: ArrayList<String> = ArrayList()
        when {
            // With at most 50 items, or with a position outside the list, at most the first 50
            // structures are taken and currentPos is set to the position as given.
            items.size <= 50 || position < 0 || position >= items.size -> {
                for (item in items) {
                    listStruct.add(
                        item.mStruct ?: ""
                    )
                    if (listStruct.size == 50) {
                        break
                    }
                }
                currentPos = position
            }
            // With more than 50 items and a position among the first 50, the first 50 structures
            // already hold that entry at the same index.
            position < 50 -> {
                for (item in items) {
                    listStruct.add(
                        item.mStruct ?: ""
                    )
                    if (listStruct.size == 50) {
                        break
                    }
                }
                currentPos = position
            }
            else -> {
                // The entry at position is placed first. Each round then prepends the next earlier
                // entry and appends the next later one, and q1 counts the prepends, so it ends as
                // the index of that entry. With 200 items and position 100, 24 rounds give 49
                // entries, and the 25th round prepends entry 75 and stops at 50. The list then
                // covers entries 75 to 124 and currentPos is 25.
                var q1 = 0
                var p1 = position - 1
                var p2 = position + 1
                var t = 1
                listStruct.add(
                    items[position].mStruct ?: ""
                )
                while (t < 50 && listStruct.size < 50) {
                    if (p1 >= 0) {
                        listStruct.add(
                            0,
                            items[p1].mStruct ?: ""
                        )
                        p1--
                        q1++
                    }
                    // Checking between the prepend and the append keeps the list from reaching 51
                    // entries.
                    if (listStruct.size == 50) {
                        break
                    }
                    // Near the end of items no later entries remain, so only earlier ones are
                    // added and the list reaches further back to still fill 50.
                    if (p2 < items.size) {
                        listStruct.add(
                            items[p2].mStruct ?: ""
                        )
                        p2++
                    }
                    t++
                }
                currentPos = q1
            }
        }
        return listStruct
    }
}
