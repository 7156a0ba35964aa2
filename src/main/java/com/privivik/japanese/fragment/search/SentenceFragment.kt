/*
 * Shows example sentences from a SearchViewModel shared with the host activity, either as a list
 * or as a centered hint when there are none. The fragment observes mExamples for the life of each
 * view: the first non-empty result builds an ExampleAdapter, and later results swap its items. The
 * adapter gets two callbacks, one that hands speech requests to the view model and one that opens
 * AnalyticsSentenceActivity for a tapped sentence. onDestroyView drops the adapter so the next
 * view starts fresh.
 */
package com.privivik.japanese.fragment.search

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.privivik.japanese.R
import com.privivik.japanese.activity.search.AnalyticsSentenceActivity
import com.privivik.japanese.adapter.ExampleAdapter
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.listener.ExampleCallback
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.data.Example
import kotlinx.android.synthetic.main.fragment_sentence.*

class SentenceFragment : BaseFragment() {

    // Null until the first non-empty result of each view; this null check is what decides between
    // building an adapter and reusing it.
    private var adapter: ExampleAdapter? = null
    // Scoped to the host activity, so the examples come from whatever that activity's search fills
    // in.
    private val viewModel: SearchViewModel by activityViewModels()

    private val speakTextCallback: SpeakCallback by lazy {
        object : SpeakCallback {
            override fun onSpeak(text: String, isJapanese: Boolean, languageCode: String?) {
                viewModel.onSpeak(text, isJapanese, languageCode)
            }

            /**
             * Speech is routed through the view model, so a listener handed in here is ignored.
             */
            override fun setSpeakListener(speakListener: VoidCallback?) {}
        }
    }
    private val itemExampleClick: ExampleCallback by lazy {
        object : ExampleCallback {
            override fun execute(content: String, mean: String) {
                val intent = Intent(context, AnalyticsSentenceActivity::class.java).apply {
                    // The extras use plain string keys, so the receiving activity has to read
                    // exactly "SENTENCE" and "MEAN".
                    putExtra("SENTENCE", content)
                    putExtra("MEAN", mean)
                }
                startActivity(intent)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_sentence, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so a
        // recreated view does not receive each result twice.
        viewModel.mExamples.observe(viewLifecycleOwner, Observer<List<Example>> { result ->
            if (!result.isNullOrEmpty()) {
                // For example, a first result of 3 items builds the adapter, and a next result of
                // 5 replaces its items and redraws every row.
                if (adapter == null) {
                    // The furigana and hienThiHanViet settings are read only here, so a change to
                    // them reaches the list only after the view is recreated.
                    adapter = ExampleAdapter(
                        result,
                        preferencesHelper.hienThiHanViet,
                        preferencesHelper.isShowFurigana,
                        speakTextCallback,
                        itemExampleClick,
                        true
                    )
                    recyclerView!!.adapter = adapter
                } else {
                    adapter!!.items = result
                    adapter!!.notifyDataSetChanged()
                }
                if (hintTv!!.visibility != View.GONE) {
                    hintTv!!.visibility = View.GONE
                }
                if (recyclerView!!.visibility != View.VISIBLE) recyclerView!!.visibility = View.VISIBLE
            } else {
                if (hintTv.visibility != View.VISIBLE) {
                    hintTv.visibility = View.VISIBLE
                }
                if (hintTv.gravity != Gravity.CENTER) hintTv.gravity = Gravity.CENTER
                if (recyclerView.visibility != View.GONE) recyclerView.visibility = View.GONE
                hintTv.text =
                    getString(R.string.not_result_for_, getString(R.string.suggestion_search_sentence))
            }
            // This runs for empty and non-empty results alike, so every emission is tracked.
            trackScreen("Sentence Search", "SentenceFragment")
        })
    }

    override fun onDestroyView() {
        // Detaching unregisters the adapter and quits its thread; the next view builds a new one.
        recyclerView?.adapter = null
        // Clearing this sends the first result of the next view down the branch that builds a new
        // adapter.
        adapter = null
        super.onDestroyView()
    }
}
