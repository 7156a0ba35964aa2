/*
 * Shows a bottom sheet where the user picks a grammar level and a category as a filter, and
 * reports on dismiss whether the stored filter changed. onViewCreated gets the database and
 * preferences, initView wires the views, and setupAdapter fills the fixed level list at once while
 * categories load from the database on an io thread. Each pick is written to PreferencesHelper
 * immediately. The level and category fields keep the values read when the sheet opened, and
 * onDismiss compares them with the stored ones to decide whether to run changeCallback. Text typed
 * in the search field filters the category list, and pending loads are disposed in onDestroy.
 */
package com.privivik.japanese.fragment.search

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Resources
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.from
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.privivik.japanese.R
import com.privivik.japanese.adapter.FilterCategoryAdapter
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.listener.StringCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.utils.PreferencesHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.concurrent.Callable

class GrammarFilterBSDF : BottomSheetDialogFragment(), TextWatcher,
    OnEditorActionListener {
    private lateinit var myDatabase: MyDatabase
    private lateinit var preferencesHelper: PreferencesHelper
    private var searchEdt: AppCompatEditText? = null
    private var levelAdapter: FilterCategoryAdapter? = null
    private var categoryAdapter: FilterCategoryAdapter? = null
    private var categoryRv: RecyclerView? = null
    private var levelRv: RecyclerView? = null
    private var changeCallback: VoidCallback? = null
    private val mDisposable = CompositeDisposable()
    /**
     * Snapshot of the stored category when the sheet opened; the item listeners never update it,
     * so choosing another category and then the original one again gives no callback.
     */
    private var category = ""
    private var level = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.grammar_filter_bsdf, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        myDatabase = MyDatabase.getInstance(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())
        initView(view)
        setupAdapter()
    }

    fun setChangeCallback(
        changeCallback: VoidCallback
    ) {
        this.changeCallback = changeCallback
    }

    override fun onDismiss(dialog: DialogInterface) {
        try {
            // Example: the sheet opens with level "N3", and the user picks "N1"; the preference is
            // now "N1", which differs from "N3", so the callback runs. An IllegalStateException
            // from this check or from the callback is only logged, and super.onDismiss still runs.
            if (category != preferencesHelper.filterCategory || level != preferencesHelper.filterLevel) {
                changeCallback?.execute()
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        super.onDismiss(dialog)
    }

    private fun setupAdapter() {
        val levels = ArrayList<String>()
        // The localized "all" entry comes first, before the five fixed levels; the adapter
        // receives the current value so it can mark the matching entry.
        levels.add(getString(R.string.all))
        levels.add("N1")
        levels.add("N2")
        levels.add("N3")
        levels.add("N4")
        levels.add("N5")
        level = preferencesHelper.filterLevel
        levelAdapter = FilterCategoryAdapter(
            requireContext(), levels,
            itemLevelListener, level
        )
        levelRv!!.adapter = levelAdapter
        category = preferencesHelper.filterCategory
        // categoryAdapter stays null until this load delivers, so filtering in onTextChanged is
        // skipped until then. On error the stack trace is printed and the category list stays
        // without an adapter.
        mDisposable.add(
            getCategoriesObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer { list: MutableList<String> ->
                        list.add(0, getString(R.string.all))
                        categoryAdapter =
                            FilterCategoryAdapter(
                                requireContext(),
                                list,
                                itemCategoryListener,
                                category
                            )
                        categoryRv!!.adapter = categoryAdapter
                    },
                    Consumer { obj: Throwable -> obj.printStackTrace() })
        )
    }

    /**
     * Stores the pick at once, so it persists however the sheet is closed, then redraws the whole
     * list to move the highlight.
     */
    private val itemCategoryListener: StringCallback = object : StringCallback {
        override fun execute(param: String) {
            preferencesHelper.filterCategory = param
            categoryAdapter!!.currentValue = param
            categoryAdapter!!.notifyDataSetChanged()
        }
    }
    private val itemLevelListener: StringCallback = object : StringCallback {
        override fun execute(param: String) {
            preferencesHelper.filterLevel = param
            levelAdapter!!.currentValue = param
            levelAdapter!!.notifyDataSetChanged()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val mDialog = super.onCreateDialog(savedInstanceState)
        // Back presses are consumed, returning true for every back key event, and the dialog is
        // dismissed only while the fragment is not detached; other keys fall through with false.
        mDialog.setOnKeyListener { _: DialogInterface?, _: Int, event: KeyEvent ->
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                if (!isDetached) mDialog.dismiss()
                return@setOnKeyListener true
            }
            false
        }

        return mDialog
    }

    private fun initView(view: View) {
        levelRv = view.findViewById(R.id.level_rv)
        categoryRv = view.findViewById(R.id.category_rv)
        searchEdt = view.findViewById(R.id.search_edt)
        searchEdt!!.isSelected = false
        levelRv!!.setHasFixedSize(true)
        levelRv!!.isNestedScrollingEnabled = false
        categoryRv!!.isNestedScrollingEnabled = false
        // Runs on the first layout pass and then removes itself, so the sizing below is applied
        // only once.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val dialog= this@GrammarFilterBSDF.dialog
                val bottomSheet= dialog?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                // Uses the full display height from the system resources, not the height of this
                // window.
                val windowHeight = Resources.getSystem().displayMetrics.heightPixels

                // Stretch the content to the full screen height
                if (view.layoutParams != null) {
                    view.layoutParams.height =windowHeight
                    view.requestLayout()
                }

                // Keep the sheet expanded at full screen height
                if (bottomSheet != null) {
                    val behavior = from<View>(bottomSheet)
                    if (behavior.state != BottomSheetBehavior.STATE_EXPANDED) {
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                    behavior.peekHeight =
                         windowHeight
                    // Not hideable, so dragging the sheet down cannot hide it; peek height equal
                    // to the screen keeps it at full height.
                    behavior.isHideable = false
                } else {
                    // If the sheet frame cannot be found, the dialog is made non-cancelable
                    // instead.
                    isCancelable = false
                }
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        val closeBtn: AppCompatImageButton = view.findViewById(R.id.close_btn)
        closeBtn.setOnClickListener { dismiss() }
        searchEdt!!.setOnEditorActionListener(this)
        searchEdt!!.addTextChangedListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Clears focus on each resume so the search field does not hold focus when the sheet
        // returns.
        searchEdt!!.clearFocus()
    }

    override fun afterTextChanged(s: Editable?) {}
    /**
     * Done clears focus and returns false so default handling still runs; any other action is
     * consumed by returning true.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            searchEdt!!.clearFocus()
            false
        } else {
            true
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Null text is filtered as an empty string; the adapter's Filter applies the result to the
        // category list.
        categoryAdapter?.filter?.filter(s ?: "")
    }

    /**
     * fromCallable defers the database read until subscription, so it runs on the io scheduler set
     * in setupAdapter.
     */
    private fun getCategoriesObservable(): Observable<MutableList<String>> {
        return Observable.fromCallable(
            Callable { myDatabase.categoryGrammars }
        )
    }


    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes a load still in flight, so its consumer cannot touch the views or
        // adapters after destruction.
        mDisposable.clear()
    }


}
