/*
 * Shows categories in a RecyclerView, each row with a round initial badge, the name, the date and
 * an entry count. A count already on the Category is shown at once, while a count of zero passes
 * the holder and category to HandlerThreadGetNumEntry, whose listener later writes
 * category.numEntry into that holder's count text. The helper is started when the adapter is
 * built, and it is cleared and quit when the adapter is detached from its RecyclerView. Row taps
 * and the swipe menu's delete and edit buttons report the row position through the IntegerCallback
 * instances.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.guanaj.easyswipemenulibrary.EasySwipeMenuLayout
import com.privivik.japanese.R
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.Category
import com.privivik.japanese.utils.handlerthread.HandlerThreadGetNumEntry

/**
 * setNewData replaces items wholesale; deleteCallback and editCallback may be null, and none of
 * the three callbacks is wired up unless isEnableSwipe is true.
 */
class CategoryAdapter(private val context: Context, var items: List<Category>,
                      private val isEnableSwipe: Boolean, private val deleteCallback: IntegerCallback?,
                      private val editCallback: IntegerCallback?,
                      private val itemClickCallback: IntegerCallback) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    /**
     * Handler() with no argument uses the Looper of the thread that constructs the adapter.
     */
    private val mHandlerThreadNumEntry: HandlerThreadGetNumEntry<ViewHolder> = HandlerThreadGetNumEntry(Handler(), context)

    init {
        mHandlerThreadNumEntry.setThumbnailListener(object : HandlerThreadGetNumEntry.ThumbnailListener<ViewHolder> {
            // Called with a holder and category that were passed to queueThumbnail; the count text
            // is read from category.numEntry at this point.
            override fun onThumbnailed(target: ViewHolder, category: Category) {
                target.tv_numEntry.text = context.getString(R.string._word, category.numEntry)
            }
        })
        // Started once here and quit in onDetachedFromRecyclerView.
        mHandlerThreadNumEntry.start()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category_myword, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A position at or beyond the current list size leaves the holder untouched.
        if (position < items.size) {
            val category = items[position]
            val generator = ColorGenerator.MATERIAL
            val color = generator.randomColor

            // The badge shows the first character of the name, so "Tokyo" gives "T" and an empty
            // name gives "M"; the colour is picked at random on each bind, so a row can change
            // colour when it is rebound.
            val drawable = TextDrawable.builder().buildRound((if (category.name!!.isNotEmpty()) category.name!![0].toString() else "M"), color)
            holder.tv_name.text = category.name ?: ""
            holder.tv_date.text = "${category.date} "
            holder.iv_icon.setImageDrawable(drawable)
            // A count of zero is treated as not yet loaded and is queued for lookup; the count
            // text is left as it is until the listener sets it.
            if (category.numEntry == 0) {
                mHandlerThreadNumEntry.queueThumbnail(holder, category)
            } else {
                holder.tv_numEntry.text = context.getString(R.string._word, category.numEntry)
            }
            // Right swipe is turned off so only the left-side menu opens; with swipe disabled no
            // listeners are set, so taps are not reported.
            if (isEnableSwipe) {
                holder.es.setCanRightSwipe(false)
                // Each action reports the position captured at this bind and then closes the swipe
                // menu.
                holder.deleteBtn.setOnClickListener {
                    deleteCallback?.execute(position)
                    holder.es.resetStatus()
                }
                holder.editBtn.setOnClickListener {
                    editCallback?.execute(position)
                    holder.es.resetStatus()
                }
                holder.content.setOnClickListener {
                    itemClickCallback.execute(position)
                    holder.es.resetStatus()
                }
            }
        }
    }

    fun setNewData(datas: List<Category>) {
        this.items = datas
        notifyDataSetChanged()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Pending lookups are cleared first, then the helper started in init is stopped.
        mHandlerThreadNumEntry.clearQueue()
        mHandlerThreadNumEntry.quit()
        super.onDetachedFromRecyclerView(recyclerView)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_name: TextView = itemView.findViewById(R.id.tvTitle)
        var tv_date: TextView = itemView.findViewById(R.id.tvDate)
        var tv_numEntry: TextView = itemView.findViewById(R.id.tvNumEntry)
        var iv_icon: ImageView = itemView.findViewById(R.id.ivIcon)
        var es: EasySwipeMenuLayout = itemView.findViewById(R.id.es)
        var deleteBtn: AppCompatButton = itemView.findViewById(R.id.btn_delete)
        var editBtn: AppCompatButton = itemView.findViewById(R.id.btn_edit)
        var content: RelativeLayout = itemView.findViewById(R.id.content)

    }
}
