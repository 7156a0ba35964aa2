/*
 * Builds row views for an ArrayAdapter of categories, showing each one's name, date and a round
 * badge of its first letter in a random Material colour. Views handed back for reuse keep a
 * ViewHolder in their tag, so the child lookups run only once per inflated row.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.privivik.japanese.R
import com.privivik.japanese.model.Category

class CategorySelectionAdapter(context: Context, private val categories: List<Category>) : ArrayAdapter<Category>(context, R.layout.item_category_selection, categories) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder : ViewHolder
        // A new row is inflated only when no view is offered for reuse, and its lookups are stored
        // in the tag.
        if (view == null) {
            val layoutInflater = LayoutInflater.from(parent.context)
            view = layoutInflater.inflate(R.layout.item_category_selection, parent, false)
            holder = ViewHolder()
            holder.tv_name = view!!.findViewById(R.id.tvTitle)
            holder.tv_date = view.findViewById(R.id.tvDate)
            holder.iv_icon = view.findViewById(R.id.ivIcon)
            view.tag = holder
        } else {
            // The cast relies on every reused view having been built in the branch above with a
            // ViewHolder tag.
            holder = view.tag as ViewHolder
        }

        val category = categories[position]
        val generator = ColorGenerator.MATERIAL
        val color = generator.randomColor

        // "Sushi" gives "S" and an empty name gives "M"; the colour is chosen again on every call.
        val drawable = TextDrawable.builder().buildRound((if (category.name!!.isNotEmpty()) category.name!![0].toString() else "M"), color)

        holder.tv_name!!.text = category.name
        holder.tv_date!!.text = "${category.date} "
        holder.iv_icon!!.setImageDrawable(drawable)

        return view
    }

    inner class ViewHolder {
        var tv_name: TextView? = null
        var tv_date: TextView? = null
        var iv_icon: ImageView? = null
    }
}
