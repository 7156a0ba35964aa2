/*
 * Shows one flash card page whose child container frame_flashcard holds either the front face or
 * one of two back faces, and swaps them with a flip animation each time the root view is tapped.
 * Position and page count come from the arguments bundle built by newInstance and are forwarded to
 * the child faces. The activity-scoped FlashCardViewModel supplies the practice type and entry
 * list that decide which back face is shown. A "see detail" link forwards the current entry's word
 * and type to the host when the context implements FlashCardCallback.
 */
package com.privivik.japanese.fragment.flashcard

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.privivik.japanese.R
import com.privivik.japanese.activity.flashcard.FlashCardViewModel
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.listener.FlashCardCallback
import com.privivik.japanese.model.PRACTICE_TYPE

class FlashCardFragment : BaseFragment() {

    /**
     * Index into viewModel.mEntries; numPage is only forwarded to the front face for its counter
     * label.
     */
    private var mPosition = 0
    private var numPage = -1
    /**
     * True while the child container holds anything other than the front face; flipCard reads it
     * to pick the direction and flips it.
     */
    private var mShowingBack = false

    private val viewModel: FlashCardViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_flash_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Expects the arguments set by newInstance; there is no fallback if they are absent.
        mPosition = arguments!!.getInt("POSITION")
        numPage = arguments!!.getInt("NUM_PAGE")
        // Only on first creation; after recreation the child fragment manager restores whichever
        // face was showing, and replacing it here would turn a flipped card back to its front.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.frame_flashcard, FlashCardFrontFragment.newInstance(mPosition, numPage))
                .commitNowAllowingStateLoss()
        }
        // Derived from the child that is actually present rather than from saved state, so a card
        // restored while showing its back gets true here.
        mShowingBack = childFragmentManager.findFragmentById(R.id.frame_flashcard) !is FlashCardFrontFragment
        setupDetailTv(view)
        // A tap anywhere on the page flips the card.
        view.setOnClickListener { flipCard() }
    }

    private fun setupDetailTv(view: View) {
        val tvDetail: TextView = view.findViewById(R.id.tv_detail)
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                // Nothing happens unless the context implements the callback, the entry list is
                // loaded and the entry at mPosition has a non-null word.
                if (context is FlashCardCallback) {
                    viewModel.mEntries.value?.let { list ->
                        if (list[mPosition].word != null) {
                            with(context as FlashCardCallback) {
                                showDetail(list[mPosition].word!!, list[mPosition].type)
                            }
                        }
                    }
                }
            }

            // super applies the link colour; the underline is turned off here and comes from the
            // separate UnderlineSpan added below.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        val ss = SpannableString(getString(R.string.see_detail))
        ss.setSpan(
            clickableSpan,
            0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ss.setSpan(UnderlineSpan(), 0, ss.length, 0)
        tvDetail.text = ss
        // Without LinkMovementMethod the TextView does not deliver touches to the ClickableSpan.
        tvDetail.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun flipCard() {
        val newFragment: BaseFragment
        if (mShowingBack) {
            mShowingBack = false
            newFragment = FlashCardFrontFragment.newInstance(mPosition, numPage)
        } else {
            // Back face choice: KANJI always uses the kanji back; ENTRY picks per entry, so an
            // entry whose type is "kanji" gets the kanji back and any other gets the plain back;
            // every other type uses the plain back.
            when (viewModel.type) {
                PRACTICE_TYPE.KANJI -> {
                    mShowingBack = true
                    newFragment = FlashCardKanjiBackFragment.newInstance(mPosition)
                }
                PRACTICE_TYPE.ENTRY -> {
                    mShowingBack = true
                    newFragment = viewModel.mEntries.value?.let {
                        if (it[mPosition].type == "kanji") {
                            FlashCardKanjiBackFragment.newInstance(mPosition)
                        } else FlashCardBackFragment.newInstance(mPosition)
                    } ?: FlashCardBackFragment.newInstance(mPosition)
                }
                else -> {
                    mShowingBack = true
                    newFragment = FlashCardBackFragment.newInstance(mPosition)
                }
            }
        }
        // Committed now so the swap finishes synchronously and the child matches mShowingBack
        // before the next tap.
        childFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.card_flip_left_in,
                R.anim.card_flip_left_out,
                R.anim.card_flip_right_in,
                R.anim.card_flip_right_out
            )
            .replace(R.id.frame_flashcard, newFragment)
            .commitNowAllowingStateLoss()
    }

    companion object {

        /**
         * Stores the keys that onViewCreated reads back.
         */
        fun newInstance(position: Int, numPage: Int): FlashCardFragment {
            val fragment = FlashCardFragment()
            val args = Bundle()
            args.putInt("POSITION", position)
            args.putInt("NUM_PAGE", numPage)
            fragment.arguments = args
            return fragment
        }
    }
}
