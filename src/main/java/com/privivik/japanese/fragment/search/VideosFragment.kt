/*
 * Shows video search results as a list with pull-to-refresh, driven by a LiveData of result
 * resources held in a view model scoped to the host activity. Each LOADING, SUCCESS or failure
 * status sets the refresh spinner and switches between a hint text and the list. A refresh asks
 * the parent fragment or the activity to run the current query again. Tapping a result opens
 * VideoActivity directly for premium users; other users spend one ticket through a confirmation
 * dialog, or are offered an upgrade when they have no tickets left.
 */
package com.privivik.japanese.fragment.search

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.privivik.japanese.R
import com.privivik.japanese.activity.MainActivity
import com.privivik.japanese.activity.video.VideoActivity
import com.privivik.japanese.adapter.VideoAdapter
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.fragment.UpgradeBSDFragment
import com.privivik.japanese.listener.ItemVideoCallback
import com.privivik.japanese.listener.SearchCallback
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.model.video.VideoJsonObject
import com.privivik.japanese.utils.isNetWork
import kotlinx.android.synthetic.main.fragment_search_list.*

class VideosFragment : BaseFragment(), ItemVideoCallback {

    // This view model is scoped to the activity, so the query and results outlive this fragment's
    // view and are read by anything else in the activity that asks for it.
    private val viewModel: SearchViewModel by activityViewModels()

    // Stays null until the first non-empty successful result, then is reused while the query stays
    // the same.
    private var adapter: VideoAdapter? = null

    // Holds the query the current adapter was built with, and may be null if mQuery was null at
    // that point.
    private var adapterQuery: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated view is not attached here, because the fragment manager attaches the
        // returned view.
        return inflater.inflate(R.layout.fragment_search_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The refresh listener and colors are set before observing, because LiveData hands its
        // latest value to a new active observer right away.
        initUi()
        getVideos()
    }

    private fun getVideos() {
        // The observer is tied to the view lifecycle, so it is removed when the view is destroyed
        // and a recreated view registers a fresh one rather than a duplicate.
        viewModel.mVideos.observe(viewLifecycleOwner, Observer { resource ->
            if (resource.status == DataResource.Status.LOADING) {
                // Offline during loading, the spinner is stopped and the pull-down hint is shown
                // instead of a spinner that would never finish.
                if (isNetWork(context)) {
                    if (!swipeRefresh.isRefreshing) swipeRefresh.isRefreshing = true
                } else {
                    if (swipeRefresh.isRefreshing) swipeRefresh.isRefreshing = false
                    val message = getString(R.string.no_internet_pull_down)
                    showMessage(message)
                }
                // This runs on every LOADING emission, so the screen is tracked once per search
                // rather than once per view creation.
                trackScreen("Search Videos", "VideosFragment")
            } else if (resource.status == DataResource.Status.SUCCESS) {
                if (swipeRefresh.isRefreshing) swipeRefresh.isRefreshing = false
                // A null list and an empty list are handled the same way, and the resource's own
                // message is preferred over the generic empty text.
                if (resource.data.isNullOrEmpty()) {
                    val message = resource.message ?: getString(R.string.empty_list)
                    showMessage(message)
                } else {
                    hideMessage()
                    setupAdapter(resource.data)
                }
            } else {
                // Any status other than LOADING or SUCCESS falls here and is treated as a failure.
                if (swipeRefresh.isRefreshing) swipeRefresh.isRefreshing = false
                if (isNetWork(context)) {
                    showMessage(
                        if (resource.message.isNullOrEmpty())
                            getString(R.string.something_went_wrong)
                        else resource.message
                    )
                } else {
                    val message = getString(R.string.no_internet_pull_down)
                    showMessage(message)
                }
                // lastQueryVideo is cleared after a failure, which is the same reset a manual
                // refresh performs.
                viewModel.lastQueryVideo = ""
            }
        })
    }

    private fun setupAdapter(data: List<VideoJsonObject.Song>) {
        // The adapter is built again when the view or the query changes; the query string is
        // handed over only at that point. Other results replace its items in place.
        if (adapter == null || recyclerView.adapter !== adapter || adapterQuery != viewModel.mQuery) {
            adapterQuery = viewModel.mQuery
            adapter =
                VideoAdapter(requireContext(), viewModel.mQuery ?: "", data, this).apply {
                    recyclerView.adapter = this
                }
        } else {
            adapter?.apply {
                this.items = data
                // The whole list is redrawn, with no per-item diffing.
                notifyDataSetChanged()
            }
        }
    }

    private fun showMessage(message: String) {
        hintTv.text = message
        hintTv.gravity = Gravity.CENTER
        if (hintTv.visibility != View.VISIBLE) hintTv.visibility = View.VISIBLE
        // GONE rather than INVISIBLE, so the hint text gets the list's space.
        if (recyclerView.visibility != View.GONE) recyclerView.visibility = View.GONE
    }

    private fun hideMessage() {
        if (hintTv.visibility != View.GONE) hintTv.visibility = View.GONE
        if (recyclerView.visibility != View.VISIBLE) recyclerView.visibility = View.VISIBLE
    }

    private fun initUi() {
        // The spinner cycles through these colors while it is refreshing.
        swipeRefresh.setColorSchemeResources(
            R.color.holo_blue,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
        swipeRefresh.setOnRefreshListener {
            // This is cleared before searching again.
            viewModel.lastQueryVideo = ""
            val fragment = parentFragment
            val ctx = context
            // The parent fragment is checked before the host context, and the first one that
            // implements SearchCallback handles the search. The fixed second argument 5 is
            // interpreted by onSearch.
            if (fragment is SearchCallback && viewModel.mQuery != null) {
                fragment.onSearch(viewModel.mQuery!!, 5)
            } else if (ctx is SearchCallback && viewModel.mQuery != null) {
                ctx.onSearch(viewModel.mQuery!!, 5)
            } else {
                // With no query or no callback, nothing would ever stop the spinner, so it is
                // stopped here.
                swipeRefresh.isRefreshing = false
            }
        }
    }

    override fun onItemClick(song: VideoJsonObject.Song, word: String) {
        // Either premium flag skips the ticket check entirely.
        if (preferencesHelper.isPremium || preferencesHelper.isPremiumDay) {
            Intent(requireContext(), VideoActivity::class.java).apply {
                putExtra("ID", song.id)
                putExtra("URL", song.url)
                putExtra("WORD", word)
            }.apply { startActivity(this) }
        } else {
            // The count is read once here, and the Watch handler stores this snapshot minus one.
            val ticket = preferencesHelper.numTicket
            if (ticket > 0) {
                // The dialog is created first so that its custom view can be attached through
                // setView.
                AlertDialog.Builder(requireContext()).create().also {
                    val inflater = LayoutInflater.from(requireContext())
                    // The layout is inflated with a null parent because the dialog hosts it.
                    val view = inflater.inflate(R.layout.dialog_ticket, null)
                    val ivPort = view.findViewById<ImageView>(R.id.iv_port)
                    val tvTitle = view.findViewById<TextView>(R.id.tv_title)
                    val tvTime = view.findViewById<TextView>(R.id.tv_time)
                    val tvLevel = view.findViewById<TextView>(R.id.tv_level)
                    val btnWatch = view.findViewById<TextView>(R.id.btn_watch)
                    val btnCancel = view.findViewById<TextView>(R.id.btn_cancel)
                    val ticketTitle = view.findViewById<TextView>(R.id.ticket_title)
                    val title = getString(R.string.message_num_ticket, ticket)
                    // API 24 and later use the fromHtml overload that takes a flag, and older
                    // versions use the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ticketTitle.text =
                            Html.fromHtml(title, Html.FROM_HTML_MODE_COMPACT)
                    } else {
                        ticketTitle.text = Html.fromHtml(title)
                    }

                    it.setView(view)
                    // Missing thumbnail, name or length hides the matching view rather than
                    // leaving it blank.
                    if (!song.thumbnail.isNullOrEmpty()) {
                        Glide.with(this)
                            .load(song.thumbnail)
                            .placeholder(R.drawable.img_japanese_voice)
                            .into(ivPort)
                    } else {
                        ivPort.visibility = View.GONE
                    }
                    if (!song.name.isNullOrEmpty()) {
                        tvTitle.text = song.name
                    } else {
                        tvTitle.visibility = View.GONE
                    }
                    if (!song.videoLength.isNullOrEmpty()) {
                        tvTime.text = song.videoLength
                    } else {
                        tvTime.visibility = View.GONE
                    }
                    // mutate keeps the color change from reaching other views that share this
                    // background drawable. The cast below expects the background to be a
                    // GradientDrawable.
                    val bgDrawable = tvLevel.background?.mutate()
                    // A levelId of 0 hides the badge, and 11, 12 and 13 pick the easy, medium and
                    // hard labels and colors.
                    when (song.levelId) {
                        0 -> tvLevel.visibility = View.GONE
                        11 -> {
                            tvLevel.text = getString(R.string.easy)
                            if (bgDrawable != null)
                                (bgDrawable as GradientDrawable).setColor(
                                    ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorEasy
                                    )
                                )
                        }
                        12 -> {
                            tvLevel.text = getString(R.string.medium)
                            if (bgDrawable != null)
                                (bgDrawable as GradientDrawable).setColor(
                                    ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorMedium
                                    )
                                )
                        }
                        13 -> {
                            tvLevel.text = getString(R.string.diff)
                            if (bgDrawable != null) (bgDrawable as GradientDrawable).setColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.colorHard
                                )
                            )
                        }
                        else -> {
                            tvLevel.text = getString(R.string.medium)
                            if (bgDrawable != null) (bgDrawable as GradientDrawable).setColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.colorEasy
                                )
                            )
                        }
                    }
                    // Any nonzero level makes the badge visible, whatever visibility the layout
                    // gives it.
                    if (song.levelId != 0) tvLevel.visibility = View.VISIBLE
                    btnWatch.setOnClickListener { _ ->
                        Intent(
                            requireContext(),
                            VideoActivity::class.java
                        ).apply {
                            putExtra("ID", song.id)
                            putExtra("URL", song.url)
                            putExtra("WORD", word)
                        }.apply { startActivity(this) }
                        // A ticket is spent only when Watch is tapped, after the video screen is
                        // started. Cancel costs nothing.
                        preferencesHelper.numTicket = ticket - 1
                        it.dismiss()
                    }
                    btnCancel.setOnClickListener { _ -> it.dismiss() }
                    // The dialog is shown only while the fragment is still attached.
                    if (!isDetached) {
                        it.show()
                    }
                }
            } else {
                // The upgrade offer appears only when the host is MainActivity, and any other host
                // gets a short toast.
                if (activity is MainActivity) {
                    AlertDialog.Builder(requireContext()).setTitle(R.string.title_no_ticket)
                        .setMessage(R.string.upgrade_views_videos)
                        .setPositiveButton(R.string.title_upgrade) { _, _ ->
                            val upgradeBSDFragment = UpgradeBSDFragment()
                            // The upgrade sheet is added through childFragmentManager, so it
                            // belongs to this fragment.
                            upgradeBSDFragment.show(
                                childFragmentManager,
                                upgradeBSDFragment.tag
                            )
                        }
                        .setNeutralButton(R.string.action_later) { _, _ -> }
                        .setCancelable(false).show()
                } else {
                    Toast.makeText(context, R.string.message_no_ticket, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
