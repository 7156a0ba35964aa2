package com.privivik.japanese.activity.account

import android.view.View
import android.widget.TextView
import com.privivik.japanese.R
import com.privivik.japanese.start.AppHost
import com.privivik.japanese.start.AppHostRunner
import com.privivik.japanese.utils.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Jobs 44 and 46: premium on Play, diamonds from rewarded videos. */
@RunWith(AppHostRunner::class)
class PremiumJobsTest {
    private val host by lazy { AppHost() }

    @Test
    fun aPlayPurchaseThatBillingDoesNotCompleteLeavesTheAppFree() {
        host.firstRun()
        host.tap(text = "Upgrade now")
        host.tap(R.id.btnUpgrade1)
        val prefs = PreferencesHelper(host.app)
        // the billing stand-in offers no products to buy: the flow does not start and nothing turns premium
        assertEquals(host.current.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.isPremium || prefs.isPremiumDay)
        assertTrue(host.current.findViewById<View>(R.id.adView).isShown)
    }

    @Test
    fun withNoVideoToWatchTheDiamondsStayAndBuyNoDay() {
        host.firstRun()
        host.tap(R.id.action_more)
        host.tap(R.id.btn_get_diamon)
        assertEquals(host.current.getString(R.string.try_unity_later), ShadowToast.getTextOfLatestToast())
        assertEquals("0", host.current.findViewById<TextView>(R.id.num_diamon).text.toString())
        assertFalse(host.current.findViewById<View>(R.id.btn_1day).isEnabled)
    }
}
