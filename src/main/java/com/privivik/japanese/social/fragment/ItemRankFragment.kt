/*
 * Shows one ranking list (week, month or year) in a pull-to-refresh RecyclerView, driven by the
 * activity-scoped SocialViewModel. The period comes from fragment arguments and picks which of the
 * view model's rank data sources is observed. Swipe-to-refresh and onResume ask the view model to
 * reload that period. The observer set up in getRank turns each DataResource state into a spinner,
 * a filled list or a placeholder message. Tapping a row opens that user's posts.
 */
package com.privivik.japanese.social.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.privivik.japanese.R
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.listener.AdsEventCallback
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.social.activity.UsersPostActivity
import com.privivik.japanese.social.adapter.RankAdapter
import com.privivik.japanese.social.i.RankCallback
import com.privivik.japanese.social.model.RankJsonObject
import com.privivik.japanese.utils.isNetWork

class ItemRankFragment : BaseFragment() {
    private val viewModel : SocialViewModel by activityViewModels()
    private var mAdapter: RankAdapter? = null
    /**
     * Period key read from arguments in onViewCreated; "week" and "month" select those sources,
     * and any other value falls through to the year source.
     */
    private var type = "week"

    companion object {
        /**
         * Stores the period under "TYPE", the same key onViewCreated reads back.
         */
        fun newInstance(type: String): ItemRankFragment {
            val args = Bundle().apply {
                putString("TYPE", type)
            }
            return ItemRankFragment().apply {
                arguments = args
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.item_list_vp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before getRank so the observer is attached to the source matching the requested
        // period.
        arguments?.let {
            type = it.getString("TYPE", "week")
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setColorSchemeResources(
                R.color.holo_blue, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light
        )

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            // Empties the current list first so stale rows are not shown while the reload is in
            // progress.
            if (mAdapter != null) mAdapter?.clear()
            viewModel.loadRank(type)
        }

        // Observed with viewLifecycleOwner, so the observer is dropped when the view is destroyed
        // and attached again for each new view.
        getRank()
    }

    override fun onResume() {
        super.onResume()
        val data = when (type) {
            "week" -> viewModel.getRankWeek()
            "month" -> viewModel.getRankMonth()
            else -> viewModel.getRankYear()
        }

        // Reloads only when this period has never produced a value or its last result was an
        // error, so returning to the fragment does not refetch good data. The ads request goes
        // only to a host context that implements AdsEventCallback.
        if (data.value?.status == DataResource.Status.ERROR || data.value == null) {
            viewModel.loadRank(type)
            (context as? AdsEventCallback)?.onShowFullAds()
        }
    }

    /**
     * Both empty and failed results end here. isEmpty true shows the empty-list text; otherwise
     * the text depends on connectivity, giving a load-error message when online and a pull-down
     * hint when offline.
     */
    private fun showEmptyOrErrorPlaceHolder(isEmpty: Boolean) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        val placeHolder: Int = when {
            isEmpty -> R.string.empty_list_post
            context.isNetWork() -> R.string.error_load_post
            else -> R.string.no_internet_pull_down
        }
        requireView().findViewById<TextView>(R.id.placeHolderTv).setText(placeHolder)
        requireView().findViewById<TextView>(R.id.placeHolderTv).visibility = View.VISIBLE
    }

    private fun hidePlaceHolder() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.placeHolderTv).visibility = View.GONE
    }


    /**
     * Built once and shared by every adapter this fragment creates.
     */
    private val itemRankClickListener: RankCallback by lazy {
        return@lazy object : RankCallback {
            override fun execute(rank: RankJsonObject) {
                // Rows without a userId are ignored; otherwise the id and username go to
                // UsersPostActivity as "ID" and "USER_NAME".
                if (rank.userId != null) {
                    val intent = Intent(context, UsersPostActivity::class.java)
                    intent.putExtra("ID", rank.userId!!)
                    intent.putExtra("USER_NAME", rank.username)
                    startActivity(intent)
                }
            }
        }
    }

    private fun getRank() {
        val data = when (type) {
            "week" -> viewModel.getRankWeek()
            "month" -> viewModel.getRankMonth()
            else -> viewModel.getRankYear()
        }
        // LOADING shows the spinner and hides the list. SUCCESS with a non-null list shows either
        // the rows or the empty placeholder. Every other case, including SUCCESS with null data,
        // shows the error placeholder.
        data.observe(viewLifecycleOwner, Observer { dataResource ->
            if (dataResource.status === DataResource.Status.LOADING) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                    true
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.VISIBLE
            } else if (dataResource.status === DataResource.Status.SUCCESS && dataResource.data != null) {
                if (dataResource.data!!.isEmpty()) {
                    showEmptyOrErrorPlaceHolder(true)
                } else {
                    // The adapter is built once per view. Later results replace its data through setNewData
                    // instead of creating a new adapter.
                    if (mAdapter == null || requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter == null) {
                        // Also rebuilt when mAdapter survives but the freshly inflated
                        // RecyclerView has no adapter, as happens after the view is recreated.
                        mAdapter = RankAdapter(dataResource.data!!.toMutableList(), itemRankClickListener)
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)
                            .setHasFixedSize(true)
                        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
                    } else {
                        mAdapter?.setNewData(dataResource.data!!.toMutableList())
                    }
                    hidePlaceHolder()
                }
            } else {
                showEmptyOrErrorPlaceHolder(false)
            }
        })
    }
}
