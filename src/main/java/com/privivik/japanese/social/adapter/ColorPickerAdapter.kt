/*
 * Shows one colour swatch per entry of the list_color_picker string array and passes the tapped
 * entry's string to an optional StringCallback. Each row is only a background colour, so the view
 * holder keeps no child views.
 */
package com.privivik.japanese.social.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.listener.StringCallback

class ColorPickerAdapter(
    context: Context,
    private val itemCallback: StringCallback?
) : RecyclerView.Adapter<ColorPickerAdapter.ViewHolder>() {

    private val items: Array<String> = context.resources.getStringArray(R.array.list_color_picker)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_color_picker, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < items.size) {
            // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException
            // on an unrecognised string, so every array entry must be in such a form.
            holder.itemView.setBackgroundColor(Color.parseColor(items[position]))
            holder.itemView.setOnClickListener {
                // The raw string, not the parsed colour, is passed on; with a null callback taps
                // do nothing.
                itemCallback?.execute(items[position])
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
