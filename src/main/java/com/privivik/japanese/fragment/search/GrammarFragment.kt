/*
 * Shows grammar search results from a view model shared with the host activity as a list that
 * loads more pages as the user scrolls. loadGrammars observes the result list and creates, extends
 * or replaces the adapter, or shows a no-result message. setupLoadMore's scroll listener and the
 * filter callback request further searches through the view model. The view model's
 * isLoadingGrammar and isLoadEndGrammar flags and this fragment's isLoadingMore flag gate those
 * requests, and the observer clears the loading flags once results arrive.
 */
package com.privivik.japanese.fragment.search

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.activity.search.DetailGrammarActivity
import com.privivik.japanese.adapter.GrammarAdapter
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.utils.hideSoftKeyboard

class GrammarFragment : BaseFragment(), View.OnClickListener {

    /**
     * Scoped to the activity, so this instance and its paging flags are shared with anything else
     * in the same activity that uses SearchViewModel.
     */
    internal val viewModel : SearchViewModel by activityViewModels()
    /**
     * Set only when the scroll listener requests a further page, so the observer can tell an empty
     * next page from a search with no results.
     */
    private var isLoadingMore : Boolean = false

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_grammar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        loadGrammars()
    }

    private fun loadGrammars() {
        viewModel.mGrammars.observe(viewLifecycleOwner, { grammarList ->
            if (grammarList.isNotEmpty()) {
                // A non-empty list of fewer than 24 items marks the end, so a page of 10 items
                // stops further scroll requests.
                if (grammarList.size < 24) viewModel.isLoadEndGrammar = true
                if (requireView().findViewById<TextView>(R.id.messTv).visibility != View.GONE) requireView().findViewById<TextView>(R.id.messTv).visibility = View.GONE
                if (requireView().findViewById<RecyclerView>(R.id.grammarsRv).visibility != View.VISIBLE) requireView().findViewById<RecyclerView>(R.id.grammarsRv).visibility = View.VISIBLE
                // The adapter and the first scroll listener are set up only on the first non-empty
                // result.
                if (adapter == null) {
                    adapter = GrammarAdapter(requireContext(), grammarList, itemClickCallback)
                    requireView().findViewById<RecyclerView>(R.id.grammarsRv).adapter = adapter
                    setupLoadMore()
                } else {
                    // When pageGrammar is above 1 the new items are appended and only the added
                    // range is notified; otherwise, including after the filter callback sets
                    // pageGrammar to 0, the list is replaced and scrolled to the top.
                    if (viewModel.pageGrammar > 1) {
                        val currentSize: Int = adapter!!.grammars.size
                        adapter!!.grammars = adapter!!.grammars + grammarList
                        adapter!!.notifyItemRangeInserted(currentSize, grammarList.size)
                    } else {
                        adapter!!.grammars = grammarList
                        adapter!!.notifyDataSetChanged()
                        requireView().findViewById<RecyclerView>(R.id.grammarsRv)
                                .scrollToPosition(0)
                    }
                    // The adapter field lives as long as the fragment, but a recreated view gets a
                    // new RecyclerView with no adapter, so it is attached again along with a new
                    // scroll listener.
                    if (requireView().findViewById<RecyclerView>(R.id.grammarsRv).adapter == null) {
                        requireView().findViewById<RecyclerView>(R.id.grammarsRv).adapter = adapter
                        setupLoadMore()
                    }
                }
            } else {
                //no more results while loading more
                if (isLoadingMore) {
                    // An empty page during load-more just ends paging and keeps the items already
                    // shown.
                    viewModel.isLoadEndGrammar = true
                } else {
                    //search has no result
                    if (requireView().findViewById<RecyclerView>(R.id.grammarsRv).visibility != View.GONE) requireView().findViewById<RecyclerView>(R.id.grammarsRv).visibility = View.GONE
                    if (requireView().findViewById<TextView>(R.id.messTv).gravity != Gravity.CENTER) requireView().findViewById<TextView>(R.id.messTv).gravity = Gravity.CENTER
                    requireView().findViewById<TextView>(R.id.messTv).text =
                            getString(R.string.not_result_for_, getString(R.string.suggestion_search_grammar))
                    if (requireView().findViewById<TextView>(R.id.messTv).visibility != View.VISIBLE) requireView().findViewById<TextView>(R.id.messTv).visibility = View.VISIBLE
                }
            }
            //Search finished
            viewModel.isLoadingGrammar = false
            isLoadingMore = false
            trackScreen("Grammar Search", "GrammarFragment")
        })
    }

    /**
     * Load-more runs only with a LinearLayoutManager; any other manager leaves the list without
     * paging.
     */
    private fun setupLoadMore() {
        if (requireView().findViewById<RecyclerView>(R.id.grammarsRv).layoutManager is LinearLayoutManager) {
            val layoutManager = requireView().findViewById<RecyclerView>(R.id.grammarsRv).layoutManager as LinearLayoutManager
            requireView().findViewById<RecyclerView>(R.id.grammarsRv).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val loadMore = 3
                    val itemCount = layoutManager.itemCount
                    val visibleItemPosition = layoutManager.findLastVisibleItemPosition()
                    // Fires when the last visible position is within 3 items of the end, e.g. with
                    // 24 items and the last visible position at 21, 24 <= 24 triggers; the flags
                    // block a second request until results arrive.
                    if (!viewModel.isLoadingGrammar && !viewModel.isLoadEndGrammar && itemCount <= (visibleItemPosition + loadMore)) {
                        viewModel.isLoadingGrammar = true
                        isLoadingMore = true
                        // Repeats the last query with the stored filters, so the next page matches
                        // the current filter set.
                        viewModel.searchGrammars(viewModel.lastQueryGrammar, preferencesHelper.filterLevel, preferencesHelper.filterCategory,preferencesHelper.all)
                    }
                }
            })
        }
    }

    private fun initView() {
        requireView().findViewById<RecyclerView>(R.id.grammarsRv).setHasFixedSize(true)
        requireView().findViewById<AppCompatButton>(R.id.filterCategoryBtn).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.filterLevelBtn).setOnClickListener(this)
        // Button labels are filled from the stored filter values; changeCallback refreshes them
        // the same way after a filter change.
        requireView().findViewById<AppCompatButton>(R.id.filterLevelBtn).text = getString(R.string.level_, preferencesHelper.filterLevel)
        requireView().findViewById<AppCompatButton>(R.id.filterCategoryBtn).text = getString(R.string.function_, preferencesHelper.filterCategory)
    }

    private var adapter: GrammarAdapter? = null

    /**
     * The callback is handed to the adapter when it is built, so adapter is already set by the
     * time an item is clicked.
     */
    private val itemClickCallback: IntegerCallback by lazy {
        object : IntegerCallback {
            override fun execute(position: Int) {
                // The ids from the adapter and its current position go to the detail screen, which
                // gets the list through "GRAMMARS" and the start index through "POSITION".
                val listId: ArrayList<String> = adapter!!.getListId(position)
                val intent = Intent(context, DetailGrammarActivity::class.java)
                intent.apply {
                    putExtra("POSITION", adapter!!.currentPos)
                    putExtra("Type", "LIST")
                    putExtra("IS_ID", true)
                    putStringArrayListExtra("GRAMMARS", listId)
                }
                startActivity(intent)
            }
        }
    }

    private val changeCallback: VoidCallback by lazy {
        object : VoidCallback {
            override fun execute() {
                requireView().findViewById<AppCompatButton>(R.id.filterLevelBtn).text = getString(R.string.level_, preferencesHelper.filterLevel)
                requireView().findViewById<AppCompatButton>(R.id.filterCategoryBtn).text = getString(R.string.function_, preferencesHelper.filterCategory)
                // A filter change restarts paging from page 0 and clears the end flag, so the next
                // result replaces the list instead of appending.
                viewModel.isLoadEndGrammar = false
                viewModel.isLoadingGrammar = true
                viewModel.pageGrammar = 0
                viewModel.searchGrammars(viewModel.lastQueryGrammar, preferencesHelper.filterLevel, preferencesHelper.filterCategory, preferencesHelper.all)
            }
        }
    }

    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.filterLevelBtn, R.id.filterCategoryBtn -> {
                    hideSoftKeyboard(activity)
                    // The filter sheet opens 250 ms after the keyboard is hidden;
                    // IllegalStateException, which showing a dialog fragment can throw once state
                    // has been saved, is only printed, so the sheet is skipped.
                    Handler().postDelayed({
                        try {
                            val grammarFilterBSDF = GrammarFilterBSDF()
                            grammarFilterBSDF.setChangeCallback(changeCallback)
                            grammarFilterBSDF.show(childFragmentManager, grammarFilterBSDF.tag)
                        } catch (e: IllegalStateException) {
                            e.printStackTrace()
                        }
                    }, 250)
                }
            }
        }
    }
}
