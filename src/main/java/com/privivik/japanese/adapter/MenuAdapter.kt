/*
 * Builds the fixed fourteen-row side menu for a DuoNavigationDrawer, with each row's label and
 * icon chosen by its position. The list view asks getCount for the row count and calls getView
 * once per visible row, passing back a recycled DuoOptionView when one is free. Row 7 is the only
 * row that reads shared state: its flag icon depends on the dictionary database currently named by
 * MyDatabase, so the icon is only as current as the last time that row was bound. getItem and
 * getItemId just echo the position, so click handlers elsewhere must map positions to actions.
 */
package com.privivik.japanese.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.privivik.japanese.R
import com.privivik.japanese.database.MyDatabase
import nl.psdcompany.duonavigationdrawer.views.DuoOptionView

class MenuAdapter : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A context is needed to build the row view and to resolve strings and drawables, so
        // binding cannot go on without a parent.
        if (parent == null) throw NullPointerException()
        val context = parent.context
        // Reusing convertView avoids inflating a new option view for every scroll step, but the
        // cast assumes this adapter only ever gets back views it created itself.
        val view: DuoOptionView = if (convertView == null) {
            val duoView = DuoOptionView(context)
            // The smaller text size is set only when a row is first created, because a recycled
            // view already carries it.
            duoView.findViewById<TextView>(R.id.duo_view_option_text).textSize = 14f
            duoView
        } else convertView as DuoOptionView

        // The positions here must stay in step with getCount and with whatever handles menu clicks
        // by position, since nothing but the index ties a row to its action.
        when (position) {
            0 -> view.bind(
                context.resources.getString(R.string.title_note),
                ContextCompat.getDrawable(context, R.drawable.ic_notebook),
                null
            )
            1 -> view.bind(
                context.resources.getString(R.string.title_specialized),
                ContextCompat.getDrawable(context, R.drawable.ic_specialized),
                null
            )
            2 -> view.bind(
                context.resources.getString(R.string.title_favorite),
                ContextCompat.getDrawable(context, R.drawable.ic_favorite_24_fill),
                null
            )
            3 -> view.bind(
                context.resources.getString(R.string.new_contribute),
                ContextCompat.getDrawable(context, R.drawable.ic_community),
                null
            )
            4 -> view.bind(
                context.resources.getString(R.string.title_news),
                ContextCompat.getDrawable(context, R.drawable.ic_news),
                null
            )
            5 -> view.bind(
                context.resources.getString(R.string.jltp_test),
                ContextCompat.getDrawable(context, R.drawable.ic_jlpt_test),
                null
            )
            6 -> view.bind(
                context.resources.getString(R.string.title_practice_writing),
                ContextCompat.getDrawable(context, R.drawable.ic_handwrite_stroke),
                null
            )
            7 -> {
                // Flag of the current dictionary language
                val drawable = when (MyDatabase.getDatabaseName()) {
                    "jacn" -> R.drawable.ic_china_flag
                    "jatw" -> R.drawable.ic_taiwan_flag
                    "jako" -> R.drawable.ic_south_korea_flag
                    "javn3" -> R.drawable.ic_vietnam_flag
                    "jaid" -> R.drawable.ic_indonesia_flag
                    "japh" -> R.drawable.ic_philippines_flag
                    else -> R.drawable.ic_united_kingdom_flag
                }
                view.bind(
                    context.resources.getString(R.string.your_language),
                    ContextCompat.getDrawable(context, drawable),
                    null
                )
            }
            8 -> view.bind(
                context.resources.getString(R.string.title_customize),
                ContextCompat.getDrawable(context, R.drawable.ic_settings_white),
                null
            )
            9 -> view.bind(
                context.resources.getString(R.string.title_feedback),
                ContextCompat.getDrawable(context, R.drawable.ic_mail),
                null
            )
            10 -> view.bind(
                context.resources.getString(R.string.facebook),
                ContextCompat.getDrawable(context, R.drawable.ic_facebook),
                null
            )
            11 -> view.bind(
                context.resources.getString(R.string.share),
                ContextCompat.getDrawable(context, R.drawable.ic_share),
                null
            )
            12 -> view.bind(
                context.resources.getString(R.string.more_app),
                ContextCompat.getDrawable(context, R.drawable.ic_more_app),
                null
            )
            13 -> view.bind(
                context.resources.getString(R.string.look_up_online),
                ContextCompat.getDrawable(context, R.drawable.ic_search),
                null
            )
        }
        // Every row, new or recycled, has the side selector turned off and is marked selected
        // after binding.
        view.setSideSelectorEnabled(false)
        view.setSelected(true)
        return view
    }

    /**
     * The position itself serves as the item, so callers get an Int boxed as Any rather than a
     * menu model.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        // Must equal the number of branches in getView, positions 0 to 13; a larger count would
        // show rows that are never bound.
        return 14
    }
}
