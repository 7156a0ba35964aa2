/*
 * Base bottom sheet that routes activity launches and analytics calls through its host when the
 * host is a BaseActivity, and skips that host work for any other host.
 */
package com.privivik.japanese.fragment

import android.content.Intent
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.utils.PreferencesHelper

abstract class BaseBSDialogFragment : BottomSheetDialogFragment() {
    override fun startActivity(intent: Intent) {
        // Flags the host (isStartActivity = true) before launching; hosts that are not a
        // BaseActivity launch without the flag.
        if (activity is BaseActivity) {
            (activity as BaseActivity).isStartActivity = true
        }
        super.startActivity(intent)
    }

    /**
     * Marks the host the same way as startActivity does, so launches that expect a result are
     * flagged too.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (activity is BaseActivity) {
            (activity as BaseActivity).isStartActivity = true
        }
        super.startActivityForResult(intent, requestCode)
    }

    /**
     * If the host is not a BaseActivity, the event is dropped without an error.
     */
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
     * Built on first access from requireContext, so it has to be read only while the sheet is
     * attached.
     */
    val preferencesHelper by lazy {
        PreferencesHelper(requireContext())
    }
}
