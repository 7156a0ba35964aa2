/*
 * Draws the front face of a flash card: the entry's word, a "position/total" counter, a speak
 * button and a remember toggle. It observes the shared entry list in FlashCardViewModel and
 * rebinds whenever the list changes. Toggling remember flips the value on the entry object from
 * the list, notifies the host through FlashCardCallback when available, and updates the icon.
 * Speak requests are passed to the view model. Without arguments the views are never bound and no
 * listeners are set.
 */
package com.privivik.japanese.fragment.flashcard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.privivik.japanese.R
import com.privivik.japanese.activity.flashcard.FlashCardViewModel
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.listener.FlashCardCallback
import com.privivik.japanese.model.Entry
import com.privivik.japanese.model.PRACTICE_TYPE
import com.privivik.japanese.utils.LanguageHelper

class FlashCardFrontFragment : BaseFragment(), View.OnClickListener {

    private var position: Int = 0
    /**
     * Multiplied by screen density for cameraDistance; with density 2 the distance becomes 34000,
     * keeping the 3D flip from looking stretched.
     */
    private val DISTANCE = 17000f
    private lateinit var textWord: TextView
    private lateinit var btnRemember: ImageButton
    private val viewModel: FlashCardViewModel by activityViewModels()
    private var entry: Entry? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_flash_card_front, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val scale = resources.displayMetrics.density
        view.cameraDistance = DISTANCE * scale
        // Returning here leaves textWord and btnRemember uninitialized and loadData uncalled.
        if (arguments == null) return
        position = arguments!!.getInt("POSITION")
        val numPage = arguments!!.getInt("NUM_PAGE")
        textWord = view.findViewById(R.id.text_word)
        val textPosition = view.findViewById<TextView>(R.id.text_position)
        // Position is zero-based; position 2 with numPage 10 shows "3/10".
        textPosition.text = "${position + 1}/$numPage"
        val btnSpeak = view.findViewById<ImageButton>(R.id.btn_speak)
        btnSpeak.setOnClickListener(this)
        btnRemember = view.findViewById(R.id.btn_remember)
        // In HISTORY practice the button stays in the layout but is hidden and gets no listener.
        if (viewModel.type == PRACTICE_TYPE.HISTORY) {
            btnRemember.visibility = View.INVISIBLE
        } else {
            btnRemember.setOnClickListener(this)
        }
        loadData()
    }

    private fun loadData() {
        // Bound to the view lifecycle so updates stop when the view is destroyed; a list shorter
        // than position + 1 leaves the previous binding untouched.
        viewModel.mEntries.observe(viewLifecycleOwner, { list ->
            if (position < list.size) {
                entry = list[position]
                textWord.text = entry?.word ?: ""
                // Only a value of 1 counts as remembered; any other value shows the study icon.
                val btnRes = if (entry?.remember == 1) R.drawable.ic_finished
                else R.drawable.ic_bekyou
                btnRemember.setImageResource(btnRes)
            }
        })
    }

    override fun onClick(v: View?) {
        // Clicks before the first list update are ignored because entry is still null.
        if (v == null || entry == null) return
        when (v.id) {
            R.id.btn_remember -> {
                entry?.apply {
                    // Toggle: 1 becomes 0, and any other value becomes 1.
                    val nRemember = if (remember == 1) 0 else 1
                    remember = nRemember
                    // The host receives the entry id and new value; without a callback only the
                    // local entry and icon change.
                    if (context is FlashCardCallback) {
                        (context as FlashCardCallback).onRemember(id, nRemember)
                    }
                    btnRemember.setImageResource(
                        if (nRemember == 1) R.drawable.ic_finished
                        else R.drawable.ic_bekyou
                    )
                }
            }
            R.id.btn_speak -> {
                val word = entry?.word ?: ""
                // The spoken text falls back to "", while isJapanese receives the raw, possibly
                // null word.
                viewModel.onSpeak(word, LanguageHelper.isJapanese(entry?.word), null)
            }
        }
    }

    companion object {

        fun newInstance(position: Int, numPage: Int): FlashCardFrontFragment {
            val fragment = FlashCardFrontFragment()
            val args = Bundle()
            args.putInt("POSITION", position)
            args.putInt("NUM_PAGE", numPage)
            fragment.arguments = args
            return fragment
        }
    }
}
