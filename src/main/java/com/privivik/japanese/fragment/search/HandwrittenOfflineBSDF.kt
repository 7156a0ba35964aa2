/*
 * A bottom sheet dialog for offline handwriting input turns strokes drawn on the canvas view into
 * a tappable list of suggested words. Each added stroke reaches onStrokeAddListener, which loads
 * the canvas's current recognition results into the list. Suggestion taps and the search, keyboard
 * and delete buttons go to the HandWriteEventCallback given through setEventListener. The view
 * fields are filled in onViewCreated and later read with !!, so no callback may run before that.
 */
package com.privivik.japanese.fragment.search

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Resources
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.privivik.japanese.R
import com.privivik.japanese.adapter.WordPaintSuggestAdapter
import com.privivik.japanese.listener.HandWriteEventCallback
import com.privivik.japanese.listener.StringCallback
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.view.handwrite.HandWriteOfflineCanvasView
import com.privivik.japanese.view.handwrite.kanjirecognize.AddingStrokeListener

class HandwrittenOfflineBSDF : BottomSheetDialogFragment(), AddingStrokeListener, View.OnClickListener {
    private var eventCallback: HandWriteEventCallback? = null
    private var writeCanvasView: HandWriteOfflineCanvasView? = null
    private var recyclerView: RecyclerView? = null

    /**
     * A tapped suggestion goes to the callback, then the canvas and list are cleared so the next
     * character starts fresh; with no callback set, the tap does nothing.
     */
    private val itemSuggestClick = object : StringCallback {
        override fun execute(str: String) {
            this@HandwrittenOfflineBSDF.eventCallback?.let { eventCallback ->
                eventCallback.onSelectWord(str)
                writeCanvasView!!.clearCanvas()
                adapter?.setNewData(ArrayList())
            }
        }

    }
    /**
     * Stays null until the first stroke builds it, which is why clear and search reach it through
     * ?.
     */
    private var adapter: WordPaintSuggestAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_handwritten_offline_bs_df, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only registers a layout listener; the sizing itself runs later, once the view is laid
        // out.
        initUi(view)
        recyclerView = view.findViewById(R.id.words_rv)
        writeCanvasView = view.findViewById(R.id.canvas_view)
        view.findViewById<View>(R.id.button_clear_dialog).setOnClickListener(this)
        view.findViewById<View>(R.id.button_undo_dialog).setOnClickListener(this)
        view.findViewById<View>(R.id.button_search_dialog).setOnClickListener(this)
        view.findViewById<View>(R.id.button_keyboard_dialog).setOnClickListener(this)
        view.findViewById<View>(R.id.delete_button).setOnClickListener(this)
        recyclerView!!.isNestedScrollingEnabled = false
        // Links the canvas to this fragment, so every finished stroke refreshes the suggestion
        // list.
        writeCanvasView!!.strokeAddListener = this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            super.onCreateDialog(savedInstanceState).apply {
                // The back key closes the sheet and is marked handled; every other key falls
                // through to the dialog's default handling.
                setOnKeyListener { _: DialogInterface?, keyCode: Int, _: KeyEvent? ->
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dismiss();
                        return@setOnKeyListener true
                    }
                    return@setOnKeyListener false
                }
            }

    private fun initUi(view: View) {
        val vto: ViewTreeObserver = view.viewTreeObserver
        // One-shot listener: it removes itself at the end of its first run.
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            @Suppress("DEPRECATION")
            override fun onGlobalLayout() {
                val bottomSheetDialog = dialog
                val bottomSheet = bottomSheetDialog?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                // Uses the whole screen's height, not the window's. With 1920 px, preference 1
                // gives 960 and preference 2 gives 1280; any value outside 0 to 2 uses all 1920.
                val dm = Resources.getSystem().displayMetrics
                val rawHeight = dm.heightPixels
                // Handwrite size preference: 0 = a third, 1 = half, 2 = two thirds of the screen height
                val step = when (PreferencesHelper(requireContext()).handwriteSize) {
                    0 -> {
                        rawHeight / 3
                    }
                    1 -> {
                        rawHeight / 2
                    }
                    2 -> {
                        rawHeight * 2 / 3
                    }
                    else -> {
                        rawHeight
                    }
                }

                // The root view takes the chosen height whether or not it already has layout
                // params.
                if (view.layoutParams != null) {
                    view.layoutParams.height = step
                    view.requestLayout()
                } else {
                    view.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, step
                    )
                    view.requestLayout()
                }

                // Expanding the sheet and setting its peek height to the same step makes it open
                // at the chosen size, and it cannot be swiped away. Without the sheet frame, the
                // dialog is made non-cancelable instead.
                if (bottomSheet != null) {
                    val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
                    if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                    bottomSheetBehavior.peekHeight = step
                    bottomSheetBehavior.isHideable = false
                } else {
                    isCancelable = false
                }
                // Without this removal, every later layout pass would run the sizing again and
                // force the sheet back to expanded.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    fun setEventListener(eventCallback: HandWriteEventCallback) {
        this.eventCallback = eventCallback
    }

    /**
     * The first stroke creates the adapter from the canvas's result list, and later strokes
     * replace its data.
     */
    override fun onStrokeAddListener() {
        if (adapter == null) {
            adapter = WordPaintSuggestAdapter(
                writeCanvasView!!.kanjiResultList,
                itemSuggestClick
            )
            recyclerView!!.adapter = adapter
        } else {
            adapter?.setNewData(writeCanvasView!!.kanjiResultList)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.button_clear_dialog -> {
                writeCanvasView!!.clearCanvas()
                adapter?.setNewData(ArrayList())
            }
            R.id.button_undo_dialog -> writeCanvasView!!.undoCanvas()
            R.id.button_search_dialog -> eventCallback?.let { eventCallback ->
                when {
                    // Searches with the top suggestion, or with an empty string when there is no
                    // adapter yet or its first item is null.
                    adapter?.getItem(0) == null -> eventCallback.onSearch("")
                    else -> eventCallback.onSearch(adapter!!.getItem(0)!!)
                }
                // Sits inside let, so the sheet closes only when a callback is set.
                dismiss()
            }
            // The sheet closes even when no callback is set.
            R.id.button_keyboard_dialog -> {
                eventCallback?.onShowKeyboard()
                dismiss()
            }
            // Backspace leaves the sheet open, so it can be pressed repeatedly.
            R.id.delete_button -> eventCallback?.onBackspace()
        }
    }
}
