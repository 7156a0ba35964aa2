/*
 * Shows a download screen for the dictionary database picked in preferences: it starts the zip
 * download through the activity-scoped SplashViewModel and renders its progress, while a ViewPager
 * of premium feature pages auto-advances below. onViewCreated sets the localized texts, starts the
 * download, observes downloadState, then wires the pager, indicator, timer and page listener. A
 * self-restarting CountDownTimer steps the pager every three seconds, pauses while the pager is
 * touched, and is cancelled when the view or fragment is destroyed. Each page selection swaps the
 * description text to match the page.
 */
package com.privivik.japanese.fragment

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.privivik.japanese.R
import com.privivik.japanese.activity.SplashViewModel
import com.privivik.japanese.adapter.PremiumVPAdapter
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.LocaleHelper
import me.relex.circleindicator.CircleIndicator

class DownloadDatabaseFragment : BaseFragment(), ViewPager.OnPageChangeListener {

    /**
     * Scoped to the host activity, so this state, including the isUnzipping flag, is the
     * activity's view model instance rather than one owned by this fragment.
     */
    private val viewModel: SplashViewModel by activityViewModels()
    /**
     * Created in setupAutoPager; nullable so the touch listener and teardown can check it before
     * cancelling.
     */
    private var timer: CountDownTimer? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_download_database, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val positionDict = preferencesHelper.getCurrentPositionDict()
        // All strings on this screen are read through ctx, the context LocaleHelper returns for
        // MyDatabase.languageApp.
        val ctx = LocaleHelper.setLocale(requireContext(), MyDatabase.languageApp)

        requireView().findViewById<TextView>(R.id.textDescPremium).text =
            ctx.resources?.getString(R.string.desc_sync_premium)
        requireView().findViewById<TextView>(R.id.textTask).text = ctx.resources.getString(R.string.downloading_data)
        requireView().findViewById<TextView>(R.id.textMessage).text = ctx.resources.getString(
            R.string.downloading_database,
            LanguageHelper.getDictionaryName(positionDict)
        )

        val fileName = LanguageHelper.getDatabaseName(positionDict)
        viewModel.downloadZipFile(fileName)
        viewModel.downloadState.observe(viewLifecycleOwner, object : Observer<DataResource<Int>> {
            override fun onChanged(resource: DataResource<Int>) {
                // Only LOADING updates carrying a value are handled; any other status leaves the
                // screen unchanged.
                if (resource.status == DataResource.Status.LOADING && resource.data != null) {
                    val progressBar = requireView().findViewById<ContentLoadingProgressBar>(R.id.progressBar)
                    // Only refresh the UI when the progress actually changed
                    if (progressBar.progress != resource.data) {
                        progressBar.progress = resource.data!!
                        // Reaching 100 sets isUnzipping on the view model, so from then on every
                        // progress label uses the unzipping text instead of the downloading one.
                        if (resource.data!! >= 100) {
                            viewModel.isUnzipping = true
                            requireView().findViewById<TextView>(R.id.textTask).text =
                                ctx.resources.getString(R.string.download_data_success)
                            requireView().findViewById<TextView>(R.id.textMessage).text =
                                ctx.resources.getString(R.string.message_download_database_success)
                        }
                        requireView().findViewById<TextView>(R.id.textProgress).text = ctx.resources.getString(
                            if (viewModel.isUnzipping) R.string.unzipping_ else R.string.downloading_,
                            "${resource.data}%"
                        )
                        // Integer division truncates to whole megabytes: total 45,600,000 gives
                        // 45, and 50% then shows 50 * 45 / 100 = 22, i.e. "22/45MB". Progress is
                        // widened to Long before multiplying.
                        val totalMb = viewModel.total / 1000000
                        requireView().findViewById<TextView>(R.id.textProgressMb).text =
                            "${resource.data!!.toLong() * totalMb / 100}/${totalMb}MB"
                    }
                }
            }
        })

        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = PremiumVPAdapter(ctx, false)
        requireView().findViewById<CircleIndicator>(R.id.indicator)
            .setViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
        setupAutoPager()
        requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(this)
        trackEvent("download", "database", fileName)
    }

    private fun setupAutoPager() {
        // With an empty onTick, the timer acts as a three-second delay; onFinish advances the page
        // and starts it again, so it loops.
        timer = object : CountDownTimer(3000, 1000) {
            override fun onFinish() {
                var position = requireView().findViewById<ViewPager>(R.id.viewPager).currentItem
                position++
                if (position == 6) {
                    position = 0
                }
                try {
                    // Smooth scrolling is used for forward steps only, so the wrap back to page 0
                    // jumps instantly.
                    requireView().findViewById<ViewPager>(R.id.viewPager).setCurrentItem(position, position != 0)
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }

                timer!!.start()
            }

            override fun onTick(millisUntilFinished: Long) {

            }
        }
        timer!!.start()

        // Touching the pager stops auto-advance; lifting or cancelling restarts a full
        // three-second countdown.
        requireView().findViewById<ViewPager>(R.id.viewPager).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (timer != null)
                            timer!!.cancel()
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if (timer != null)
                            timer!!.start()
                    }
                }
                // Returning false leaves the event unconsumed, so the ViewPager still handles the
                // swipe itself.
                return false
            }

        })
    }

    override fun onDestroy() {
        if (timer != null)
            timer?.cancel()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Cancelling here stops onFinish from calling requireView after the view is gone.
        timer?.cancel()
        super.onDestroyView()
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        // Returns when the fragment has no context, since requireContext below would otherwise
        // throw.
        if (context == null)
            return
        val ctx = LocaleHelper.setLocale(requireContext(), MyDatabase.languageApp)
        // Each of the pages 0 to 5 maps to its own description; page 0 uses the same text set in
        // onViewCreated, and any other position leaves the text unchanged.
        when (position) {
            0 -> {
                requireView().findViewById<TextView>(R.id.textDescPremium).text =
                    ctx.resources?.getString(R.string.desc_sync_premium)
            }
            1 -> {
                requireView().findViewById<TextView>(R.id.textDescPremium).text =
                    ctx.resources?.getString(R.string.desc_premium_remove_ads)
            }
            2 -> {
                requireView().findViewById<TextView>(R.id.textDescPremium).text =
                    ctx.resources?.getString(R.string.desc_premium_camera)
            }
            3 -> {
                requireView().findViewById<TextView>(R.id.textDescPremium).text =
                    ctx.resources?.getString(R.string.desc_premium_news)
            }
            4 -> {
                requireView().findViewById<TextView>(R.id.textDescPremium).text =
                    ctx.resources?.getString(R.string.desc_premium_practive)
            }
            5 -> {
                requireView().findViewById<TextView>(R.id.textDescPremium).text =
                    ctx.resources?.getString(R.string.desc_premium_video)
            }
        }
    }
}
