/*
 * Shows a bottom sheet for handwritten input and turns each drawing into a list of candidate
 * words. The canvas view hands its strokes to onSearchResult, which runs
 * GetWordByPathHelper.getData on an IO thread and shows the returned strings in the RecyclerView
 * on the main thread. Tapping a candidate passes it to the event callback and resets both the
 * canvas and the list. The search button sends the first candidate, or an empty string, and then
 * closes the sheet. Without a listener from setEventListener, backspace, search and candidate taps
 * do nothing.
 */
package com.privivik.japanese.fragment.search

import android.app.Dialog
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
import com.privivik.japanese.listener.HandWriteCVCallback
import com.privivik.japanese.listener.HandWriteEventCallback
import com.privivik.japanese.listener.StringCallback
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.search.GetWordByPathHelper
import com.privivik.japanese.view.handwrite.HandWriteCanvasView
import com.privivik.japanese.view.handwrite.Ink
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class HandwrittenBSDF : BottomSheetDialogFragment(), HandWriteCVCallback,
    View.OnClickListener {

    /**
     * Null until setEventListener is called, so each use is guarded.
     */
    private var eventCallback: HandWriteEventCallback? = null
    /**
     * Created only when the first result list arrives, so clear, search and the error path must
     * handle null.
     */
    private var adapter: WordPaintSuggestAdapter? = null
    /**
     * Both views are looked up in onViewCreated, and the !! uses below assume that has already
     * run.
     */
    internal var recyclerView: RecyclerView? = null
    internal var handWriteCanvasView: HandWriteCanvasView? = null



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_handwritten_bs_df, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only registers a one-shot layout listener, so sizing happens after the views below are
        // bound.
        initUi(view)
        recyclerView = view.findViewById(R.id.words_rv)
        handWriteCanvasView = view.findViewById(R.id.canvas_view)
        view.findViewById<View>(R.id.button_clear_dialog).setOnClickListener(this)
        view.findViewById<View>(R.id.button_undo_dialog).setOnClickListener(this)
        view.findViewById<View>(R.id.button_search_dialog).setOnClickListener(this)
        view.findViewById<View>(R.id.button_backspace_dialog).setOnClickListener(this)
        view.findViewById<View>(R.id.button_keyboard_dialog).setOnClickListener(this)
        // Stops the list from passing its scrolls as nested scrolls to the enclosing bottom sheet
        // behavior.
        recyclerView!!.isNestedScrollingEnabled = false
        // Registers this fragment as the canvas callback, which is how strokes reach
        // onSearchResult.
        handWriteCanvasView!!.setWriteCVCallback(this)
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Every back key event is consumed by returning true, so the default cancel path never
        // runs for it; other keys return false and keep their default handling.
        dialog.setOnKeyListener { _, _, keyEvent ->
            if (keyEvent.keyCode == KeyEvent.KEYCODE_BACK) {
                if (!isDetached)
                    dialog.dismiss()
                true
            } else false
        }
        return dialog
    }

    private fun initUi(view: View) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val d = dialog
                // The dialog may be null, and the Material sheet container may be missing; both
                // cases fall to the non-cancelable branch below.
                val bottomSheet = d?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                val sizeDialog: Int
                // Sheet height as a share of the screen height, chosen in the settings
                when (PreferencesHelper(requireContext()).handwriteSize) {
                    // With a 1920 px display height, setting 0 gives 640, 1 gives 960, 2 gives
                    // 1280, and any other value uses the full 1920.
                    0 -> sizeDialog = Resources.getSystem().displayMetrics.heightPixels / 3
                    1 -> sizeDialog = Resources.getSystem().displayMetrics.heightPixels / 2
                    2 -> sizeDialog = Resources.getSystem().displayMetrics.heightPixels * 2 / 3
                    else -> sizeDialog = Resources.getSystem().displayMetrics.heightPixels
                }
                // The fragment's root view gets the chosen height, and the code creates layout
                // params if it has none yet.
                if (view.layoutParams != null) {
                    view.layoutParams.height = sizeDialog
                    view.requestLayout()
                } else {
                    view.layoutParams =
                        ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sizeDialog)
                    view.requestLayout()
                }
                if (bottomSheet != null) {
                    // The sheet opens fully expanded, with a peek height equal to its size, and
                    // cannot be swiped away.
                    val behavior = BottomSheetBehavior.from(bottomSheet)
                    if (behavior.state != BottomSheetBehavior.STATE_EXPANDED) {
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                    behavior.peekHeight = sizeDialog
                    behavior.isHideable = false
                } else {
                    isCancelable = false
                }
                // Removing the listener keeps sizing to the first layout pass; otherwise each
                // requestLayout above would run it again.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.button_backspace_dialog -> eventCallback?.onBackspace()
            R.id.button_clear_dialog -> {
                // Clearing also empties the suggestion list so stale candidates don't outlive the
                // drawing.
                handWriteCanvasView!!.clearCanvas()
                if (adapter != null)
                    adapter!!.setNewData(ArrayList())
            }
            R.id.button_undo_dialog -> handWriteCanvasView!!.undo()
            R.id.button_keyboard_dialog -> {
                eventCallback?.onShowKeyboard()
                dismiss()
            }
            R.id.button_search_dialog ->
                if (eventCallback != null) {
                    // If the adapter is missing or getItem returns null, an empty string is
                    // searched.
                    val item = adapter?.getItem(0)
                    if (item != null)
                        eventCallback!!.onSearch(item)
                    else eventCallback!!.onSearch("")
                    dismiss()
                }
            else -> {
            }
        }
    }

    /**
     * Passed to the adapter as its click handler.
     */
    private val itemSuggestClick = object : StringCallback {
        override fun execute(str: String) {
            if (eventCallback != null) {
                eventCallback!!.onSelectWord(str)
                handWriteCanvasView?.clearCanvas()
                if (adapter != null)
                    adapter!!.setNewData(ArrayList())

            }
        }

    }


    fun setEventListener(eventCallback: HandWriteEventCallback) {
        this.eventCallback = eventCallback
    }

    override fun onSearchResult(width: Int, height: Int, inks: List<Ink>) {
        // clear(), unlike dispose(), keeps the container usable; it cancels the previous request
        // so only the latest drawing's result reaches the list.
        if (compositeDisposable == null)
            compositeDisposable = CompositeDisposable()
        else
            compositeDisposable!!.clear()
        compositeDisposable!!.add(
            GetWordByPathHelper.getData(width, height, inks)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<List<String>> {
                    // The first result creates and attaches the adapter; later results only
                    // replace its data.
                    if (adapter == null) {
                        adapter = WordPaintSuggestAdapter(it.toMutableList(), itemSuggestClick)
                        recyclerView!!.adapter = adapter
                    } else
                        adapter!!.setNewData(it.toMutableList())
                }, Consumer<Throwable> { t ->
                    t.printStackTrace()
                    // On failure the list is emptied rather than left showing an earlier drawing's
                    // candidates.
                    adapter?.setNewData(ArrayList())
                })
        )
    }


    private var compositeDisposable: CompositeDisposable? = null

    override fun onDestroy() {
        // Disposing stops a pending result from touching the views after the fragment is
        // destroyed.
        compositeDisposable?.dispose()
        super.onDestroy()
    }
}
