/*
 * Supplies DuoOptionView rows for a drawer menu built from a list of categories, each showing the
 * category's name and icon. getView reuses or creates a view and stores it in mOptionViews under
 * its position. setViewSelected later walks that list to set selection states. setItems swaps the
 * category list but keeps the stored views.
 */
package com.privivik.japanese.social.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.privivik.japanese.R
import com.privivik.japanese.social.model.CategoryJsonObject

import nl.psdcompany.duonavigationdrawer.views.DuoOptionView

class MenuAdapter(var items: List<CategoryJsonObject>) : BaseAdapter() {
    @JvmName("callSetItems") fun setItems(items: List<CategoryJsonObject>) { this.items = items }
    private val mOptionViews: MutableList<DuoOptionView> = ArrayList()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = getItem(position) as CategoryJsonObject
        var menuOption = if (convertView == null) {
            // Only newly created views get the 14sp text size; a reused convertView already has
            // it.
            val originalView = DuoOptionView(parent!!.context)
            val textDuoOption = originalView.findViewById<TextView>(R.id.duo_view_option_text)
            textDuoOption.textSize = 14f
            originalView
        } else convertView as DuoOptionView

        menuOption.bind(
            item.name,
            ContextCompat.getDrawable(parent!!.context, item.icon),
            null
        )
        menuOption.setSideSelectorEnabled(false)

        // This replaces the entry at position, so other entries keep their places. The list grows
        // first when position is past its end.
        if (position < mOptionViews.size) {
            mOptionViews[position] = menuOption
        } else {
            // When position jumps past the end, the gap is filled with this same view. For
            // example, with size 1 and position 3, three entries are added at indices 1 to 3.
            while (mOptionViews.size <= position) mOptionViews.add(menuOption)
        }
        return menuOption
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * The given position gets selected and every other stored view gets its opposite. So (2, true)
     * selects 2 and deselects the rest, while (2, false) deselects 2 and selects all the others.
     */
    fun setViewSelected(position: Int, selected: Boolean) {
        for (i in mOptionViews.indices) {
            mOptionViews[i].isSelected = if (i == position) selected else !selected
        }
    }
}
