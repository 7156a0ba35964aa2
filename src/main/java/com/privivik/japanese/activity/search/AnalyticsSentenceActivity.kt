/*
 * Shows a Japanese sentence with furigana, its meaning and a per-word breakdown that
 * SentenceAnalyticHelper builds on a thread pool. onCreate reads the "SENTENCE" and "MEAN" extras,
 * displays them, and passes the sentence to loadDataAnalytic. The helper's VoidCallback shows the
 * progress bar and hides the card, and its ListWordCallback installs the adapter and reverses
 * that. Tapping the sentence opens a copy/speak bottom sheet, and tapping a word opens
 * SearchWordActivity over the whole word list. Speech goes through the application object only
 * when it implements SpeakCallback. A banner ad, once sized, widens the card's bottom margin.
 */
package com.privivik.japanese.activity.search

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.listener.AdsCallback
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.listener.ListWordCallback
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.listener.StringCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.adapter.SentenceAnalyticAdapter
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.utils.SentenceAnalyticHelper
import com.privivik.japanese.utils.search.DialogHelper
import com.privivik.japanese.view.furiganaview.FuriganaView

import java.util.Locale

class AnalyticsSentenceActivity: BaseActivity() {
    private lateinit var cardView: CardView
    private lateinit var furiganaView: FuriganaView
    private lateinit var meanTv: TextView
    private lateinit var pb: ProgressBar
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analytics_sentence)
        pb = findViewById(R.id.pb)
        cardView = findViewById(R.id.card_view_content)
        recyclerView = findViewById(R.id.rv)
        furiganaView = findViewById(R.id.fv)
        meanTv = findViewById(R.id.mean_tv)

        if (intent != null) {
            val sentence = intent.getStringExtra("SENTENCE")
            if (sentence != null && sentence.isNotEmpty()) {
                // When the sentence holds "|", only the text before the first "|" is analysed and
                // shown, so "A|B" becomes "A".
                if (sentence.contains("|")) {
                    val text = sentence.substring(0, sentence.indexOf("|"))
                    loadDataAnalytic(text)
                    furiganaView.setText(text)

                } else {
                    loadDataAnalytic(sentence)
                    furiganaView.setText(sentence)
                }
                // setPadding takes raw pixels, not dp.
                furiganaView.setPadding(0, 28, 0, 16)
                furiganaView.setOnClickListener {
                    var text = ""
                    // The tap text is rebuilt from the captured sentence. Without "|", each
                    // ";...}" run is removed non-greedily, then braces, ASCII dots and "。" are
                    // dropped, so "{日本;にほん}." becomes "日本". With "|", the prefix is used as is,
                    // without that cleanup.
                    if (sentence.contains("|")) {
                        text = sentence.substring(0, sentence.indexOf("|"))
                    } else {
                        text = Regex(";.*?\\}").replace(sentence, "")
                        text = text.replace("{", "")
                            .replace(".", "").replace("\u3002", "")
                    }
                    DialogHelper.showBottomSheetCopySpeak(
                        this@AnalyticsSentenceActivity,
                        text,
                        object : StringCallback {
                            override fun execute(word: String) {
                                (application as? SpeakCallback)?.onSpeak(
                                    word,
                                    true
                                )
                            }
                        })
                }
                // MEAN is read only when SENTENCE is present and non-empty.
                val meanSentence = intent.getStringExtra("MEAN")
                if (meanSentence != null && meanSentence.isNotEmpty()) {
                    // Upper-cases the first character in the default locale, so "good morning"
                    // becomes "Good morning". A one-character meaning still works because
                    // substring(1) is then empty.
                    val text = meanSentence.substring(0, 1).uppercase(Locale.getDefault()) + meanSentence.substring(1)
                    meanTv.text = text
                }
            }
        } else {
            // Runs only when intent is null. A missing or empty SENTENCE skips both blocks, so it
            // shows no toast and leaves the views unchanged.
            if (pb.visibility != View.GONE) {
                pb.visibility = View.GONE
            }
            if (cardView.visibility != View.GONE) {
                cardView.visibility = View.GONE
            }
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT)
                .show()
        }
        val adBanner = AdBanner(this, preferencesHelper)
        val adView = findViewById<FrameLayout>(R.id.adView)
        adBanner.banner(adView, object : AdsCallback {
            override fun updateLayoutWithBanner(heightBanner: Int) {
                // Skips layout changes if the banner reports after the activity has started
                // finishing.
                if (!isFinishing) {
                    // The cast requires the card's parent to be a FrameLayout.
                    val params = cardView.layoutParams as FrameLayout.LayoutParams
                    // The bottom margin becomes the banner height plus the top margin, so top 8
                    // and banner 50 give 58. Calling it again recomputes from the top margin
                    // rather than adding to the old bottom value.
                    params.setMargins(
                        params.leftMargin,
                        params.topMargin,
                        params.rightMargin,
                        heightBanner + params.topMargin
                    )
                    cardView.layoutParams = params
                }
            }
        })

        // Screen tracking runs whatever the intent contained.
        trackScreen("analytics sentence", "AnalyticsSentenceActivity")
    }

    /**
     * Builds the helper with two callbacks that toggle the progress bar and card, then starts it
     * on the shared thread pool so several tasks can run in parallel instead of queuing serially.
     */
    private fun loadDataAnalytic(sentenceAna: String) {
        val sentenceAnalyticsHelper = SentenceAnalyticHelper(
            this@AnalyticsSentenceActivity,
            object : VoidCallback {
                override fun execute() {
                    if (pb.visibility != View.VISIBLE) {
                        pb.visibility = View.VISIBLE
                    }
                    if (cardView.visibility != View.GONE) {
                        cardView.visibility = View.GONE
                    }
                }
            },
            object : ListWordCallback {
                override fun execute(listWords: List<Word>) {
                    // Setting the adapter inside this callback means a second result replaces the
                    // previous adapter rather than merging with it.
                    recyclerView.setHasFixedSize(true)
                    recyclerView.adapter = SentenceAnalyticAdapter(listWords,
                        object : StringCallback {
                            override fun execute(word: String) {
                                (application as? SpeakCallback)?.onSpeak(
                                    word,
                                    true
                                )
                            }
                        },
                        object : IntegerCallback {
                            override fun execute(position: Int) {
                                // Reads the word list from whatever adapter is currently attached,
                                // so a replaced adapter supplies its own list.
                                if (recyclerView.adapter is SentenceAnalyticAdapter) {
                                    val listStringWord =
                                        (recyclerView.adapter as SentenceAnalyticAdapter).listStringWord
                                    // An empty word list means the tap is ignored and no activity
                                    // starts.
                                    if (listStringWord.isNotEmpty()) {
                                        val intentWord =
                                            Intent(
                                                this@AnalyticsSentenceActivity,
                                                SearchWordActivity::class.java
                                            )
                                        // POSITION is the tapped row index, used together with the
                                        // full WORDS list.
                                        intentWord.putExtra("POSITION", position)
                                        intentWord.putExtra("TYPE_WORD", "javi")
                                        intentWord.putExtra("Type", "LIST")
                                        intentWord.putStringArrayListExtra(
                                            "WORDS",
                                            listStringWord
                                        )
                                        startActivity(intentWord)
                                    }
                                }
                            }
                        })
                    // The progress bar is hidden and the card shown only after the adapter is in
                    // place, so the card never appears empty.
                    if (pb.visibility != View.GONE) {
                        pb.visibility = View.GONE
                    }
                    if (cardView.visibility != View.VISIBLE) {
                        cardView.visibility = View.VISIBLE
                    }
                }

            })
        // Strip the ";...}" parts and the braces, dots and ideographic full stops
        sentenceAnalyticsHelper.executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            Regex(";.*?\\}").replace(sentenceAna, "")
                .replace("{", "")
                .replace(".", "")
                .replace("\u3002", "")
        )
    }
}
