/*
 * Decides whether to show a native ad in a card and, if so, fills a UnifiedNativeAdView with it.
 * loadNativeAds first applies a random gate scaled by install age, and skips ads during a hide
 * window or premium status. It then either reuses an ad loaded under a minute ago or asks the
 * single shared AdLoader for one. The loader's listeners fill the card and view stored from the
 * latest call and record the load time. On a click they start a new hide window.
 */
package com.privivik.japanese.google.ads

import android.content.Context
import android.content.pm.PackageManager
import android.view.View

import androidx.cardview.widget.CardView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.listener.NativeAdsCallback
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.eventbust.EventSettingHelper

import de.greenrobot.event.EventBus

import java.util.Random

class AdNativeMedium(private val context: Context, private val preferencesHelper: PreferencesHelper) {

    private var adLoader: AdLoader? = null
    /**
     * Last loaded ad, shown again by loadNativeAds while lastRequestAds says it is under 60
     * seconds old.
     */
    private var nativeAds: UnifiedNativeAd? = null
    private var currentCardView: CardView? = null
    private var currentAdView: UnifiedNativeAdView? = null
    /**
     * Starts at 0 and nativeAds starts null, so the first call that passes the gate always sends a
     * request.
     */
    private var lastRequestAds: Long = 0
    var nativeAdsCallback: NativeAdsCallback? = null

    /**
     * True while now is before preferencesHelper.time plus adpress; for example time 1000 and
     * adpress 500 hide ads until 1500. onAdLeftApplication sets time, so a click opens this
     * window.
     */
    private fun isHideAds(): Boolean {
        val lastTimeShowAds = preferencesHelper.time
        val adPress = preferencesHelper.adpress
        val endTime = lastTimeShowAds + adPress
        val now = System.currentTimeMillis()
        return now < endTime
    }

    fun loadNativeAds(cardViewAds: CardView?, adView: UnifiedNativeAdView?) {
        val random = Random()
        // Stays 1.0 if CalculatorPercent throws, so the full stored probability applies.
        var percent = 1.0f
        try {
            percent = CalculatorPercent.getPercent(context)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        }

        val checkProp = preferencesHelper.probBannerNative * percent
        // nextFloat lies in [0,1), so the ad shows with chance about checkProp: probBannerNative
        // 0.5 with percent 0.2 gives 0.1. Failing the gate, or any hide or premium flag, hides the
        // card and leaves the loader and cache untouched.
        if (checkProp < random.nextFloat() || isHideAds() || preferencesHelper.isPremiumDay || preferencesHelper.isPremium) {
            cardViewAds?.visibility = View.GONE
            return
        }

        // The loader is built only once, so its listener fills the card and view from the latest
        // call, which are kept in fields.
        currentCardView = cardViewAds
        currentAdView = adView
        if (adLoader == null) {
            val videoOptions = VideoOptions.Builder()
                    .setStartMuted(true)
                    .build()

            val adOptions = NativeAdOptions.Builder()
                    // Methods in the NativeAdOptions.Builder class can be used here to specify
                    // individual options settings.
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .setVideoOptions(videoOptions)
                    .build()

            adLoader = AdLoader.Builder(context, preferencesHelper.nativeMedium)
                    .forUnifiedNativeAd(object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
                        override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
                            // The callback hears of the ad only when the loader reports it is no
                            // longer loading.
                            if (!adLoader!!.isLoading) {
                                nativeAdsCallback?.onLoaded(unifiedNativeAd)
                            }

                            val cardView = currentCardView
                            val nativeAdView = currentAdView
                            // If the latest call passed a null card or view, the ad is not cached
                            // here, though lastRequestAds is still updated.
                            if (cardView != null && nativeAdView != null) {
                                nativeAdView.populateNativeAdView(unifiedNativeAd)
                                nativeAds = unifiedNativeAd
                                cardView.visibility = View.VISIBLE
                            }

                            lastRequestAds = System.currentTimeMillis()
                        }
                    })
                    .withAdListener(object : AdListener() {
                        override fun onAdLeftApplication() {
                            super.onAdLeftApplication()
                            EventBus.getDefault().post(EventSettingHelper(EventSettingHelper.StateChange.REMOVE_ADS))
                            // Stamps the start of the hide window that isHideAds checks.
                            preferencesHelper.time = System.currentTimeMillis()
                            nativeAdsCallback?.onClickAds()
                            if (context is BaseActivity) {
                                (context as BaseActivity).trackEvent("click", "ads", "native")
                            }
                        }
                    })
                    .withNativeAdOptions(adOptions)
                    .build()

        }

        // A cached ad younger than 60 seconds is shown again instead of requesting a new one: an
        // ad loaded 45 s ago is reused, one loaded 61 s ago is not.
        if (nativeAds != null && (System.currentTimeMillis() - lastRequestAds) < (  60 * 1000 )) {
            nativeAdsCallback?.onLoaded(nativeAds!!)
            if (cardViewAds != null && adView != null) {
                adView.populateNativeAdView(nativeAds)
                cardViewAds.visibility = View.VISIBLE
            }
        } else if (!adLoader!!.isLoading) {
            // Requests a single ad.
            adLoader!!.loadAds(AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build(), 1)
        }
    }
}
