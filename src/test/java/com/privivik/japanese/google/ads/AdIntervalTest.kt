/*
 * Checks when AdInterval shows an interstitial. The ad class is shadowed so that an ad is always
 * loaded and each show adds one to a shared counter. showsAfter zeroes that counter, builds a new
 * AdInterval over the same PreferencesHelper, runs one call and returns the count. Because every
 * AdInterval shares those preferences, what one call stores is seen by the next.
 */
package com.privivik.japanese.google.ads

import android.app.Application
import com.google.android.gms.ads.InterstitialAd
import com.privivik.japanese.utils.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.ref.WeakReference

// The SDK stand-in never loads an ad; here one is always loaded and each show is counted.
@Implements(InterstitialAd::class)
class ShadowLoadedInterstitialAd {
    @Implementation fun isLoaded() = true
    @Implementation fun show() { shows++ }
    companion object { var shows = 0 }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowLoadedInterstitialAd::class],
    instrumentedPackages = ["com.google.android.gms.ads"])
class AdIntervalTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * probInter is set to 1 so that no show is skipped by chance; the last check sets it to 0 and
     * expects none.
     */
    private val prefs = PreferencesHelper(context).apply { probInter = 1f }

    private fun showsAfter(call: (AdInterval) -> Unit): Int {
        ShadowLoadedInterstitialAd.shows = 0
        call(AdInterval(WeakReference(context), prefs))
        return ShadowLoadedInterstitialAd.shows
    }

    @Test
    fun anInterstitialIsShownOnceThenNotAgainWithinTheInterval() {
        assertEquals(1, showsAfter { it.showIntervalAds() })
        assertEquals(0, showsAfter { it.showIntervalAds() }) // lastTimeShowAdsInter was just stored
        // Moves the stored last show back by the whole interval plus one second, so the next call
        // falls outside the interval again.
        prefs.lastTimeShowAdsInter = System.currentTimeMillis() - prefs.intervalAdsInter - 1000
        assertEquals(1, showsAfter { it.show(1.0) })
    }

    @Test
    fun premiumUsersAndUsersWhoJustClickedAnAdGetNone() {
        prefs.isPremium = true
        assertEquals(0, showsAfter { it.showIntervalAds() })
        prefs.isPremium = false
        prefs.timeEnd = System.currentTimeMillis() + 60000 // a premium day running
        assertEquals(0, showsAfter { it.showIntervalAds() })
        prefs.timeEnd = 0
        prefs.time = System.currentTimeMillis() - 1000 // the adpress window after a click
        assertEquals(0, showsAfter { it.showIntervalAds() })
        prefs.time = 0
        prefs.probInter = 0f
        assertEquals(0, showsAfter { it.showIntervalAds() })
    }
}
