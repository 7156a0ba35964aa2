/*
 * A bottom-sheet dialog that shows the stored diamond balance and lets the user spend 5, 15 or 35
 * diamonds on 1, 3 or 7 days added to preferencesHelper.timeEnd, or ask the host to show a
 * rewarded video. Each purchase deducts the cost, extends timeEnd from whichever is later of now
 * and the current end, redraws through setupDiamondLayout and posts REMOVE_ADS on the default
 * EventBus. The fragment is registered on the bus from onCreate to onDestroy and redraws when a
 * REWARDED_VIDEO event arrives while its view exists.
 */
package com.privivik.japanese.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.privivik.japanese.R
import com.privivik.japanese.listener.AdsEventCallback
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import de.greenrobot.event.EventBus
import java.text.SimpleDateFormat
import java.util.Locale

class RewardBSDF : BaseBSDialogFragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_reward, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatButton>(R.id.btn_get_diamon).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_1day).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_3day).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_7day).setOnClickListener(this)
        val borderTop = requireView().findViewById<View>(R.id.borderTop)
        borderTop.visibility = View.INVISIBLE
        setupDiamondLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_get_diamon -> {
                // Only a host context implementing AdsEventCallback is asked; otherwise the tap
                // does nothing, and the balance is redrawn later by the REWARDED_VIDEO event
                // rather than here.
                if (context is AdsEventCallback) (context as AdsEventCallback).onShowRewardedVideo()
            }
            R.id.btn_1day -> {
                val newDiamon = preferencesHelper.diamon - 5
                requireView().findViewById<TextView>(R.id.num_diamon).text = newDiamon.toString()
                preferencesHelper.diamon = newDiamon

                val currentTime = System.currentTimeMillis()
                val timeBuy = currentTime + DAY_MILLISECONDS
                // Remaining time is kept and added on: if timeEnd is 2 days ahead, buying 1 day
                // sets timeEnd to now plus 3 days; if timeEnd has passed, the remainder clamps to
                // 0 and the new end is now plus 1 day.
                val lastTimeActive =
                    if (preferencesHelper.timeEnd - currentTime < 0) 0L else preferencesHelper.timeEnd - currentTime
                preferencesHelper.timeEnd = timeBuy + lastTimeActive


                // Redrawing also re-evaluates which purchase buttons the lowered balance still
                // allows.
                setupDiamondLayout()
                // Other subscribers learn of the new end time through this event.
                EventBus.getDefault()
                    .post(EventSettingHelper(EventSettingHelper.StateChange.REMOVE_ADS))

            }
            R.id.btn_3day -> {
                // Same steps as the 1-day branch, with cost 15 and three days added.
                val newDiamon = preferencesHelper.diamon - 15
                requireView().findViewById<TextView>(R.id.num_diamon).text = newDiamon.toString()
                preferencesHelper.diamon = newDiamon

                val currentTime = System.currentTimeMillis()
                val timeBuy = currentTime + DAY_MILLISECONDS * 3
                val lastTimeActive =
                    if (preferencesHelper.timeEnd - currentTime < 0) 0L else preferencesHelper.timeEnd - currentTime
                preferencesHelper.timeEnd = timeBuy + lastTimeActive

                setupDiamondLayout()
                EventBus.getDefault()
                    .post(EventSettingHelper(EventSettingHelper.StateChange.REMOVE_ADS))

            }
            R.id.btn_7day -> {
                // Same steps as the 1-day branch, with cost 35 and seven days added.
                val newDiamon = preferencesHelper.diamon - 35
                requireView().findViewById<TextView>(R.id.num_diamon).text = newDiamon.toString()
                preferencesHelper.diamon = newDiamon

                val currentTime = System.currentTimeMillis()
                val timeBuy = currentTime + DAY_MILLISECONDS * 7
                val lastTimeActive =
                    if (preferencesHelper.timeEnd - currentTime < 0) 0L else preferencesHelper.timeEnd - currentTime
                preferencesHelper.timeEnd = timeBuy + lastTimeActive

                setupDiamondLayout()
                EventBus.getDefault()
                    .post(EventSettingHelper(EventSettingHelper.StateChange.REMOVE_ADS))

            }
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate, so the bus stops delivering events to this
        // instance.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }


    /**
     * Reads the view, so it may only run once the view exists.
     */
    private fun setupDiamondLayout() {

        val diamon = preferencesHelper.diamon
        requireView().findViewById<TextView>(R.id.num_diamon).text = diamon.toString()

        val currentTime = System.currentTimeMillis()
        val lastTimeActive = preferencesHelper.timeEnd
        // No premium time left: hide the end date
        if (lastTimeActive <= currentTime) {
            requireView().findViewById<TextView>(R.id.num_day_tv).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.num_day_tv).visibility = View.VISIBLE
            // For example, an end time at 14:05 on 3 March 2025 renders as "14:05 03/03/2025".
            val sdf = SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault())
            requireView().findViewById<TextView>(R.id.num_day_tv).text = getString(
                R.string.time_end_premium,
                sdf.format(lastTimeActive)
            )
        }


        // These thresholds match the costs charged in onClick, so a button is enabled only when
        // the balance covers its price.
        requireView().findViewById<AppCompatButton>(R.id.btn_1day).isEnabled = diamon >= 5
        requireView().findViewById<AppCompatButton>(R.id.btn_3day).isEnabled = diamon >= 15
        requireView().findViewById<AppCompatButton>(R.id.btn_7day).isEnabled = diamon >= 35
    }

    /**
     * The greenrobot EventBus delivers to methods of this name on the main thread.
     */
    fun onEventMainThread(event: EventSettingHelper) {
        when (event.state) {
            EventSettingHelper.StateChange.REWARDED_VIDEO -> {
                // The fragment stays registered after its view is destroyed, so the view is
                // checked first.
                if (view != null) setupDiamondLayout()
            }
            else -> {
            }
        }
    }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 milliseconds.
         */
        private const val DAY_MILLISECONDS = 86400000L
    }
}
