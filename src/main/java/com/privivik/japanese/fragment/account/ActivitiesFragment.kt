/*
 * Shows a paged list of account activities from a view model shared with the host activity. More
 * pages load as the user scrolls, and pull-to-refresh starts again from page one. onViewCreated
 * observes the view model's mContribute data before requesting page 1, and every result comes back
 * through that one observer. The observer builds the adapter on the first non-empty page and
 * appends later pages. The observer, the refresh listener and the scroll listener share mPage, the
 * next page to request, and isLoading, which keeps the scroll listener from requesting a page
 * twice.
 */
package com.privivik.japanese.fragment.account

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.privivik.japanese.R
import com.privivik.japanese.activity.account.ProfileViewModel
import com.privivik.japanese.activity.search.SearchWordActivity
import com.privivik.japanese.adapter.ActivityAdapter
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.model.account.ActivityJSONObject

class ActivitiesFragment : BaseFragment() {
    /**
     * Scoped to the host activity, so its data outlives this fragment's view, and the observer has
     * to ignore a value left from an earlier view.
     */
    internal val viewModel: ProfileViewModel by activityViewModels()
    internal var adapter: ActivityAdapter? = null
    /**
     * Next page to request. It starts at 1 and only a successful result moves it forward, so a
     * failed page is requested again on the next scroll.
     */
    internal var mPage = 1
    /**
     * Set by a LOADING result and cleared by the following success or failure; the scroll listener
     * reads it to avoid duplicate page requests.
     */
    internal var isLoading = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_activities, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing before the first request makes sure the LOADING state of page 1 is seen.
        getActivities()
        viewModel.loadActivities(mPage)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setColorSchemeResources(
            R.color.holo_blue,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
            .setOnRefreshListener {
                // The adapter is emptied but kept, and paging is off until the reloaded first page,
                // which goes through the append branch below and is inserted from position 0.
                if (adapter != null) {
                    adapter?.items?.clear()
                    adapter?.notifyDataSetChanged()
                    requireView().findViewById<RecyclerView>(R.id.recyclerView)
                        .removeOnScrollListener(onScrollList)
                }
                mPage = 1
                viewModel.loadActivities(mPage)
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view model outlives the view, so paging state is reset and a new view starts again
        // at page 1 with a new adapter.
        adapter = null
        mPage = 1
        isLoading = false
    }

    private fun getActivities() {
        // LiveData replays its current value to a new observer. Capturing it here lets the
        // observer skip a result left from a previous view, which would otherwise be appended
        // again and advance mPage.
        val stale = viewModel.mContribute.value
        viewModel.mContribute.observe(viewLifecycleOwner, Observer { resources ->
            if (resources === stale) return@Observer
            when {
                resources.status == DataResource.Status.LOADING -> {
                    // The full-screen progress bar only covers the first page; later pages load
                    // behind the list.
                    if (mPage == 1)
                        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility =
                            View.VISIBLE
                    isLoading = true
                }
                resources.status == DataResource.Status.SUCCESS && resources.data != null -> {
                    resources.data?.let {
                        // No adapter yet: this is the first load or every earlier load was empty.
                        // An empty page leaves adapter null, so the next refresh comes through
                        // this branch again.
                        if (adapter == null) {
                            if (it.isEmpty()) {
                                showMessage(getString(R.string.message_empty_pull_douwn_refresh))
                            } else {
                                adapter = ActivityAdapter(
                                    requireContext(),
                                    it,
                                    itemActivitiesCallback
                                )
                                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
                                    adapter
                            }
                            // Paging starts only if the page was full. If LIMIT were 20, a first
                            // page of 20 rows turns on the scroll listener, while 15 rows means
                            // there is nothing more to fetch.
                            if (it.size >= viewModel.LIMIT)
                                requireView().findViewById<RecyclerView>(R.id.recyclerView)
                                    .addOnScrollListener(onScrollList)
                        } else {
                            if (it.isNotEmpty()) {
                                // Position where the new rows begin. It is 0 after a refresh
                                // cleared the list, or 20 when page 2 follows a 20-row first page,
                                // so 7 new rows are inserted at 20 to 26.
                                val startRange = adapter!!.items.size
                                adapter?.items?.addAll(it)
                                adapter?.notifyItemRangeInserted(
                                    startRange,
                                    it.size
                                )
                                // A full first page after a refresh turns paging on again.
                                if (mPage == 1 && it.size >= viewModel.LIMIT)
                                    requireView().findViewById<RecyclerView>(R.id.recyclerView)
                                        .addOnScrollListener(onScrollList)
                                // A short page means no further pages, so the scroll listener is
                                // taken off once the list holds at least LIMIT rows.
                                if (it.size < viewModel.LIMIT) {
                                    if (adapter!!.itemCount >= viewModel.LIMIT) {
                                        requireView().findViewById<RecyclerView>(R.id.recyclerView)
                                            .removeOnScrollListener(onScrollList)
                                    }
                                }
                            } else {
                                // An empty later page also ends paging.
                                if (adapter!!.itemCount >= viewModel.LIMIT)
                                    requireView().findViewById<RecyclerView>(R.id.recyclerView)
                                        .removeOnScrollListener(onScrollList)
                            }
                        }
                        if (it.isNotEmpty()) hideMessage()
                        if (requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility != View.GONE)
                            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility =
                                View.GONE
                        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing)
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing =
                                false
                        isLoading = false
                        // Advanced only here, so the next scroll requests the page after the one
                        // just shown.
                        mPage++
                    }
                }
                else -> {
                    // A failure on the first page replaces the list with the message. A failure on
                    // a later page only clears the loading state, and mPage is kept so the same
                    // page is retried.
                    if (mPage == 1)
                        showMessage(
                            if (resources.message.isNullOrEmpty())
                                getString(R.string.something_went_wrong)
                            else
                                resources.message
                        )
                    if (requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility != View.GONE)
                        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility =
                            View.GONE
                    if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing)
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing =
                            false
                    isLoading = false
                }
            }
        })
    }

    /**
     * Receives the tapped row's position and checks it against itemCount before reading items. The
     * row is read as a Report, and typeData and word fall back to fixed defaults when null.
     */
    private val itemActivitiesCallback: IntegerCallback by lazy {
        object : IntegerCallback {
            override fun execute(id: Int) {
                adapter?.let {
                    if (id < it.itemCount) {
                        (it.items[id] as ActivityJSONObject.Report).let { report ->
                            val intent = Intent(context, SearchWordActivity::class.java)
                            intent.putExtra("TYPE_WORD", report.typeData ?: "word")
                            intent.putExtra("Type", "WORD")
                            intent.putExtra("WORD", report.word ?: "nihon")
                            startActivity(intent)
                        }
                    }
                }
            }
        }
    }

    /**
     * Lazy, so one instance is kept; the add and remove calls in the observer and refresh listener
     * must pass this same object for removal to work.
     */
    private val onScrollList: RecyclerView.OnScrollListener by lazy {
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val mManager = recyclerView.layoutManager
                if (mManager is LinearLayoutManager) {
                    val totalItemCount = mManager.itemCount
                    val lastVisibleItem = mManager.findLastVisibleItemPosition()
                    // Load the next page once the last visible item is within three of the end
                    if (adapter != null && !isLoading &&
                        totalItemCount <= lastVisibleItem + 3
                    )
                        // With 20 rows and the last visible row at position 17, 20 <= 17 + 3
                        // holds, so the next page is requested. The LOADING result then sets
                        // isLoading, which stops repeat calls while scrolling continues.
                        viewModel.loadActivities(mPage)
                }
            }
        }
    }

    /**
     * Puts the text in place of the list, and hideMessage does the reverse. Visibility is only
     * written when it differs from the wanted state.
     */
    private fun showMessage(message: String) {
        requireView().findViewById<TextView>(R.id.text_message).text = message
        if (requireView().findViewById<TextView>(R.id.text_message).visibility != View.VISIBLE)
            requireView().findViewById<TextView>(R.id.text_message).visibility = View.VISIBLE
        if (requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility != View.GONE)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
    }

    private fun hideMessage() {
        if (requireView().findViewById<TextView>(R.id.text_message).visibility != View.GONE)
            requireView().findViewById<TextView>(R.id.text_message).visibility = View.GONE
        if (requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility != View.VISIBLE)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
    }
}
