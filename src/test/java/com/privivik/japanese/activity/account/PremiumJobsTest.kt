package com.privivik.japanese.activity.account

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.privivik.japanese.R
import com.privivik.japanese.activity.MainActivity
import com.privivik.japanese.activity.OrderActivity
import com.privivik.japanese.start.AppHost
import com.privivik.japanese.start.AppHostRunner
import com.privivik.japanese.utils.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/**
 * Premium on Play, premium ordered by bank transfer or cash on delivery as the location found at
 * start offers it, diamonds from rewarded videos.
 */
@RunWith(AppHostRunner::class)
class PremiumJobsTest {
    private val host by lazy { AppHost() }
    private val prefs by lazy { PreferencesHelper(host.app) }

    @Test
    fun aPlayPurchaseThatBillingDoesNotCompleteLeavesTheAppFree() {
        host.firstRun()
        host.tap(text = "Upgrade now")
        // the upgrade sheet's feature pictures load
        assertTrue(host.report(), host.runUntil {
            host.shownViews().filter { it.id == R.id.image }.let { it.isNotEmpty() && it.all { (it as ImageView).drawable != null } }
        })
        host.tap(R.id.btnUpgrade1)
        host.tap(R.id.btnGoogle)
        // the billing stand-in offers no products to buy: the flow does not start and nothing turns premium
        assertEquals(host.current.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.isPremium || prefs.isPremiumDay)
        assertTrue(host.current.findViewById<View>(R.id.adView).isShown)
    }

    @Test
    fun anOrderByBankTransferIsRecordedAndFoundInTheMoreTabWithoutMakingThePremium() {
        host.firstRun()
        host.tap(text = "Upgrade now")
        host.tap(R.id.btnUpgrade1)
        host.tap(R.id.btnOrder)
        assertTrue(host.runUntil { host.current is OrderActivity })
        host.type(R.id.inputName, "Nguyen An")
        host.type(R.id.inputEmail, "an@example.com")
        host.type(R.id.inputPhone, "0912345678")
        host.tap(R.id.btnOrder)
        // the server took the order: the form gives way to the payment guide
        assertTrue(host.report(), host.runUntil { host.current.findViewById<WebView>(R.id.webView).isShown })
        assertTrue(prefs.orderId > 0)
        // back on the main screen, the user looks for the order in the More tab
        host.current.onBackPressed()
        assertTrue(host.runUntil { host.current is MainActivity })
        host.tap(R.id.action_more)
        host.tap(text = host.current.getString(R.string.your_order))
        assertTrue(host.report(), host.runUntil { "OrderInfoFragment" in host.fragments() })
        assertTrue(host.texts().containsAll(listOf("Nguyen An", "0912345678", "an@example.com", "banking")))
        assertFalse(prefs.isPremium)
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

    /** The payment methods that the upgrade sheet offers for the forever plan, or null when it goes straight to Play. */
    private fun paymentMethods(): List<String>? {
        if ("Upgrade now" in host.texts()) host.tap(text = "Upgrade now")
        host.tap(R.id.btnUpgrade1)
        if ("Google Play" !in host.texts()) return null
        host.tap(R.id.btnOrder)
        assertTrue(host.runUntil { host.current is OrderActivity })
        return listOf(R.id.rbBank, R.id.rbCOD).filter { host.current.findViewById<View>(it).isShown }
            .map { host.current.resources.getResourceEntryName(it) }
    }

    @Test
    fun theLocationFoundAtStartOffersTheOrderWithCashOnDelivery() {
        host.firstRun()
        // the lookup that the app starts with places this device in Vietnam
        assertTrue(host.runUntil { prefs.countryPremium == "VN" })
        assertEquals(listOf("rbBank", "rbCOD"), paymentMethods())
    }

    @Test
    fun outsideVietnamAndJapanOnlyPlayIsOfferedAndInJapanTheOrderHasNoCashOnDelivery() {
        host.firstRun()
        assertTrue(host.runUntil { prefs.countryPremium == "VN" })
        prefs.countryPremium = "US"
        assertEquals(null, paymentMethods())
        prefs.countryPremium = "JP"
        assertEquals(listOf("rbBank"), paymentMethods())
    }
}
