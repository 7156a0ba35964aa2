/*
 * Runs BillingRepository's startup check under Robolectric and reads what it reports through
 * onCheckPremiumSuccess. premiumAfterStartupCheck sets a handler that stores the flag and releases
 * a latch. It then starts the connections, runs the main looper, waits for the report and ends the
 * connections.
 */
package com.privivik.japanese.google.billing

import android.app.Application
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BillingRepositoryTest {
    /**
     * Test purchases are set on BillingClient itself, not on one client, so they are cleared after
     * each test so that none carry over into the next.
     */
    @After
    fun noTestPurchases() = BillingClient.setTestPurchases(null)

    /** Runs the startup check and returns what it reported as premium. */
    private fun premiumAfterStartupCheck(): Boolean? {
        val done = CountDownLatch(1)
        var premium: Boolean? = null
        val repository = BillingRepository.getInstance(RuntimeEnvironment.getApplication())
        repository.setIBillingHandler(object : IBillingHandler {
            override fun onPurchasesUpdated(purchaseState: Int) {}
            override fun onSyncPremium(receipt: String, signature: String) {}
            override fun onCheckSubscriptionSupport(isSubscriptionSupported: Boolean) {}
            override fun onBillingError(errorCode: Int, isPurchasesUpdated: Boolean) {}
            override fun onCheckPremiumSuccess(isPremium: Boolean) {
                premium = isPremium
                done.countDown()
            }
        })
        repository.startDataSourceConnections()
        // Runs what was posted to the main thread so that the check can report; the wait below
        // then fails the test if no report came within 5 s.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(done.await(5, TimeUnit.SECONDS))
        repository.endDataSourceConnections()
        return premium
    }

    @Test
    fun withoutPurchasesTheStartupCheckFindsNoPremium() {
        assertEquals(false, premiumAfterStartupCheck())
    }

    @Test
    fun aBoughtPurchaseWhoseSignatureCannotBeVerifiedGivesNoPremium() {
        // A purchase with purchaseState 0 and a signature that does not verify, for which the
        // check must still report no premium.
        BillingClient.setTestPurchases(listOf(Purchase(
            """{"productId":"com.privivik.japanese.monthly","purchaseState":0,"purchaseToken":"t","autoRenewing":true}""",
            "c2lnbmF0dXJl")))
        assertEquals(false, premiumAfterStartupCheck())
    }
}
