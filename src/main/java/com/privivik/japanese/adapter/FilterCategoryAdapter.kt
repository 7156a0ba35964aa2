/*
 * Shows a list of strings in a RecyclerView, highlights the entry equal to currentValue and
 * reports taps through StringCallback. entries keeps the full list given at construction, while
 * items holds the list currently shown. The Filter matches entries against a query by
 * case-insensitive substring, and publishResults swaps items and redraws every row. Rows reuse
 * StringAdapter.ViewHolder, so the inflated layout has to provide its tv field.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.privivik.japanese.R
import com.privivik.japanese.listener.StringCallback

import java.util.Locale

class FilterCategoryAdapter(
    private val context: Context,
    private var items: List<String>,
    private val itemClickListener: StringCallback,
    var currentValue: String
) : RecyclerView.Adapter<StringAdapter.ViewHolder>(), Filterable {

    /**
     * Full, unfiltered list that every filter pass starts from, so a new query never narrows an
     * already narrowed result.
     */
    private var entries: List<String> = items

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StringAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_string, parent, false)
        return StringAdapter.ViewHolder(view)
    }

    override fun onBindViewHolder(holder: StringAdapter.ViewHolder, position: Int) {
        if (position < items.size) {
            val item = items[position]
            // Highlighting uses exact, case-sensitive equality. The colour is set in both branches
            // because a recycled holder still has the previous row's colour.
            if (item == currentValue) {
                holder.tv.setTextColor(ContextCompat.getColor(context, R.color.textHighlight))
            } else {
                holder.tv.setTextColor(ContextCompat.getColor(context, R.color.secondaryText))
            }
            holder.tv.text = item
            // The listener captures the string rather than the position, so a tap still reports
            // the right value after filtering reorders rows.
            holder.itemView.setOnClickListener {
                itemClickListener.execute(item)
            }
            holder.tv.setTextSize(16f)
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {

            override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
                // Strips control characters and spaces from both ends
                val str = constraint.toString().trim { it <= ' ' }
                // A blank query returns entries itself and restores the whole list. Otherwise both
                // sides are lowercased in the default locale, so the query "Ve" keeps both "verb"
                // and "Adverb".
                val result = if (str.isEmpty()) {
                    entries
                } else {
                    val filtered = ArrayList<String>()
                    entries.forEach {
                        if (it.lowercase(Locale.getDefault()).contains(str.lowercase(Locale.getDefault()))) {
                            filtered.add(it)
                        }
                    }
                    filtered
                }
                return Filter.FilterResults().apply {
                    values = result
                }
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
                items = results.values as ArrayList<String>
                notifyDataSetChanged()
            }
        }
    }

}
