/*
 * Binds JLPTWord rows into a list and can add a reading hint next to the phonetic. The hint
 * depends on the active database: when it is "javn3" the hint joins MiniKanjiHelper results for
 * each character of words up to five characters long, and otherwise it converts the phonetic to
 * romaji with WanaKanaJava. A row with no stored meaning shows a placeholder and is queued on
 * HandlerThreadMean, whose listener later writes the meaning into that holder. That thread's
 * lifetime follows attachment: detaching clears its queue and quits it, and a later reattach
 * builds a new one.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.data.JLPTWord
import com.privivik.japanese.utils.MiniKanjiHelper
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.WanaKanaJava
import com.privivik.japanese.utils.capitalizeFirstText
import com.privivik.japanese.utils.jlpt.HandlerThreadMean

class JLPTWordAdapter(private val context: Context,
                      private val preferencesHelper: PreferencesHelper,
                      var items: List<JLPTWord>, private val itemClick: IntegerCallback) : RecyclerView.Adapter<JLPTWordAdapter.ViewHolder>() {


    /**
     * Lazy, so the converter is only built once a non-javn3 row with a phonetic is bound while the
     * hint setting is on.
     */
    private val wanaKanaJava: WanaKanaJava by lazy {
        WanaKanaJava(false)
    }

    /**
     * Replaced by a new instance each time setupHandlerThreadMean runs again after a detach.
     */
    private lateinit var mHandlerThreadMean: HandlerThreadMean<ViewHolder>

    private var mMeanThreadQuit = false

    init {
        this.setupHandlerThreadMean()
    }

    private fun setupHandlerThreadMean() {
        // Handler() with no argument binds to the calling thread's Looper, so the adapter must be
        // constructed on a thread that has one, such as the main thread.
        val mHandler = Handler()
        mHandlerThreadMean = HandlerThreadMean(context, mHandler)
        mHandlerThreadMean.setGetMeanListener(object : HandlerThreadMean.GetMeanListener<ViewHolder> {
            override fun onGetMeanSuccess(target: ViewHolder, mean: String) {
                target.tv_mean.text = capitalizeFirstText(mean)
            }
        })
        mHandlerThreadMean.start()
    }

    inner class ViewHolder(var mView: View) : RecyclerView.ViewHolder(mView) {
        var tv_word: TextView = mView.findViewById(R.id.tv_jlpt_w_word)
        var tv_phonetic: TextView = mView.findViewById(R.id.tv_jlpt_w_phonetic)
        var tv_mean: TextView = mView.findViewById(R.id.tv_jlpt_w_mean)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        var textRomanji = ""
        if (preferencesHelper.getHienThiHanViet()) {
            if (MyDatabase.databaseName == "javn3") {
                // The !! means a null word throws here, so this branch expects every row to carry
                // a word.
                if (item.word?.length!! <= 5) {
                    // splitting on the empty regex yields one entry per character, preceded by an empty one
                    val arrWord = item.word!!.split("".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // Each non-empty result is appended with a leading space, so the hint starts
                    // with a space: results a and b give " a b".
                    for (i in 1 until arrWord.size) {
                        val textRes = MiniKanjiHelper.getResult(arrWord[i])
                        if (textRes != "")
                            textRomanji = "$textRomanji $textRes"
                    }
                }
            } else {
                if (!item.phonetic?.trim().isNullOrEmpty()) {
                    textRomanji = wanaKanaJava.toRomaji(item.phonetic)
                }
            }
        }
        item.apply {
            word?.let {
                holder.tv_word.text = it
            }
            if (phonetic != null) {
                // The hint gets its own bracket pair only when it is not blank; for example,
                // phonetic にほん with hint nihon shows 「にほん」「nihon」.
                holder.tv_phonetic.text = if (textRomanji.isNotBlank()) "「${this.phonetic}」「$textRomanji」" else "「$phonetic」"
            } else {
                holder.tv_phonetic.text = ""
            }
            if (this.mean != null) {
                holder.tv_mean.text = capitalizeFirstText(this.mean)
            } else {
                // The placeholder stays until the lookup callback set in setupHandlerThreadMean
                // replaces the text.
                holder.tv_mean.text = "***"
                mHandlerThreadMean.queueGetMean(holder, word)
            }
        }
        holder.mView.setOnClickListener {
            // Passes the position captured when the row was bound, not the holder's current
            // position.
            itemClick.execute(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_word_jlpt, parent, false)
        return ViewHolder(itemView)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The flag is true only after a detach has quit the thread, so the first attach keeps the
        // thread started in init.
        if (mMeanThreadQuit) {
            mMeanThreadQuit = false
            this.setupHandlerThreadMean()
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Pending meaning lookups are cleared and the meaning thread stops once the list no longer shows this adapter.
        mHandlerThreadMean.clearQueue()
        mHandlerThreadMean.quit()
        mMeanThreadQuit = true
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Returns "" both for a position past the end and for a row whose word is null.
     */
    fun getWord(position: Int): String {
        return if (position < items.size) {
            items[position].word ?: ""
        } else {
            ""
        }
    }

    /**
     * Builds a new list on every read, in item order, with null words as "".
     */
    val listStringWord: ArrayList<String> get() {
        val listWords = ArrayList<String>()
        items.forEach {
            listWords.add(it.word ?: "")
        }
        return listWords
    }

}
