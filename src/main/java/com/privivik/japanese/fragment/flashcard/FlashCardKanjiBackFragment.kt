/*
 * Renders the back face of a kanji flash card. It reads the card's position from its arguments,
 * observes the activity-scoped view model's entry list, and fills the kanji, readings, meaning and
 * a shuffled example list for the entry at that position. Examples come from the entry's JSON
 * field when present. Otherwise the view model is asked to search, and a self-removing observer
 * fills the list. For entry-type practice the kanji is also looked up in the database on an IO
 * thread and, if found, redrawn through the same rendering method.
 */
package com.privivik.japanese.fragment.flashcard

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.privivik.japanese.R
import com.privivik.japanese.activity.flashcard.FlashCardViewModel
import com.privivik.japanese.adapter.KanjiFlashCardAdapter
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.model.Entry
import com.privivik.japanese.model.PRACTICE_TYPE
import com.privivik.japanese.model.data.Kanji
import com.privivik.japanese.model.json.ExampleKanji
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Collections

class FlashCardKanjiBackFragment : BaseFragment() {
    private var position = 0
    /**
     * Scaled by screen density in onViewCreated so rotation perspective stays similar across
     * screens; at density 2.0 the camera distance becomes 34000.
     */
    private val DISTANCE = 17000f
    private lateinit var textKanji: TextView
    private lateinit var textKun: TextView
    private lateinit var textOn: TextView
    private lateinit var textMean: TextView
    private lateinit var rvExamples: RecyclerView
    private val mDisposable: CompositeDisposable = CompositeDisposable()

    val viewModel: FlashCardViewModel by activityViewModels()

    companion object {
        fun newInstance(position: Int): FlashCardKanjiBackFragment {
            val f = FlashCardKanjiBackFragment()
            val bundle = Bundle().apply {
                putInt("POSITION", position)
            }
            f.arguments = bundle
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_flash_card_back_kanji, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val scale = resources.displayMetrics.density
        view.cameraDistance = DISTANCE * scale
        // Without arguments the method returns before the lateinit views are bound, and loadData
        // is never called, so no observer touches them.
        arguments ?: return
        position = requireArguments().getInt("POSITION")
        textKanji = view.findViewById(R.id.text_kanji)
        textKun = view.findViewById(R.id.text_kun)
        textOn = view.findViewById(R.id.text_on)
        textMean = view.findViewById(R.id.text_mean)
        rvExamples = view.findViewById(R.id.rv_examples)
        loadData()
    }

    private fun loadData() {
        // Runs on every emission of the entry list; a position at or beyond the list size leaves
        // the views unchanged.
        viewModel.mEntries.observe(viewLifecycleOwner, Observer { words ->
            if (position < words.size) {
                val entry = words[position]
                entry.also { setViewKanji(it) }
                // In entry mode the entry's own fields are shown first and then overwritten once
                // the database kanji arrives in loadKanji.
                if (viewModel.type == PRACTICE_TYPE.ENTRY) {
                    entry.word?.let {
                        if (it.isNotBlank()) {
                            loadKanji(it)
                        }
                    }
                }
            }
        })
    }

    private fun setViewKanji(history: Entry) {
        // Null fields become empty strings so stale text from an earlier render is cleared.
        textKanji.text = "${history.word ?: ""}"
        textMean.text = "${history.mean ?: ""} "
        textKun.text = history.kun ?: ""
        textOn.text = history.on ?: ""
        val example = history.examples
        if (!example.isNullOrEmpty()) {
            try {
                val gson = Gson()
                // The examples field holds a JSON array; malformed JSON is caught below and the
                // list is hidden instead.
                val obs = gson.fromJson<List<ExampleKanji>>(
                    example,
                    object : TypeToken<List<ExampleKanji?>?>() {}.type
                )
                // Shuffles in place, so example order changes each time the card is rendered.
                Collections.shuffle(obs)
                rvExamples.adapter = KanjiFlashCardAdapter(obs)
                rvExamples.visibility = View.VISIBLE
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                rvExamples.visibility = View.GONE
            }
        } else {
            rvExamples.visibility = View.GONE
            history.word?.let {
                if (it.isNotBlank()) {
                    // The word is trimmed for the search, and the result arrives asynchronously
                    // through mExampleKanjis.
                    viewModel.searchExampleKanjis(it.trim())
                    viewModel.mExampleKanjis?.observe(viewLifecycleOwner, observeExampleKanjis)
                }
            }
        }
    }

    // Shows the searched examples once, then stops observing
    val observeExampleKanjis: Observer<List<ExampleKanji>> by lazy {
        Observer<List<ExampleKanji>> { data ->
            if (data.isNotEmpty()) {
                Collections.shuffle(data)
                rvExamples.adapter = KanjiFlashCardAdapter(data)
                rvExamples.visibility = View.VISIBLE
            }
            // Removes itself after the first delivery, even an empty one, so later searches do not
            // redraw this card.
            viewModel.mExampleKanjis?.removeObserver(observeExampleKanjis)
        }
    }

    private fun loadKanji(word: String) {
        mDisposable.add(getKanjiObservable(requireContext(), word)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ kanji ->
                if (kanji.mId >= 0) {
                    kanji.mKanji?.let {
                        if (it.isNotBlank()) {
                            Entry().also { e ->
                                e.word = kanji.mKanji
                                // Falls back to the detail text when the meaning is null or blank.
                                e.mean = if (kanji.mMean.isNullOrBlank()) {
                                    kanji.mDetail
                                } else {
                                    kanji.mMean
                                }
                                e.kun = kanji.mKun
                                e.on = kanji.mOn
                                // Passing examples on means setViewKanji either parses them or
                                // starts a search for this kanji.
                                e.examples = kanji.mExamples
                                setViewKanji(e)
                            }
                        }
                    }
                }
            }) { throwable -> throwable.printStackTrace() })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing cancels a database load still pending, so its callback cannot touch views
        // after destruction.
        mDisposable.dispose()
    }

    private fun getKanjiObservable(context: Context, kanji: String): Observable<Kanji> {
        // fromCallable defers the query until subscription, so it runs on the IO scheduler; if
        // getKanji returns null, RxJava 2 sends an error to the handler in loadKanji, which prints
        // it.
        return Observable.fromCallable { MyDatabase.getInstance(context).getKanji(kanji) }
    }
}
