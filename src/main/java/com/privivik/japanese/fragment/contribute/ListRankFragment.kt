/*
 * Shows one contribution ranking (week, month or year), picked by an index from the fragment
 * arguments, using a view model shared with the host activity. newInstance stores the index, and
 * onViewCreated reads it before it subscribes to the matching LiveData and wires pull-to-refresh
 * to loadData. onResume asks for a load only when the cached value is missing, failed, or
 * succeeded with no entries. The observer switches the screen between the progress bar, the list
 * and a message text. hideMessage and showMessage are the two end states, and both stop the
 * refresh spinner.
 */
package com.privivik.japanese.fragment.contribute

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.privivik.japanese.R
import com.privivik.japanese.adapter.ContributeRankAdapter
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.model.json.ContributeRankJSONObject
import com.privivik.japanese.utils.isNetWork

class ListRankFragment : BaseFragment() {

    /**
     * Page index: 1 selects the month ranking, 2 the year ranking, and any other value the week
     * ranking; initUI, loadData and onResume all branch on it, so it must be set before initUI
     * runs.
     */
    private var position = 0
    /**
     * Scoped to the activity, so every ranking page in the same activity reads one
     * ContributeViewModel and its cached results outlive this fragment's view.
     */
    private val viewModel: ContributeViewModel by activityViewModels()

    companion object {
        // The "POSITION" key must match the one read in onViewCreated; a fragment built any other
        // way has null arguments and fails on the !! there.
        fun newInstance(position: Int): ListRankFragment {
            val fragment = ListRankFragment()
            val args = Bundle()
            args.putInt("POSITION", position)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_list_rank, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        position = arguments!!.getInt("POSITION", 0)
        initUI()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            loadData()
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setColorSchemeResources(
            R.color.holo_blue,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
    }

    override fun onResume() {
        super.onResume()
        // For example, position 1 reads mRankMonth's current value, which is null if nothing has
        // been posted yet.
        val data = when (position) {
            1 -> {
                viewModel.mRankMonth.value
            }

            2 -> {
                viewModel.mRankYear.value
            }

            else -> {
                viewModel.mRankWeek.value
            }
        }
        // A value that is LOADING, or SUCCESS with at least one entry, starts no new request.
        if (data == null
            || data.status == DataResource.Status.ERROR
            || (data.status == DataResource.Status.SUCCESS && data.data.isNullOrEmpty())
        ) {
            loadData()
        }
    }

    private fun initUI() {
        // The same index mapping picks which LiveData to observe; binding to viewLifecycleOwner
        // drops the observer when the view is destroyed, and the next onViewCreated adds it again.
        when (position) {
            1 -> {
                viewModel.mRankMonth
            }

            2 -> {
                viewModel.mRankYear
            }

            else -> {
                viewModel.mRankWeek
            }
        }
            .observe(
                viewLifecycleOwner
            ) {
                if (it.status == DataResource.Status.LOADING) {
                    if (requireView().findViewById<ProgressBar>(R.id.progressBar).visibility != View.VISIBLE) {
                        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                            View.VISIBLE
                    }
                } else if (it.status == DataResource.Status.SUCCESS && it.data != null) {
                    // A successful but empty result shows the pull-down prompt instead of an empty
                    // list.
                    if (it.data.isEmpty()) {
                        showMessage(getString(R.string.message_empty_pull_douwn_refresh))
                    } else {
                        // A new adapter is built on every non-empty result, replacing the previous
                        // list contents.
                        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
                            ContributeRankAdapter(it.data)
                        hideMessage()
                    }
                } else {
                    // Reached on ERROR and also on SUCCESS with null data; a missing connection
                    // takes precedence over the message carried in the resource.
                    if (!isNetWork(context)) {
                        showMessage(getString(R.string.error_no_internet_connect_continue))
                    } else {
                        showMessage(if (it.message.isNullOrEmpty()) getString(R.string.something_went_wrong) else it.message)
                    }
                }
            }
    }

    /**
     * Called from pull-to-refresh and from onResume; the view model is expected to post LOADING
     * and then a result to the LiveData observed in initUI.
     */
    private fun loadData() {
        when (position) {
            1 -> {
                viewModel.loadRankMonth()
            }

            2 -> {
                viewModel.loadRankYear()
            }

            else -> {
                viewModel.loadRankWeek()
            }
        }
    }

    /**
     * End state for a non-empty result: list visible, message and progress hidden, spinner
     * stopped; each check skips writes that would not change anything.
     */
    private fun hideMessage() {
        if (requireView().findViewById<TextView>(R.id.textMessage).visibility != View.GONE) {
            requireView().findViewById<TextView>(R.id.textMessage).visibility = View.GONE
        }
        if (requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility != View.VISIBLE) {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility =
                View.VISIBLE
        }
        if (
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing
        ) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                false
        }
        if (requireView().findViewById<ProgressBar>(R.id.progressBar).visibility
            != View.GONE
        ) {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                View.GONE
        }
    }

    /**
     * End state for empty, error or offline cases: the list and progress bar are hidden and the
     * text is set before the message view is shown.
     */
    private fun showMessage(text: String) {
        if (
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing
        ) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                false
        }
        if (requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility != View.GONE) {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility =
                View.GONE
        }
        if (requireView().findViewById<ProgressBar>(R.id.progressBar).visibility
            != View.GONE
        ) {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                View.GONE
        }
        requireView().findViewById<TextView>(R.id.textMessage).text = text
        if (requireView().findViewById<TextView>(R.id.textMessage).visibility != View.VISIBLE) {
            requireView().findViewById<TextView>(R.id.textMessage).visibility =
                View.VISIBLE
        }
    }
}
