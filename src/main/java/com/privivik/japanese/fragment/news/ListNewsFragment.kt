/*
 * Shows one page-by-page news list whose lists and page counters live in NewsViewModel, one
 * LiveData and one counter for each of the four type and favourite combinations. onResume starts
 * the first load while the page is 0. The view model posts DataResource states to the matching
 * LiveData, and the observer in initView handles them: the first success creates the adapter, and
 * later ones append through setLoadingMore. A scroll listener, attached only after a full page,
 * asks for the next page near the end of the list. Swipe refresh resets the page and drops the
 * adapter, so the next success rebuilds the list.
 */
package com.privivik.japanese.fragment.news

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.activity.news.NewsActivity
import com.privivik.japanese.adapter.NewsAdapter
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.listener.ItemNewsCallback
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.model.data.NewsItem
import com.privivik.japanese.utils.isNetWork
import kotlinx.android.synthetic.main.fragment_list_news.view.*

/**
 * One news list: type 0 easy, 1 difficult; isFavorite lists only the saved favourites of that type.
 */
class ListNewsFragment : BaseFragment() {
    // viewModels() scopes the view model to this fragment instance, so lists and pages outlive
    // view and configuration changes but are not shared with sibling lists.
    private val viewModel by viewModels<NewsViewModel>()
    // Null means no page is shown yet; the observer creates the adapter when it is null and
    // appends to it otherwise.
    private var adapter: NewsAdapter? = null
    // Read once from arguments; missing arguments fall back to type 0 and a non-favourite list.
    private val type by lazy { arguments?.getInt("TYPE", 0) ?: 0 }
    private val isFavorite by lazy { arguments?.getBoolean("IS_FAVORITE", false) ?: false }

    // Page size sent with every load; a shorter page is the last one.
    private val limit = 20

    // A click opens NewsActivity with IS_EASY true only for type 0; a long click passes isFavorite
    // so the action sheet knows which kind of list it came from.
    private val itemCallback = object : ItemNewsCallback {
        override fun onItemClick(id: String) {
            val intent = Intent(context, NewsActivity::class.java)
            intent.putExtra("ID", id)
            intent.putExtra("IS_EASY", type == 0)
            startActivity(intent)
        }

        override fun onItemLongClick(id: String) {
            NewsActionBSDF.newInstance(id, isFavorite).show(childFragmentManager, "NewsActionBSDF")
        }
    }

    // Lazy so that the same instance is added and removed; removeOnScrollListener only matches
    // that exact object.
    private val onScrollList: RecyclerView.OnScrollListener by lazy {
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = requireView().recycler_view.layoutManager
                // Triggers within three rows of the end: with 20 items and the last visible
                // position 17, 20 <= 20 asks for more.
                if (layoutManager is LinearLayoutManager && (layoutManager.itemCount <= layoutManager.findLastVisibleItemPosition() + 3)) {
                    // Posted to run after the scroll callback; only a true return from
                    // setLoadingMore(true) starts a load, which gates the repeated scroll events.
                    requireView().recycler_view.post {
                        if (adapter != null && adapter!!.setLoadingMore(true)) {
                            loadNews()
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The arguments set here are what the lazy type and isFavorite fields read.
         */
        fun newInstance(type: Int, isFavorite: Boolean = false): ListNewsFragment {
            val bundle = Bundle()
            val fragment = ListNewsFragment()
            bundle.putInt("TYPE", type)
            bundle.putBoolean("IS_FAVORITE", isFavorite)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_list_news, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        requireView().swipe_refresh.setOnRefreshListener {
            // Page 0 makes the next load start again from page 1 (and re-check the network).
            setPage(0)
            // Removed first so that no load-more fires while the list is being rebuilt; the first
            // page re-adds it if it is full.
            requireView().recycler_view.removeOnScrollListener(onScrollList)
            adapter = null
            loadNews()
        }
    }

    override fun onResume() {
        super.onResume()
        // Page 0 means nothing has loaded yet.
        if (getPage() == 0) {
            loadNews()
        }
    }

    // Favourite is tested first, so the easy favourite, other favourite, easy and other lists each
    // get their own LiveData; any type other than 0 counts as difficult.
    private fun getLiveData(): MutableLiveData<DataResource<List<NewsItem>>> = when {
        isFavorite && type == 0 -> viewModel.mNewsEasyFavorite
        isFavorite -> viewModel.mNewsDifficultFavorite
        type == 0 -> viewModel.mNewsEasy
        else -> viewModel.mNewsDifficult
    }

    // Must use the same mapping as getLiveData and setPage, or a list would read another list's
    // page.
    private fun getPage(): Int = when {
        isFavorite && type == 0 -> viewModel.mPageEasyFavorite
        isFavorite -> viewModel.mPageDifficultFavorite
        type == 0 -> viewModel.mPageEasy
        else -> viewModel.mPageDifficult
    }

    private fun setPage(page: Int) {
        when {
            isFavorite && type == 0 -> viewModel.mPageEasyFavorite = page
            isFavorite -> viewModel.mPageDifficultFavorite = page
            type == 0 -> viewModel.mPageEasy = page
            else -> viewModel.mPageDifficult = page
        }
    }

    private fun loadNews() {
        when {
            // Favourites share one loader, with a flag for easy.
            isFavorite -> viewModel.loadNewsFavorite(requireContext(), limit, type == 0)
            type == 0 -> viewModel.loadNewsEasy(requireContext(), limit)
            else -> viewModel.loadNewsDifficult(requireContext(), limit)
        }
    }

    private fun initView() {
        // When only the view was destroyed, the adapter field survives, so the new RecyclerView
        // gets the same adapter and scroll listener back.
        adapter?.let {
            requireView().recycler_view.adapter = it
            requireView().recycler_view.addOnScrollListener(onScrollList)
        }
        // Bound to viewLifecycleOwner, so the observer is dropped with the view and attached again
        // by the next initView.
        getLiveData().observe(viewLifecycleOwner, Observer { resource ->
            if (resource.status == DataResource.Status.LOADING) {
                // The full-screen spinner is only for page 1; later pages go through setLoadingMore.
                if (getPage() == 1 && adapter == null && !requireView().swipe_refresh.isRefreshing) {
                    requireView().progress_bar.visibility = View.VISIBLE
                }
            } else if (resource.status == DataResource.Status.SUCCESS && resource.data != null) {
                requireView().progress_bar.visibility = View.GONE
                // Without an adapter this is the first page: an empty list shows the
                // pull-to-refresh message, and a list of 12 items (below limit 20) gets no scroll
                // listener.
                if (adapter == null) {
                    if (resource.data!!.isNotEmpty()) {
                        adapter = NewsAdapter(
                            requireContext(),
                            resource.data!!,
                            preferencesHelper.isShowFurigana,
                            itemCallback
                        )
                        requireView().recycler_view.adapter = adapter
                        if (resource.data!!.size >= limit) {
                            requireView().recycler_view.addOnScrollListener(onScrollList)
                        }
                        hideMessage()
                    } else {
                        showMessage(getString(R.string.message_empty_pull_douwn_refresh))
                    }
                } else {
                    // The new page is appended and the footer turned off; a short page means the
                    // end, so loading more stops.
                    adapter!!.setLoadingMore(false, resource.data)
                    if (resource.data!!.size < limit) {
                        requireView().recycler_view.removeOnScrollListener(onScrollList)
                    }
                }
                // Ends a pull-to-refresh on every success, empty or not.
                requireView().swipe_refresh.isRefreshing = false
            } else {
                // The view model has already stepped the page back, so the next load retries it.
                if (adapter == null) {
                    // With nothing on screen, the message says whether the network is down or
                    // shows the server's message, with a generic fallback.
                    if (!context.isNetWork()) {
                        showMessage(getString(R.string.no_internet_pull_down))
                    } else {
                        showMessage(
                            if (resource.message.isNullOrEmpty()) getString(R.string.something_went_wrong)
                            else resource.message!!
                        )
                    }
                } else {
                    // With a list already shown it stays, and only the loading footer is turned
                    // off.
                    adapter?.setLoadingMore(false, null)
                }
            }
        })
    }

    private fun hideMessage() {
        requireView().text_message.visibility = View.GONE
        requireView().recycler_view.visibility = View.VISIBLE
    }

    private fun showMessage(message: String) {
        // Also ends refresh and hides the spinner, so a message never shows under a running
        // indicator.
        requireView().swipe_refresh.isRefreshing = false
        requireView().recycler_view.visibility = View.GONE
        requireView().progress_bar.visibility = View.GONE
        requireView().text_message.text = message
        requireView().text_message.visibility = View.VISIBLE
    }
}
