/*
 * Shows Japanese dictionary entries as list rows and sends the row buttons to three callbacks.
 * Meanings are rendered as HTML, with newlines turned into <br/>. The add button only works when a
 * meaning exists. Speak and image search use the word, or the phonetic when the word is null.
 */
package com.privivik.japanese.adapter

import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.listener.AddWordCallback
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.listener.StringCallback
import com.privivik.japanese.model.json.JaJaJsonObject
import com.privivik.japanese.view.ExpandableTextView

class JaJaAdapter(
    var items: List<JaJaJsonObject.Datum>,
    private val speakTextCallback: SpeakCallback,
    private val searchImageCallback: StringCallback,
    private val addWordCallback: AddWordCallback
) : RecyclerView.Adapter<JaJaAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_jaja, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions past the end bind nothing, so the holder keeps whatever it showed before.
        if (position < items.size) {
            val item = items[position]
            holder.wordTv!!.text = item.word ?: ""
            holder.phoneticTv!!.text = item.phonetic ?: ""
            if (item.means != null) {
                // HTML treats raw newlines as whitespace, so they become <br/> tags to keep line
                // breaks in the rendered meaning.
                val means = item.means!!.replace("\n", "<br/>")
                // The flag-taking fromHtml exists only from API 24, and older devices use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.meanTv!!.text =
                        Html.fromHtml(means, Html.FROM_HTML_MODE_COMPACT)
                } else {
                    holder.meanTv!!.text = Html.fromHtml(means)
                }
                holder.meanTv!!.visibility = View.VISIBLE

                // The callback gets the raw means string, not the HTML version, along with the
                // phonetic and the source tag "jaja".
                holder.btnAddWord!!.setOnClickListener {
                    item.word?.let { word ->
                        item.means?.let { means ->
                            addWordCallback.execute(
                                -1,
                                word,
                                means,
                                item.phonetic,
                                "jaja",
                                0
                            )
                        }
                    }
                }
            } else {
                holder.meanTv!!.visibility = View.GONE
                // Recycled holders would otherwise keep the add listener of an earlier row that
                // had a meaning.
                holder.btnAddWord!!.setOnClickListener(null)
            }
            holder.btnSpeak!!.setOnClickListener {
                // An empty but non-null word is still spoken, and nothing happens when both word
                // and phonetic are null.
                item.word?.let {
                    speakTextCallback.onSpeak(it, true)
                } ?: item.phonetic?.let {
                    speakTextCallback.onSpeak(it, true)
                }
            }
            holder.btnImage!!.setOnClickListener {
                item.word?.let {
                    searchImageCallback.execute(it)
                } ?: item.phonetic?.let {
                    searchImageCallback.execute(it)
                }
            }
        }
    }

    /**
     * Views are looked up once per holder and reused on every bind.
     */
    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var wordTv: TextView? = itemView.findViewById(R.id.tvJaWord)
        var meanTv: ExpandableTextView? = itemView.findViewById(R.id.tvJaMean)
        var phoneticTv: TextView? = itemView.findViewById(R.id.tvJaPhonetic)
        var btnAddWord: ImageButton? = itemView.findViewById(R.id.bt_add_word)
        var btnSpeak: ImageButton? = itemView.findViewById(R.id.btn_speak)
        var btnImage: ImageButton? = itemView.findViewById(R.id.btn_image)

    }

}
