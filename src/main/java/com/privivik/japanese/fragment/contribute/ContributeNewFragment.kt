/*
 * Shows a paged list of newly contributed words, backed by a view model shared with the host
 * activity, and opens a word search when a row is tapped or an add-word screen from the floating
 * button. The first page is requested from onResume while pageContributeNews is 0. The observer in
 * initView builds the adapter from the first non-empty result and feeds later pages to
 * setLoadingMore. A scroll listener, attached only after a full page of limit items, asks for more
 * near the list end. Pull-to-refresh drops the adapter and starts again from page 0.
 */
package com.privivik.japanese.fragment.contribute

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.activity.search.SearchWordActivity
import com.privivik.japanese.activity.word.AddWordActivity
import com.privivik.japanese.adapter.ContributeNewAdapter
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.utils.isNetWork
import kotlinx.android.synthetic.main.fragment_contribute_new.view.*

class ContributeNewFragment : BaseFragment() {
    // Scoped to the activity, so the loaded data and the page counter outlive this fragment's
    // view; the observer reads and changes pageContributeNews.
    private val viewModel by activityViewModels<ContributeViewModel>()
    private var adapter: ContributeNewAdapter? = null
    // Holds the last observed value, compared by identity, so that re-observing the same LiveData
    // value after the view is recreated does not append its items again.
    private var lastContributes: Any? = null
    private val itemClickListener: IntegerCallback by lazy {
        IntegerCallback { position1 ->
            if (adapter == null || position1 >= adapter!!.contributes.size) return@IntegerCallback
            val post = adapter!!.contributes[position1]
            val intent = Intent(context, SearchWordActivity::class.java)
            // When the row's item is null, these extras fall back to the fixed defaults.
            intent.putExtra("TYPE_WORD", post?.typeData ?: "word")
            intent.putExtra("Type", "WORD")
            intent.putExtra("WORD", post?.word ?: "nihon")
            startActivity(intent)
        }
    }
    private val onScrollList: RecyclerView.OnScrollListener by lazy {
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = requireView().recycler_view.layoutManager
                // Fires when the last visible position is within three of the end: with 24 items
                // and position 21 visible, 24 <= 21 + 3 holds and a load is scheduled.
                if (layoutManager is LinearLayoutManager && (layoutManager.itemCount <= layoutManager.findLastVisibleItemPosition() + 3)) {
                    // Posted so that the adapter is not changed during the scroll callback; a page
                    // is requested only when setLoadingMore(true) returns true.
                    requireView().recycler_view.post {
                        if (adapter != null && adapter!!.setLoadingMore(true)) {
                            viewModel.loadContributeNews(limit)
                        }
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The button stays hidden while the list moves and comes back once scrolling
                // stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!requireView().fab.isShown) {
                        requireView().fab.show()
                    }
                } else {
                    requireView().fab.hide()
                }
            }
        }
    }

    // Page size sent with each load, and the result size at or above which the scroll listener is
    // attached.
    private val limit = 24

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_contribute_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        requireView().swipe_refresh.setColorSchemeResources(
            R.color.holo_blue,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
        // Resetting the counter and nulling the adapter makes the next successful result build a
        // new adapter. The listener is removed so it returns only if the new first page is full.
        requireView().swipe_refresh.setOnRefreshListener {
            viewModel.pageContributeNews = 0
            if (adapter != null) {
                adapter!!.contributes.clear()
                adapter!!.notifyDataSetChanged()
                adapter = null
            }
            requireView().recycler_view.removeOnScrollListener(onScrollList)
            viewModel.loadContributeNews(limit)
        }
        requireView().fab.setOnClickListener {
            // A userId of -1 counts as not logged in, so the toast is shown instead of the
            // add-word screen.
            if (preferencesHelper.userId != -1) {
                val intent = Intent(context, AddWordActivity::class.java)
                intent.putExtra("userId", preferencesHelper.userId)
                // Without a user name, fall back to the e-mail's part before "@"
                intent.putExtra(
                    "username", preferencesHelper.userName.ifBlank {
                        val email = preferencesHelper.email
                        if (email.contains("@")) {
                            // For "ab@host" this yields "ab"; an e-mail without "@" is passed
                            // whole.
                            email.split("@".toRegex())
                                .dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                        } else {
                            email
                        }
                    })
                startActivity(intent)
            } else {
                Toast.makeText(
                    context,
                    getString(R.string.message_need_login_to_add_word),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Loads only while no page is counted, as on first show or after a refresh; a returning
        // fragment with data does not reload.
        if (viewModel.pageContributeNews == 0) {
            viewModel.loadContributeNews(limit)
        }
    }

    private fun initView() {
        // When the fragment outlives its view, the kept adapter is put on the new RecyclerView
        // with the same full-page listener rule.
        if (adapter != null) {
            requireView().recycler_view.adapter = adapter
            if (adapter!!.contributes.size >= limit) {
                requireView().recycler_view.addOnScrollListener(onScrollList)
            }
            hideMessage()
        }
        viewModel.mContributes.observe(viewLifecycleOwner, Observer { contributeNewJSONObject ->
            // A value already handled for an earlier view is not applied a second time.
            if (contributeNewJSONObject === lastContributes) return@Observer
            lastContributes = contributeNewJSONObject
            if (contributeNewJSONObject.status == DataResource.Status.LOADING) {
                // The spinner is shown for the first page only; later pages rely on the adapter's
                // loading state.
                if (viewModel.pageContributeNews == 1) {
                    requireView().progress_bar.visibility = View.VISIBLE
                }
            } else if (contributeNewJSONObject.status == DataResource.Status.SUCCESS && contributeNewJSONObject.data != null) {
                if (requireView().progress_bar.visibility != View.GONE) requireView().progress_bar.visibility =
                    View.GONE
                if (adapter == null) {
                    // An empty first page shows the empty-list message and leaves adapter null, so
                    // the next result is again treated as a first page.
                    if (contributeNewJSONObject.data!!.isNotEmpty()) {
                        adapter = ContributeNewAdapter(
                            requireContext(),
                            contributeNewJSONObject.data!!,
                            itemClickListener
                        )
                        requireView().recycler_view.adapter = adapter
                        if (contributeNewJSONObject.data!!.size >= limit) {
                            requireView().recycler_view.addOnScrollListener(onScrollList)
                        }
                        hideMessage()
                    } else {
                        showMessage(getString(R.string.empty_list_post))
                    }
                } else {
                    // Appends the page and ends the loading state. A page of 9 items removes the
                    // listener and stops paging; a page of 15 keeps it.
                    adapter!!.setLoadingMore(false, contributeNewJSONObject.data)
                    if (contributeNewJSONObject.data!!.size < 10) {
                        requireView().recycler_view.removeOnScrollListener(onScrollList)
                    }
                }
                if (requireView().swipe_refresh.isRefreshing) {
                    requireView().swipe_refresh.isRefreshing = false
                }
            } else {
                // A failed first page replaces the list with a message: no-network text when
                // offline, else the server message or a generic one.
                if (viewModel.pageContributeNews == 1) {
                    if (!context.isNetWork()) {
                        showMessage(getString(R.string.error_no_internet_connect_continue))
                    } else {
                        showMessage(
                            if (contributeNewJSONObject.message.isNullOrEmpty()) getString(R.string.something_went_wrong)
                            else contributeNewJSONObject.message!!)
                    }
                } else {
                    // On later pages only the loading state ends, and the items already shown stay
                    // visible.
                    adapter?.setLoadingMore(false, null)
                }
                // Runs for every error and for a success with null data, stepping the counter back
                // one.
                viewModel.pageContributeNews--
            }
        })
    }

    private fun hideMessage() {
        if (requireView().text_message.visibility != View.GONE) requireView().text_message.visibility =
            View.GONE
        if (requireView().recycler_view.visibility != View.VISIBLE) requireView().recycler_view.visibility =
            View.VISIBLE
    }

    // Stops the refresh spinner and hides the list and progress bar, so only the message stays
    // visible.
    private fun showMessage(message: String) {
        if (requireView().swipe_refresh.isRefreshing) {
            requireView().swipe_refresh.isRefreshing = false
        }
        if (requireView().recycler_view.visibility != View.GONE) requireView().recycler_view.visibility =
            View.GONE
        if (requireView().progress_bar.visibility != View.GONE) requireView().progress_bar.visibility =
            View.GONE
        requireView().text_message.text = message
        if (requireView().text_message.visibility != View.VISIBLE) requireView().text_message.visibility =
            View.VISIBLE
    }
}
