/*
 * Shows one JLPT list (words, kanji or grammar), chosen by the integer "POSITION" argument, by
 * observing the matching LiveData on an activity-scoped JLPTViewModel and filling a RecyclerView
 * plus a row of practice modes. Position 1 shows a four-column kanji grid, 2 a linear grammar
 * list, and any other value a linear word list. The play button starts reading aloud: setPlay
 * registers the fragment as the view model's speak listener, and speakNext speaks the item at
 * currentPosition, scrolls to it and advances the index. execute(), the VoidCallback handed to the
 * view model, speaks the next item while isPlay stays true. Tapping an item opens a detail
 * activity that receives the whole list as extras.
 */
package com.privivik.japanese.fragment.jlpt

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.activity.search.DetailGrammarActivity
import com.privivik.japanese.activity.search.SearchWordActivity
import com.privivik.japanese.adapter.GrammarJLPTAdapter
import com.privivik.japanese.adapter.JLPTWordAdapter
import com.privivik.japanese.adapter.KanjiJLPTAdapter
import com.privivik.japanese.adapter.PickWordAdapter
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.listener.BooleanCallback
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.listener.PickWordCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.PracticeItem
import kotlinx.android.synthetic.main.fragment_item_jlpt.*

class ItemJLPTFragment : BaseFragment(), VoidCallback {
    // Scoped to the host activity, so every fragment in that activity shares one JLPTViewModel and
    // its lists and speech.
    private val viewModel: JLPTViewModel by activityViewModels()
    // Stays null unless the parent fragment implements PickWordCallback; PickWordAdapter then
    // receives null.
    private var pickWordCallback: PickWordCallback? = null
    // Set only when the parent fragment implements BooleanCallback; the scroll listener calls it
    // with true to show the floating button and false to hide it.
    private var showHideFabCallback: BooleanCallback? = null
    // Selects the list type: 1 is kanji, 2 is grammar, anything else is words. It is read from
    // arguments in onViewCreated, and it keeps its default of 0 when no arguments are set.
    internal var position = 0
    // Epoch milliseconds of the last request onSpeak passed to the view model, or of the moment a
    // postponed one is scheduled to run.
    internal var lastSpeak: Long = 0
    // Index of the next item speakNext reads. It is reset to 0 whenever a new non-empty list
    // arrives, and it wraps back to 0 past the end.
    private var currentPosition = 0
    private var isPlay: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (parentFragment is PickWordCallback) {
            pickWordCallback = parentFragment as PickWordCallback
        }
        if (parentFragment is BooleanCallback) {
            showHideFabCallback = parentFragment as BooleanCallback
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_item_jlpt, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read before initView, because initView picks the layout manager and the list to observe
        // from position.
        arguments?.let {
            position = it.getInt("POSITION")
        }
        initView()
    }

    override fun onPause() {
        super.onPause()
        // Stopping here clears the view model's speak listener, so a paused fragment is not asked
        // to speak the next item.
        if (isPlay) {
            setPlay(false)
        }
    }

    private fun setPlay(value: Boolean) {
        if (value) {
            viewModel.setSpeakListener(this)
            btnPlay.setImageResource(R.drawable.ic_pause)
            speakNext()
        } else {
            // Clearing the listener ends the chain of execute calls, and execute also checks
            // isPlay before speaking.
            viewModel.setSpeakListener(null)
            btnPlay.setImageResource(R.drawable.btn_play)
        }
        isPlay = value
    }

    private fun initView() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Only an idle list shows the button. While the user scrolls, the button is hidden
                // unless playback is running, so the button stays reachable to stop playback.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    showHideFabCallback?.execute(true)
                } else if (!isPlay) showHideFabCallback?.execute(false)
            }
        })
        btnPlay.setOnClickListener {
            setPlay(!isPlay)
        }
        // The layout manager must match the list type, because speakNext checks for
        // LinearLayoutManager or GridLayoutManager before scrolling.
        if (position != 1) {
            recyclerView.layoutManager = LinearLayoutManager(context)
            if (position == 2) {
                getGrammars()
            } else {
                getWords()
            }
        } else {
            recyclerView.layoutManager = GridLayoutManager(context, 4)
            getKanjis()
        }
    }

    // Speaks the next item only while playback is on, so a callback that arrives after
    // setPlay(false) does nothing.
    override fun execute() {
        if (isPlay) {
            speakNext()
        }
    }

    // Spaces requests at least 3000 ms apart, measured from lastSpeak.
    fun onSpeak(text: String, isJapanese: Boolean, languageCode: String?) {
        val currentTime = System.currentTimeMillis()
        val delta = currentTime - lastSpeak
        // Requests within three seconds of the last one are postponed
        if (delta >= 3000) {
            viewModel.onSpeak(text, isJapanese, languageCode)
            lastSpeak = currentTime
        } else {
            val delay = 3000 - delta
            // Posting through runOnUiThread makes the no-argument Handler bind to the main looper.
            // If the fragment has no activity, the postponed request is dropped.
            activity?.runOnUiThread {
                // The postponed call waits out the rest of the three seconds; for example, a
                // request 1200 ms after the last one is spoken 1800 ms later.
                Handler().postDelayed({
                    viewModel.onSpeak(text, isJapanese, languageCode)
                    // currentTime + delay equals the old lastSpeak + 3000; for example, lastSpeak
                    // 10000 and a request at 11200 give a delay of 1800 and a new lastSpeak of
                    // 13000. Until this runs, lastSpeak keeps its old value, so another request in
                    // that window is measured from the same earlier time.
                    lastSpeak = currentTime + delay
                }, delay)
            }
        }
    }

    private fun getKanjis() {
        // Bound to viewLifecycleOwner, so the observer is removed with the view. The progress bar
        // is hidden on the first emission even when the list is null or empty.
        viewModel.mKanjis.observe(viewLifecycleOwner, Observer {
            if (pb.visibility == View.VISIBLE) {
                pb.visibility = View.GONE
            }
            it?.let { it1 ->
                if (it1.isNotEmpty()) {
                    // Playback stops because currentPosition indexes the old list and is reset to
                    // 0 just below.
                    if (isPlay) setPlay(false)
                    currentPosition = 0
                    // The first non-empty emission creates the adapter and the practice row. Later
                    // emissions refill the same adapter in place.
                    if (recyclerView.adapter == null) {
                        initRecyclerViewPickWord()
                        recyclerView.adapter = KanjiJLPTAdapter(
                            requireContext(),
                            it1.toMutableList(),
                            itemClick
                        )
                    } else if (recyclerView.adapter is KanjiJLPTAdapter) {
                        (recyclerView.adapter as KanjiJLPTAdapter).apply {
                            items.clear()
                            items.addAll(it1)
                            notifyDataSetChanged()
                        }
                    }
                    text_title.text = getString(R.string.list_kanjis, it1.size)
                    recyclerView.scrollToPosition(0)
                    layoutTitle.visibility = View.VISIBLE
                }
            }
        })
    }

    private fun getWords() {
        viewModel.mWords.observe(viewLifecycleOwner, Observer {
            if (pb.visibility == View.VISIBLE) {
                pb.visibility = View.GONE
            }
            it?.let { it1 ->
                if (it1.isNotEmpty()) {
                    if (isPlay) setPlay(false)
                    currentPosition = 0
                    if (recyclerView.adapter == null) {
                        initRecyclerViewPickWord()
                        recyclerView.adapter = JLPTWordAdapter(
                            requireContext(),
                            preferencesHelper,
                            it1,
                            itemClick
                        )
                    } else if (recyclerView.adapter is JLPTWordAdapter) {
                        (recyclerView.adapter as JLPTWordAdapter).apply {
                            // Unlike the kanji adapter, the word adapter gets the new list
                            // reference instead of a copy.
                            items = it1
                            notifyDataSetChanged()
                        }
                    }
                    text_title.text = getString(R.string.list_words, it1.size)
                    recyclerView.scrollToPosition(0)
                    layoutTitle.visibility = View.VISIBLE
                }
            }
        })
    }

    private fun getGrammars() {
        viewModel.mGrammars.observe(viewLifecycleOwner, Observer {
            if (pb.visibility == View.VISIBLE) {
                pb.visibility = View.GONE
            }
            it?.let { it1 ->
                if (it1.isNotEmpty()) {
                    if (isPlay) setPlay(false)
                    currentPosition = 0
                    if (recyclerView.adapter == null) {
                        initRecyclerViewPickWord()
                        recyclerView.adapter = GrammarJLPTAdapter(
                            it1,
                            itemClick
                        )
                    } else if (recyclerView.adapter is GrammarJLPTAdapter) {
                        (recyclerView.adapter as GrammarJLPTAdapter).apply {
                            // The grammar adapter's list is likewise replaced by reference, then
                            // redrawn in full.
                            items = it1
                            notifyDataSetChanged()
                        }
                    }
                    recyclerView.scrollToPosition(0)
                    text_title.text = getString(R.string.list_structures, it1.size)
                    layoutTitle.visibility = View.VISIBLE
                }
            }
        })
    }

    private fun initRecyclerViewPickWord() {
        // The practice row is built once per view, even though the list observers can call this
        // many times.
        if (recyclerViewPW.adapter != null) return
        recyclerViewPW.setHasFixedSize(true)
        recyclerViewPW.isNestedScrollingEnabled = false
        val listPracticeItems = ArrayList<PracticeItem>()
        // Each entry carries a label, two key strings and an icon, and PickWordAdapter receives
        // them together with pickWordCallback. A position outside 0–2 gets an empty practice row
        // while still showing the word list.
        when (position) {
            0 -> {
                listPracticeItems.add(PracticeItem(
                    "Flash card",
                    "flashcard",
                    "flashcard",
                    R.drawable.ic_flash_card
                ))
                listPracticeItems.add(PracticeItem(
                    getString(R.string.nghe),
                    "vocabulary",
                    "listen",
                    R.drawable.ic_headphones
                ))
                listPracticeItems.add(PracticeItem(
                    getString(R.string.chon_),
                    "vocabulary",
                    "select",
                    R.drawable.ic_choose
                ))
                listPracticeItems.add(PracticeItem(
                    getString(R.string.viet),
                    "vocabulary",
                    "write",
                    R.drawable.ic_write
                ))
            }
            1 -> {
                listPracticeItems.add(PracticeItem(
                    "Flash card",
                    "flashcard",
                    "flashcard",
                    R.drawable.ic_flash_card
                ))
                listPracticeItems.add(PracticeItem(
                    getString(R.string.choose_kanji_nghia),
                    "kanji",
                    "mean",
                    R.drawable.ic_choose
                ))
                listPracticeItems.add(PracticeItem(
                    getString(R.string.choose_kanji_kun),
                    "kanji",
                    "kun",
                    R.drawable.ic_choose
                ))
                listPracticeItems.add(PracticeItem(
                    getString(R.string.choose_kanji_on),
                    "kanji",
                    "on",
                    R.drawable.ic_choose
                ))
            }
            2 -> {
                listPracticeItems.add(PracticeItem(
                    "Flash card",
                    "flashcard",
                    "flashcard",
                    R.drawable.ic_flash_card
                ))
                listPracticeItems.add(PracticeItem(
                    getString(R.string.chon_),
                    "grammar",
                    "select",
                    R.drawable.ic_choose
                ))
            }
        }
        recyclerViewPW.adapter = PickWordAdapter(
            requireContext(),
            listPracticeItems,
            pickWordCallback
        )
    }

    // Built lazily on the first tap, after position has been read. The tapped index arrives as
    // parameter and is forwarded as the "POSITION" extra.
    private val itemClick by lazy {
        object : IntegerCallback {
            override fun execute(parameter: Int) {
                val intent = Intent(
                    context,
                    if (position == 2) DetailGrammarActivity::class.java
                    else SearchWordActivity::class.java
                )
                intent.putExtra("POSITION", parameter)
                // For a position other than 0, 1 or 2, the intent is built but never started.
                when {
                    position == 0 -> {
                        (recyclerView.adapter as? JLPTWordAdapter)?.let {
                            val listWord = it.listStringWord
                            // An empty word list opens nothing. The intent carries every word, so
                            // the detail screen can move through the whole list from the tapped
                            // index.
                            if (listWord.isNotEmpty()) {
                                intent.putExtra("TYPE_WORD", "javi")
                                intent.putExtra("Type", "LIST")
                                intent.putStringArrayListExtra("WORDS", listWord)
                                startActivity(intent)
                            }
                        }
                    }
                    position == 1 -> {
                        (recyclerView.adapter as? KanjiJLPTAdapter)?.let {
                            val listKanji = it.listStringWord
                            if (listKanji.isNotEmpty()) {
                                intent.putExtra("TYPE_WORD", "kanji")
                                intent.putExtra("Type", "LIST")
                                intent.putStringArrayListExtra("WORDS", listKanji)
                                startActivity(intent)
                            }
                        }
                    }
                    position == 2 -> {
                        (recyclerView.adapter as? GrammarJLPTAdapter)?.let {
                            // The grammar screen receives ids instead of text, which the "IS_ID"
                            // flag marks.
                            val listId = it.listId
                            if (listId.isNotEmpty()) {
                                intent.putExtra("Type", "LIST")
                                intent.putExtra("IS_ID", true)
                                intent.putStringArrayListExtra("GRAMMARS", listId)
                                startActivity(intent)
                            }
                        }
                    }
                }
            }
        }
    }

    // Each branch speaks through the adapter that matches position. If the adapter has not been
    // attached yet, nothing is spoken and currentPosition does not move.
    private fun speakNext() {
        if (position == 0) {
            val adapter = (recyclerView.adapter as? JLPTWordAdapter)
            adapter?.let {
                // Wrapping makes playback loop: with 5 items, index 4 is spoken, currentPosition
                // becomes 5, and the next call resets it to 0.
                if (currentPosition >= adapter.itemCount) {
                    currentPosition = 0
                }
                val layoutManager = recyclerView.layoutManager
                if (layoutManager is LinearLayoutManager) {
                    // An offset of 0 puts the spoken item at the top of the list rather than just
                    // bringing it into view.
                    layoutManager.scrollToPositionWithOffset(currentPosition, 0)
                } else {
                    recyclerView.scrollToPosition(currentPosition)
                }
                viewModel.onSpeak(
                    adapter.getWord(currentPosition),
                    true,
                    null
                )
                currentPosition++
            }
        } else if (position == 1) {
            val adapter = (recyclerView.adapter as? KanjiJLPTAdapter)
            adapter?.let {
                if (currentPosition >= adapter.itemCount) {
                    currentPosition = 0
                }
                // The grid scrolls only on indices divisible by 3 (0, 3, 6 …), so indices 1, 2, 4
                // and 5 are spoken without moving the list.
                if (currentPosition == 0 || currentPosition % 3 == 0) {
                    val layoutManager = recyclerView.layoutManager
                    if (layoutManager is GridLayoutManager) {
                        // GridLayoutManager extends LinearLayoutManager, so it also offers
                        // scrollToPositionWithOffset.
                        layoutManager.scrollToPositionWithOffset(currentPosition, 0)
                    } else {
                        recyclerView.scrollToPosition(currentPosition)
                    }
                }
                viewModel.onSpeak(
                    adapter.getKanji(currentPosition),
                    true,
                    null
                )
                currentPosition++
            }
        } else if (position == 2) {
            val adapter = (recyclerView.adapter as? GrammarJLPTAdapter)
            adapter?.let {
                if (currentPosition >= adapter.itemCount) {
                    currentPosition = 0
                }
                val layoutManager = recyclerView.layoutManager
                if (layoutManager is LinearLayoutManager) {
                    layoutManager.scrollToPositionWithOffset(currentPosition, 0)
                } else {
                    recyclerView.scrollToPosition(currentPosition)
                }
                viewModel.onSpeak(
                    adapter.getStruct(currentPosition),
                    true,
                    null
                )
                currentPosition++
            }
        }
    }

    companion object {
        /**
         * Stores position in the arguments under "POSITION", the key onViewCreated reads, so the
         * value survives the fragment being recreated.
         */
        fun newInstance(position: Int): ItemJLPTFragment {
            val bundle = Bundle().apply {
                putInt("POSITION", position)
            }
            return ItemJLPTFragment().apply {
                arguments = bundle
            }
        }
    }
}
