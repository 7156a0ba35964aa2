/*
 * Shows a list of offered apps, each with a logo, title and description, and reports the app's
 * link to a string callback when a row is tapped. The RecyclerView inflates one row layout per
 * holder and binds AppOffer data to it by position; missing text fields turn into empty strings
 * rather than null.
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
import com.privivik.japanese.listener.StringCallback
import com.privivik.japanese.model.AppOffer

class MoreAppAdapter(
    private val context: Context,
    private val apps: List<AppOffer>,
    private var itemClickListener: StringCallback
) : RecyclerView.Adapter<MoreAppAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_more_app, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The bounds check turns a position past the list into a no-op, so such a row keeps
        // whatever it last showed.
        if (position < apps.size) {
            val item = apps[position]
            // Glide is skipped when the image is null or empty, and the image view shows the
            // placeholder.
            if (!item.image.isNullOrEmpty()) {
                Glide.with(context).load(item.image)
                    .placeholder(R.drawable.ic_search_image)
                    .error(R.drawable.ic_search_image)
                    .into(holder.ivLogo)
            } else {
                // Clearing first cancels any Glide load still running for this recycled image
                // view, which could otherwise finish later and put another app's logo over the
                // placeholder.
                Glide.with(context).clear(holder.ivLogo)
                holder.ivLogo.setImageResource(R.drawable.ic_search_image)
            }
            holder.tvTitle.text = item.title
            holder.tvDesc.text = item.description ?: ""
            holder.view.setOnClickListener {
                // A missing URL reaches the callback as an empty string, so the receiver has to
                // handle that case.
                itemClickListener.execute(item.url ?: "")
            }
        }
    }

    override fun getItemCount(): Int {
        return apps.size
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var tvTitle: TextView = view.findViewById(R.id.tvTitle)
        var tvDesc: TextView = view.findViewById(R.id.tvDesc)
        var ivLogo: ImageView = view.findViewById(R.id.imgLogo)
    }
}
