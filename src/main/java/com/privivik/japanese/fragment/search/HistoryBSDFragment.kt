/*
 * Shows the user's saved search history in a bottom sheet, loading it from MyWordDatabase one page
 * at a time. When the view is created, the sheet is sized to 80% of the screen height and forced
 * open. loadHistory then fetches the current page off the main thread. The first non-empty page
 * builds the HistoryAdapter, and later pages are appended as the list scrolls near its end, with
 * the loading flag preventing overlapping fetches. The two buttons switch between a normal mode
 * (Edit / Close) and an edit mode (Done / Delete all). Tapping an entry passes it to
 * historyCallback and closes the sheet.
 */
package com.privivik.japanese.fragment.search

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.privivik.japanese.R
import com.privivik.japanese.adapter.HistoryAdapter
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.listener.HistoryCallback
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.data.History
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class HistoryBSDFragment : BottomSheetDialogFragment(), View.OnClickListener {

    /**
     * The page number passed to getHistory. It starts at 1 and is incremented after each non-null
     * result, so the next load asks for the following page.
     */
    private var page: Int = 1
    /**
     * Holds every loadHistory subscription so that onDestroy can drop any pending result before it
     * touches the views.
     */
    private val disposable = CompositeDisposable()
    var historyCallback: HistoryCallback? = null
    /**
     * The separate JVM name keeps this method from clashing with the setHistoryCallback accessor
     * that Kotlin generates for the property above.
     */
    @JvmName("callSetHistoryCallback") fun setHistoryCallback(historyCallback: HistoryCallback?) { this.historyCallback = historyCallback }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_history_bsd, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /* SET HEIGHT FOR BOTTOM SHEET */
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // This uses the whole display's metrics, not the window's. For example, 2000 px
                // becomes 1600 px.
                val height = Resources.getSystem().displayMetrics.heightPixels * 8 / 10
                if (view.layoutParams != null) {
                    view.layoutParams.height = height
                    view.requestLayout()
                } else {
                    view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                    view.requestLayout()
                }
                // design_bottom_sheet is the Material container that carries the
                // BottomSheetBehavior, so the behavior can only be reached through the dialog.
                val bottomSheetBehaviorFrameLayout = dialog?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                if (bottomSheetBehaviorFrameLayout != null) {
                    val bottomSheetBehavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheetBehaviorFrameLayout)
                    if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED)
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                    // With a peek height of zero, the collapsed state is fully hidden, and
                    // mBottomSheetBehaviorCallback dismisses the dialog when that state is
                    // reached. Dragging the sheet down therefore closes it.
                    bottomSheetBehavior.peekHeight = 0
                    bottomSheetBehavior.addBottomSheetCallback(mBottomSheetBehaviorCallback)
                }
                // The listener removes itself so that the sizing and callback registration run
                // once; otherwise each layout pass would add another bottom-sheet callback.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        /* INITIALISE */
        leftBtn = view.findViewById(R.id.left_btn)
        rightBtn = view.findViewById(R.id.right_btn)
        titleTv = view.findViewById(R.id.question)
        messTv = view.findViewById(R.id.mess_history)
        // These views must be bound before the load result arrives, because the subscriber
        // dereferences them with !!.
        recyclerView = view.findViewById(R.id.recycler_history)

        /* LOAD HISTORY SEARCH FROM DATABASE */
        loadHistory()

        titleTv!!.text = getString(R.string.search_history)

        leftBtn!!.setOnClickListener(this)
        rightBtn!!.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when(v.id) {
            // This toggles edit mode and relabels both buttons. It does nothing while no adapter
            // exists, which is the case when the history was empty.
            R.id.left_btn -> {
                adapter?.let {
                    it.toggleStateDelete()
                    if (it.isShowButtonDelete()) {
                        leftBtn!!.text = getString(R.string.done)
                        rightBtn!!.text = getString(R.string.delete_all)
                    }else{
                        leftBtn!!.text = getString(R.string.action_edit)
                        rightBtn!!.text = getString(R.string.close)
                    }
                }

            }
            // In edit mode this asks for confirmation before deleting everything. In every other
            // case, including when there is no adapter, it closes the sheet.
            R.id.right_btn -> {
                adapter?.let {
                    if (it.isShowButtonDelete()){
                        showDialogDeleteAll()
                        return
                    }
                }
                dismiss()
            }
        }
    }

    /**
     * The negative button carries the destructive Delete action and the positive one cancels.
     * After deletion the UI switches to the empty-message state, matching what loadHistory shows
     * for an empty first page.
     */
    private fun showDialogDeleteAll(){
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.title_delete_all_history))
                .setMessage(getString(R.string.message_delete_all_history))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.action_delete)) { di, i ->
                    MyWordDatabase.getInstance(requireContext()).removeAllHistory()
                    leftBtn!!.visibility = View.INVISIBLE
                    recyclerView!!.visibility = View.GONE
                    messTv!!.visibility = View.VISIBLE
                    rightBtn!!.text = getString(R.string.close)
                    adapter?.clearData()
                    Toast.makeText(context, getString(R.string.message_history_deleted), Toast.LENGTH_SHORT).show()
                }
                .setPositiveButton(getString(R.string.cancel)) { di, i -> di.dismiss() }
        builder.create().show()
    }

    /**
     * Dismisses the dialog once the sheet collapses; see the zero peek height set above.
     */
    private val mBottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                dismiss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {

        }
    }

    /**
     * This starts as true so onScroll cannot start a second load before the first page arrives. It
     * is reset to false on success, on a null list and on error.
     */
    private var loading: Boolean = true
    private var recyclerView: RecyclerView? = null
    private var messTv: TextView? = null
    private var titleTv: TextView? = null
    internal var leftBtn: AppCompatButton? = null
    internal var rightBtn: AppCompatButton? = null
    /**
     * This asks for the next page once the last visible row is within 3 of the end. For example,
     * with 20 rows and the last visible position at 17, 17 + 3 = 20 and 20 <= 20, so it loads.
     */
    private val onScroll = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val totalItemCount = layoutManager.getItemCount()
            val lastVisibleItem = layoutManager.findLastVisibleItemPosition() + 3
            if (!loading && totalItemCount <= lastVisibleItem ) {
                loadHistory()
                // The flag is set after the call, but the result is delivered later on the main
                // thread, so the flag is already set before any further scroll event can be
                // handled.
                loading = true
            }
        }
    }
    /**
     * Forwards the chosen query and type to the outside historyCallback, then closes the sheet.
     */
    private val itemClickListener: HistoryCallback by lazy {
        object : HistoryCallback {
            override fun onSearch(query: String, type: String) {
                historyCallback?.onSearch(query, type)
                this@HistoryBSDFragment.dismiss()
            }
        }
    }
    internal var adapter: HistoryAdapter? = null
    /**
     * Removes the row from the adapter, which returns the id of the removed entry, and deletes
     * that id from the database only while the fragment still has a context. When the last row
     * goes, the sheet leaves the edit controls: the right button reads Close and the Edit button
     * is hidden.
     */
    private val deleteClick: IntegerCallback by lazy {
        object : IntegerCallback {
            override fun execute(position: Int) {
                adapter?.let {
                    val idDelete = it.deleteHistory(position)
                    if (it.itemCount == 0) {
                        rightBtn!!.text = getString(R.string.close)
                        leftBtn!!.visibility = View.INVISIBLE
                    }
                    idDelete?.let {  id ->
                        context?.let {
                            MyWordDatabase.getInstance(requireContext().applicationContext).removeHistory(id)
                        }
                    }
                }
            }
        }
    }

    /**
     * The query runs on the io scheduler and the result is handled on the main thread.
     */
    fun loadHistory(){
        disposable.add(
                getHistoryObservable().subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ list ->
                            list?.let {
                                // The page number advances even for an empty list.
                                page++
                                adapter?.let {
                                    if (list.isNotEmpty()) {
                                        it.addData(list)
                                    }
                                } ?: kotlin.run {
                                    // This is the first load, so an empty list means there is no
                                    // history at all, and the message view is shown instead of the
                                    // list.
                                    if (list.isNotEmpty()) {
                                        leftBtn!!.visibility = View.VISIBLE
                                        recyclerView!!.visibility = View.VISIBLE
                                        adapter = HistoryAdapter(list.toMutableList(), false, itemClickListener, deleteClick)
                                        recyclerView!!.setHasFixedSize(true)
                                        recyclerView!!.adapter = adapter
                                        // A first page of 20 or more rows is treated as full, so
                                        // more may follow and scroll paging is enabled. A shorter
                                        // page means everything fitted.
                                        if (list.size >= 20) {
                                            recyclerView!!.addOnScrollListener(onScroll)
                                        }
                                    }else{
                                        recyclerView!!.visibility = View.GONE
                                        messTv!!.visibility = View.VISIBLE
                                    }
                                }
                                // Any page shorter than 20 rows ends paging by detaching the
                                // scroll listener, which is harmless if it was never added.
                                if (list.size < 20) {
                                    recyclerView!!.removeOnScrollListener(onScroll)
                                }
                            }
                            loading = false
                        }, { e ->
                            e.printStackTrace()
                            loading = false
                        })


        )
    }

    /**
     * fromCallable defers the query until subscription, so it runs on the io thread and reads page
     * at that moment.
     */
    private fun getHistoryObservable(): Observable<List<History>?> {
        return Observable.fromCallable {
            MyWordDatabase.getInstance(requireContext()).getHistory(page)
        }
    }

    override fun onDestroy() {
        // clear disposes the pending subscriptions but keeps the container usable.
        disposable.clear()
        super.onDestroy()
    }

}
