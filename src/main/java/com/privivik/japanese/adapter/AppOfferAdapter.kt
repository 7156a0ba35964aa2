/*
 * Lists suggested apps in a RecyclerView, each row loading the app's icon through Glide and
 * showing its title and description. Taps go to a FeatureOfferCallback tagged as the MORE_APP
 * offer type together with the tapped AppOffer, and the separator is hidden under the final row.
 */
package com.privivik.japanese.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.privivik.japanese.R
import com.privivik.japanese.listener.FeatureOfferCallback
import com.privivik.japanese.model.AppOffer
import com.privivik.japanese.model.FeatureOffer

class AppOfferAdapter(private val apps: List<AppOffer>, private val itemListener: FeatureOfferCallback): RecyclerView.Adapter<AppOfferAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_app_suggestion, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return apps.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if(position<apps.size) {
            // Glide ties the load to the row view; the search image shows while loading and also
            // replaces the icon if the load fails.
            apps[position].also { app ->
                Glide
                        .with(holder.itemView)
                        .load(app.image)
                        .placeholder(R.drawable.ic_search_image)
                        .error(R.drawable.ic_search_image)
                        .into(holder.imageIcon)
                holder.textTitle.text = app.title
                holder.textDesc.text = app.description
                // Every row reports the same offer type, so the receiver tells apps apart only by
                // the AppOffer passed with it.
                holder.itemView.setOnClickListener {
                    itemListener.onItemClick(FeatureOffer.Type.MORE_APP, app)
                }
                // Hide the separator below the last item
                if(position==apps.size-1) {
                    holder.border.visibility = View.GONE
                } else {
                    holder.border.visibility = View.VISIBLE
                }
            }
        }
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val imageIcon = itemView.findViewById<ImageView>(R.id.image_icon_app)
        val textTitle = itemView.findViewById<TextView>(R.id.text_app_name)
        val textDesc = itemView.findViewById<TextView>(R.id.text_desc)
        val border = itemView.findViewById<View>(R.id.border)
    }

}
