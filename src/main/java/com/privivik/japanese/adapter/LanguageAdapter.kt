/*
 * Lists languages with a check icon on the entry whose code equals currentLanguageCode and sends
 * taps on other entries to an IntegerCallback as positions. Sticky headers split the first
 * LanguageActivity.RECENT_LANGUAGES.size rows, labelled as recent, from the rest, labelled as all.
 * languages is the list on screen, and langs keeps the list passed to the constructor. The filter
 * searches langs by name and swaps its result into languages. Headers stay on only while the
 * unfiltered list is shown, because publishResults sets isShowHeader from whether the result is
 * langs itself.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.activity.LanguageActivity
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.LanguageItem
import com.privivik.japanese.view.stickerheader.StickyHeaderAdapter
import java.util.Locale

class LanguageAdapter(
    private val context: Context,
    var languages: MutableList<LanguageItem>,
    var currentLanguageCode: String,
    private val itemClickListener: IntegerCallback,
) : RecyclerView.Adapter<LanguageAdapter.ViewHolder>(), StickyHeaderAdapter<LanguageAdapter.HeaderHolder>, Filterable {

    inner class HeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var header: TextView = itemView as TextView
    }

    /**
     * Set once here, so assigning a new value to languages later does not change the list that
     * filtering searches.
     */
    private var langs = languages
    /**
     * publishResults rewrites this on each filter pass.
     */
    var isShowHeader = true

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textLanguage: TextView = itemView.findViewById(R.id.text_language)
        var imageState: ImageView = itemView.findViewById(R.id.image_state)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_language, parent, false)
        return ViewHolder(view)
    }

    override fun getHeaderId(position: Int): Long {
        // With three recent languages, positions 0 to 2 get id 1 and position 3 onward get id 2.
        // The id is -1 when headers are hidden or there are no recent languages.
        return if (isShowHeader && LanguageActivity.RECENT_LANGUAGES.isNotEmpty()) {
            if (position < LanguageActivity.RECENT_LANGUAGES.size) {
                1
            } else 2
        } else -1
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): HeaderHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_header_rv, parent, false)
        return HeaderHolder(view)
    }

    /**
     * For id -1 neither branch runs, so the header text is left as it was.
     */
    override fun onBindHeaderViewHolder(viewHolder: HeaderHolder, position: Int) {
        when {
            getHeaderId(position) == 1L -> {
                viewHolder.header.text = context.getString(R.string.recent_languages)
            }
            getHeaderId(position) == 2L -> {
                viewHolder.header.text = context.getString(R.string.all_languages)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < languages.size) {
            holder.textLanguage.text = languages[position].name
            holder.imageState.setImageResource(
                if (languages[position].code == currentLanguageCode) {
                    R.drawable.ic_check_circle
                } else {
                    R.drawable.ic_radio_button_unchecked
                }
            )

            holder.itemView.setOnClickListener {
                // The position is checked again when tapped because a filter pass may have
                // replaced languages with a shorter list. Tapping the language already in use does
                // nothing.
                if (position < languages.size && languages[position].code != currentLanguageCode) {
                    itemClickListener.execute(position)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return languages.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Android's Filter runs this off the main thread and then calls publishResults on the
             * main thread.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // Drops leading and trailing characters at or below a space, so a query of only
                // blanks counts as empty.
                val charString = constraint.toString().trim { it <= ' ' }
                val filtered: MutableList<LanguageItem>
                // Returns langs itself, not a copy; publishResults relies on that same reference
                // to turn headers back on.
                if (charString.isEmpty()) {
                    filtered = langs
                } else {
                    val filteredList = ArrayList<LanguageItem>()
                    for (i in langs.indices) {
                        // The recent languages at the top of the list are left out of search results
                        if (i < LanguageActivity.RECENT_LANGUAGES.size) {
                            continue
                        }
                        // Case-insensitive substring match in the default locale, so the query
                        // "ENG" matches "English".
                        if (langs[i].name!!.lowercase(Locale.getDefault()).contains(
                                charString.lowercase(
                                    Locale.getDefault()
                                )
                            )
                        ) {
                            filteredList.add(langs[i])
                        }
                    }

                    filtered = filteredList
                }
                val results = FilterResults()
                results.values = filtered
                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                results?.let {
                    // The cast needs an ArrayList; for an empty query the value is langs, so the
                    // constructor list must be one. Only that unfiltered list shows the headers.
                    isShowHeader = it.values === langs
                    // After an empty query this makes languages and langs the same list object
                    // again.
                    languages = it.values as ArrayList<LanguageItem>
                    notifyDataSetChanged()
                }
            }

        }
    }
}
