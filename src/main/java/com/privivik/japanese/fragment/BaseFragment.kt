/*
 * Base fragment that stays registered on the default EventBus from onCreate until onDestroy and
 * forwards activity launches and analytics calls to a BaseActivity host. Settings events reach
 * onEventMainThread, which the EventBus naming convention delivers on the main thread. A
 * remove-ads event first hides a visible native ad card in the layout. The event goes on to the
 * overridable onSettingsChange only when no such card is present and visible.
 */
package com.privivik.japanese.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import de.greenrobot.event.EventBus

abstract class BaseFragment : Fragment() {
    val preferencesHelper by lazy {
        PreferencesHelper(requireContext())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration here is paired with unregistration in onDestroy, so events keep arriving
        // while the view is torn down and recreated.
        EventBus.getDefault().register(this)
    }

    override fun startActivity(intent: Intent) {
        if (activity is BaseActivity) {
            (activity as BaseActivity).isStartActivity = true
        }
        super.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (activity is BaseActivity) {
            (activity as BaseActivity).isStartActivity = true
        }
        super.startActivityForResult(intent, requestCode)

    }

    fun trackEvent(action: String, category: String, label: String) {
        if (activity is BaseActivity) {
            (activity as BaseActivity).trackEvent(action, category, label)
        }
    }

    fun trackScreen(screenName: String, screenClass: String?) {
        if (activity is BaseActivity) {
            (activity as BaseActivity).trackScreen(screenName, screenClass)
        }
    }

    /**
     * Example: on REMOVE_ADS with the card visible, the card is hidden and subclasses are not
     * told. If the card is already GONE, absent, or the view is null, onSettingsChange runs
     * instead.
     */
    fun onEventMainThread(onEvent: EventSettingHelper) {
        if (onEvent.state == EventSettingHelper.StateChange.REMOVE_ADS) {
            val adNativeCardView = view?.findViewById<CardView>(R.id.adNativeCardView)
            if (adNativeCardView != null && adNativeCardView.visibility != View.GONE) {
                adNativeCardView.visibility = View.GONE
            } else {
                onSettingsChange(onEvent)
            }
        } else {
            onSettingsChange(onEvent)
        }

    }

    /**
     * Does nothing by default; subclasses override it to react to settings changes.
     */
    open fun onSettingsChange(onEvent: EventSettingHelper) {

    }

    override fun onDestroy() {
        // Unregisters before the superclass teardown so that no event is delivered to a destroyed
        // fragment.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
