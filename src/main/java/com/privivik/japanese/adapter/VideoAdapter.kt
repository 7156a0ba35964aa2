/*
 * Shows Song entries as item_video rows with a thumbnail, title, length and a colored level badge,
 * and sends row clicks to itemVideoCallback with the song and the word given at construction.
 * onBindViewHolder does all the work: it loads the thumbnail through Glide with a bundled fallback
 * image, maps levelId to a label and badge color, and fills the text fields, using empty text for
 * null values.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.privivik.japanese.R
import com.privivik.japanese.listener.ItemVideoCallback
import com.privivik.japanese.model.video.VideoJsonObject.Song

class VideoAdapter(
    private val context: Context,
    private val word: String,
    var items: List<Song>,
    private val itemVideoCallback: ItemVideoCallback
) : RecyclerView.Adapter<VideoAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_video, parent, false)
        return ViewHolder(view)
    }


    override fun getItemCount(): Int {
        return items.size
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < items.size) {
            // A null or empty thumbnail skips Glide and shows the bundled image, which is also
            // Glide's placeholder and error image.
            if (items[position].thumbnail==null||items[position].thumbnail?.length==0){
                holder.imageView!!.setImageResource(R.drawable.img_japanese_voice)
            }
            else {
                // Out-of-memory and illegal-state errors from the load are printed and swallowed,
                // so the rest of the row still binds.
                try {
                    val builder = Glide.with(context)
                        .load(items[position].thumbnail)
                        .placeholder(R.drawable.img_japanese_voice)
                        .error(R.drawable.img_japanese_voice)
                    builder.into(holder.imageView!!)
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }
            holder.titleTv!!.text = items[position].name ?:""
            // mutate keeps the badge color from spreading to other views that share this
            // background drawable.
            val bg = holder.levelTv!!.background?.mutate()
            // 11, 12 and 13 map to easy, medium and hard; any other value, e.g. 14, shows the easy
            // badge.
            when (items[position].levelId) {
                11 -> {
                    holder.levelTv!!.text = context.resources.getString(R.string.easy)
                    if (bg != null)
                        (bg as GradientDrawable).setColor(ContextCompat.getColor(context,R.color.colorEasy))
                }
                12 -> {
                    holder.levelTv!!.text = context.resources.getString(R.string.medium)
                    if (bg != null)
                        (bg as GradientDrawable).setColor(ContextCompat.getColor(context,R.color.colorMedium))
                }
                13 -> {
                    holder.levelTv!!.text = context.resources.getString(R.string.diff)
                    if (bg != null)
                        (bg as GradientDrawable).setColor(ContextCompat.getColor(context,R.color.colorHard))
                }
                else -> {
                    holder.levelTv!!.text = context.resources.getString(R.string.easy)
                    if (bg != null)
                        (bg as GradientDrawable).setColor(ContextCompat.getColor(context,R.color.colorEasy))
                }
            }
            holder.timeTv!!.text = items[position].videoLength ?:""
            // The list is read when the row is tapped, not when it is bound.
            holder.itemView.setOnClickListener {
                itemVideoCallback.onItemClick(items[position], word)
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imageView: ImageView? = itemView.findViewById(R.id.img)
        var timeTv: TextView? = itemView.findViewById(R.id.tv_time)
        var levelTv: TextView? = itemView.findViewById(R.id.tv_level)
        var titleTv: TextView? = itemView.findViewById(R.id.tv_title)

    }

}
