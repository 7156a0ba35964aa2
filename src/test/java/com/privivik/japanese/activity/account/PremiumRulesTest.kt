/*
 * Checks the premium gate through the app host. A free user sees the premium-only notice on the
 * lock-screen switch. Diamonds spent on the 3-day and then the 1-day pack give premium time that
 * adds up, and that time lets the lock-screen setting move on to its permission request.
 */
package com.privivik.japanese.activity.account

import android.view.View
import android.widget.TextView
import com.privivik.japanese.R
import com.privivik.japanese.activity.SettingsActivity
import com.privivik.japanese.start.AppHost
import com.privivik.japanese.start.AppHostRunner
import com.privivik.japanese.start.drawer
import com.privivik.japanese.utils.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The premium rules: diamonds buy premium days, and premium-only features stay closed to a free user. */
@RunWith(AppHostRunner::class)
class PremiumRulesTest {
    private val host by lazy { AppHost() }
    private val prefs by lazy { PreferencesHelper(host.app) }
    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private val day = 24 * 3600_000L

    /**
     * Taps the lock-screen switch and returns every text then shown, so callers can look for
     * either the premium notice or the permission request.
     */
    private fun openLockScreenSetting(): List<String> {
        host.drawer(R.string.title_customize)
        host.runUntil { host.current is SettingsActivity }
        host.tap(R.id.switchLockScreen)
        return host.texts()
    }

    @Test
    fun theLockScreenIsPremiumOnlyWhileBillingFindsNoPurchase() {
        host.firstRun()
        assertFalse(prefs.isPremium)
        assertTrue(openLockScreenSetting().contains(host.current.getString(R.string.premium_only)))
    }

    @Test
    fun diamondsBuyPremiumDaysThatAddUpAndOpenPremiumFeatures() {
        // Set before firstRun so the More tab shows 20 diamonds from its first display.
        prefs.diamon = 20
        host.firstRun()
        host.tap(R.id.action_more)
        val diamonds = { host.current.findViewById<TextView>(R.id.num_diamon).text.toString() }
        assertEquals("20", diamonds())
        assertFalse(host.current.findViewById<View>(R.id.btn_7day).isEnabled)
        host.tap(R.id.btn_3day)
        // 20 minus the 3-day pack leaves 5, so that pack costs 15; with 5 left the 3-day button is
        // disabled and the 1-day pack takes the rest.
        assertEquals("5", diamonds())
        assertFalse(host.current.findViewById<View>(R.id.btn_3day).isEnabled)
        assertTrue(host.current.findViewById<View>(R.id.num_day_tv).isShown)
        host.tap(R.id.btn_1day)
        assertEquals(0, prefs.diamon)
        // the unused days carry over: 3 + 1
        assertEquals(4 * day.toDouble(), (prefs.timeEnd - System.currentTimeMillis()).toDouble(), 60_000.0)
        host.tap(R.id.action_search)
        // past the premium check: the lock screen asks for the overlay permission that it needs
        val shown = openLockScreenSetting()
        assertFalse(shown.contains(host.current.getString(R.string.premium_only)))
        assertTrue(shown.contains(host.current.getString(R.string.permission_appear_on_top)))
    }
}
