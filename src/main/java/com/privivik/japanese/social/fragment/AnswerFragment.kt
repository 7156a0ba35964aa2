/*
 * Shows a paged, pull-to-refresh list of a user's answers, with the user id taken from the
 * arguments and the data held in the activity-scoped SocialViewModel. Requests go through
 * loadMyAnswer, and results arrive through the myAnswer observer. The view model's pageMyAnswer
 * and isLoadMoreMyAnswer coordinate paging: refresh and reset set the page to 0, onResume loads
 * while it is 0, the scroll listener asks for more near the end of the list, and failures step the
 * page back. The observer treats page 1 as the first page, and tapping an answer opens a comment
 * sheet.
 */
package com.privivik.japanese.social.fragment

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
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.listener.AdsEventCallback
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.social.adapter.AnswerAdapter
import com.privivik.japanese.social.bottomsheet.CommentBSDF
import com.privivik.japanese.social.model.Comment
import com.privivik.japanese.social.model.CommentJsonObject
import com.privivik.japanese.social.untils.SocialHelper
import com.privivik.japanese.utils.eventbust.EventLoginHelper
import com.privivik.japanese.utils.isNetWork
import io.reactivex.disposables.CompositeDisposable

class AnswerFragment : BaseFragment() {
    /**
     * Because the view model is activity-scoped, the page counter and the last result outlive this
     * fragment's view.
     */
    private val viewModel: SocialViewModel by activityViewModels()
    private var mDisposables: CompositeDisposable? = null
    private var mAdapter: AnswerAdapter? = null
    /**
     * This holds the last result given to the adapter. A new observer receives the current
     * LiveData value again when the view is recreated, and this reference stops that value from
     * being appended twice.
     */
    private var mHandledMyAnswer: DataResource<CommentJsonObject>? = null
    /**
     * The id is -1 when no argument is given or after logout.
     */
    private var userId = -1


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.item_list_vp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            // The key matches the one written in newInstance.
            userId = it.getInt("ID", -1)
        }
        mDisposables = CompositeDisposable()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setColorSchemeResources(
            R.color.holo_blue,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener(
            object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // The list is cleared and the page set to 0 before loading, so the next load
                    // starts again from the first page.
                    mAdapter?.clear()
                    viewModel.pageMyAnswer = 0
                    loadMyAnswer()
                }
            }
        )
        // If an adapter survives from an earlier view of this fragment, it is attached to the new
        // RecyclerView. The null argument is ignored because the adapter already exists.
        if (mAdapter != null) createAdapter(null)
        getMyAnswer()
    }

    private fun loadMyAnswer() {
        // The request uses the stored token, the language code from MyDatabase and the current
        // userId.
        viewModel.loadMyAnswer(preferencesHelper.minderToken, MyDatabase.getTranToCode(), userId)
    }

    override fun onResume() {
        super.onResume()
        // The list loads and the full-screen ad is requested only while nothing has been paged
        // yet: on first display, after a refresh or after onReset. Returning to a list that
        // already has pages does neither.
        if (viewModel.pageMyAnswer == 0) {
            loadMyAnswer()
            if (context is AdsEventCallback){
                (context as AdsEventCallback).onShowFullAds()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mDisposables?.clear()
    }

    /**
     * When isEmpty is true, the empty-list text is shown. Otherwise the text is the load error if
     * a network is available, or the pull-down prompt if not.
     */
    private fun showEmptyOrErrorPlaceHolder(isEmpty: Boolean) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.placeHolderTv).setText(
            if (isEmpty) {
                R.string.empty_list_my_answer
            } else {
                if (isNetWork(context)) {
                    R.string.error_load_post
                } else {
                    R.string.no_internet_pull_down
                }
            }
        )
        requireView().findViewById<TextView>(R.id.placeHolderTv).visibility = View.VISIBLE
    }

    private fun hidePlaceHolder() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.placeHolderTv).visibility = View.GONE
    }

    private fun getMyAnswer(){
        // The observer is bound to viewLifecycleOwner, so it is removed with the view and
        // registered again in each onViewCreated.
        viewModel.myAnswer.observe(viewLifecycleOwner, Observer<DataResource<CommentJsonObject>> { result ->
                when (result.status) {
                    DataResource.Status.LOADING -> {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
                        // On the first page a spinner replaces the list. On later pages the list
                        // stays visible and only the refresh indicator runs.
                        if (viewModel.pageMyAnswer == 1) {
                            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                        } else {
                            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        }
                    }
                    DataResource.Status.SUCCESS -> {
                        if (result.data?.comments != null) {
                            val comments = result.data.comments
                            // The adapter is created once and each new view gets it with a scroll
                            // listener. After a refresh the cleared adapter is reused through
                            // addData; a result already added is not added again.
                            if (mAdapter == null) {
                                createAdapter(comments)
                            } else if (result !== mHandledMyAnswer) {
                                mAdapter?.addData(comments)
                            }
                            // Recording the result lets a redelivery of the same object skip
                            // addData.
                            mHandledMyAnswer = result
                            // An empty page shows the placeholder only when it is the first page.
                            // An empty later page just leaves the list as it is.
                            if (comments!!.isEmpty() && viewModel.pageMyAnswer == 1) {
                                showEmptyOrErrorPlaceHolder(true)
                            } else {
                                hidePlaceHolder()
                            }
                            // A full page means more may follow. For example, with a limit of 20,
                            // a page of 20 keeps scroll loading on, while a page of 7 turns it
                            // off.
                            viewModel.isLoadMoreMyAnswer = comments.size >= SocialHelper.DEFAULT_LIMIT
                        } else {
                            // A missing comment list is handled like a failure: a placeholder on
                            // the first page, or the existing list kept on later pages.
                            if (viewModel.pageMyAnswer == 1) {
                                if (result.message != null) {
                                    // a message containing "302" is shown as an empty list
                                    showEmptyOrErrorPlaceHolder(result.message.contains("302"))
                                } else {
                                    showEmptyOrErrorPlaceHolder(false)
                                }
                            } else {
                                hidePlaceHolder()
                            }
                            // The counter steps back to the last page that loaded, for example
                            // from 3 to 2. The check keeps it from going below 0.
                            if (viewModel.pageMyAnswer > 0) {
                                viewModel.pageMyAnswer -= 1
                            }
                            // Loading is re-enabled so the next scroll can retry the failed page.
                            viewModel.isLoadMoreMyAnswer = true
                        }
                    }
                    else -> {
                        // Error and any other status are handled the same way as missing data.
                        if (viewModel.pageMyAnswer == 1) {
                            if (result.message != null) {
                                showEmptyOrErrorPlaceHolder(result.message.contains("302"))
                            } else {
                                showEmptyOrErrorPlaceHolder(false)
                            }
                        } else {
                            hidePlaceHolder()
                        }
                        if (viewModel.pageMyAnswer > 0) {
                            viewModel.pageMyAnswer -= 1
                        }
                        viewModel.isLoadMoreMyAnswer = true
                    }
                }
            })

    }


    private fun createAdapter(comments: MutableList<Comment>?) {
        // The adapter is built only once. Its callback passes the tapped answer's integer to
        // CommentBSDF as the second argument.
        if (mAdapter == null) mAdapter = AnswerAdapter(comments, object : IntegerCallback {
            override fun execute(integer: Int) {
                val bsdf = CommentBSDF.newInstance(null, integer, -1, false, null)
                // showNow adds the sheet to the child fragment manager at once, not in a later
                // transaction.
                bsdf.showNow(
                    childFragmentManager,
                    bsdf.tag
                )

            }

        })
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        // Each call adds a listener to the RecyclerView of the current view, so each recreated
        // view gets its own.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls can trigger loading.
                if (dy > 0) {
                    (recyclerView.layoutManager as? LinearLayoutManager)?.let { linearLayoutManager ->
                        val visibleItemCount = linearLayoutManager.childCount
                        val totalItemCount = linearLayoutManager.itemCount
                        val pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition()
                        if (viewModel.isLoadMoreMyAnswer) {
                            // This loads when the last visible row is within two rows of the end.
                            // For example, 5 visible rows starting at position 13 of 20 gives 18
                            // >= 18, so a load starts.
                            if (visibleItemCount + pastVisibleItems >= totalItemCount - 2) {
                                loadMyAnswer()
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * This only resets the paging state. The reload happens at the next onResume, because the page
     * is now 0.
     */
    private fun onReset() {
        mAdapter?.clear()
        viewModel.pageMyAnswer = 0
        viewModel.isLoadMoreMyAnswer = true
    }

    /**
     * On a login change, the list switches to the logged-in user's id, or to -1 on any other
     * state, and then resets.
     */
    fun onEventMainThread(onEvent: EventLoginHelper) {
        userId = if (onEvent.state == EventLoginHelper.StateChange.LOGIN) {
            preferencesHelper.userId
        } else {
            -1
        }
        onReset()
    }

    companion object {
        /**
         * The user id is stored under "ID" and read back in onViewCreated.
         */
        fun newInstance(userId: Int): AnswerFragment {
            val args = Bundle()
            args.putInt("ID", userId)
            val fragment = AnswerFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
