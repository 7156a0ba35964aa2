package com.privivik.japanese.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.jlpttest.model.DataTest
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.utils.handlerthread.HandlerThreadJLPTTest

/**
 * The tests of one JLPT level, followed by one "request more tests" row. A click reports the row
 * position, so the last row reports items.size. Each bound test row is queued on the handler
 * thread, which fills in its saved score, pass mark and resume state.
 */
class JLPTTestLevelAdapter(
    items: List<DataTest>,
    private val handlerThread: HandlerThreadJLPTTest<ViewHolder>,
    private val itemClickListener: IntegerCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val items: MutableList<DataTest> = ArrayList(items)

    fun setItems(items: List<DataTest>) {
        this.items.clear()
        this.items.addAll(items)
    }

    override fun getItemCount(): Int = items.size + 1

    override fun getItemViewType(position: Int): Int = if (position < items.size) TYPE_TEST else TYPE_REQUEST

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_TEST) {
            ViewHolder(inflater.inflate(R.layout.item_jlpt_test_level, parent, false))
        } else {
            RequestViewHolder(inflater.inflate(R.layout.item_jlpt_test_request, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            val item = items[position]
            holder.textTitle.text = "${position + 1}. " + holder.itemView.context.getString(
                R.string.title_jlpt_test, item.level?.uppercase() ?: ""
            )
            // A recycled row shows nothing of another test until its own state arrives.
            holder.textPoint.visibility = View.GONE
            holder.imagePassed.visibility = View.GONE
            holder.textContinue.visibility = View.GONE
            handlerThread.queueThumbnail(holder, item)
            holder.itemView.setOnClickListener { itemClickListener.execute(holder.adapterPosition) }
        } else if (holder is RequestViewHolder) {
            holder.btnRequest.setOnClickListener { itemClickListener.execute(holder.adapterPosition) }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textTitle: TextView = itemView.findViewById(R.id.text_title)
        val textPoint: TextView = itemView.findViewById(R.id.text_point)
        val imagePassed: ImageView = itemView.findViewById(R.id.image_passed)
        val textContinue: TextView = itemView.findViewById(R.id.text_continue)
    }

    class RequestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val btnRequest: View = itemView.findViewById(R.id.btn_request_more)
    }

    companion object {
        private const val TYPE_TEST = 0
        private const val TYPE_REQUEST = 1
    }
}
