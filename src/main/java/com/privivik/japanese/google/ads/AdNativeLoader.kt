/*
 * Keeps one native ad loader and the most recent native ad in a process-wide object, reloading at
 * most once a minute, and fills a UnifiedNativeAdView from a loaded ad. loadAd builds the loader
 * on first use, then requests a single ad whenever nothing is cached or the cache has aged. Each
 * arrival goes to nativeAdsCallback and replaces the cache. A click on a native ad broadcasts the
 * same ads-removal event as the other ad types.
 */
package com.privivik.japanese.google.ads

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.privivik.japanese.listener.NativeAdsCallback
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import de.greenrobot.event.EventBus
import java.lang.ref.WeakReference

object AdNativeLoader {

    /**
     * Built once with the first context passed to loadAd; later calls reuse it, and the context
     * they pass is not used.
     */
    private var adLoader: AdLoader? = null

    /**
     * Written on each arrival and only null-checked here; together with lastRequestAds it decides
     * whether loadAd requests again.
     */
    private var nativeAds: UnifiedNativeAd? = null

    /**
     * Set by whoever wants new ads; when null, ads are still cached but no one is told.
     */
    var nativeAdsCallback: NativeAdsCallback? = null

    /**
     * Time of the last arrival rather than of the request, so the minute is counted from when an
     * ad came in.
     */
    private var lastRequestAds: Long = 0

    fun loadAd(context: WeakReference<Context>, idNativeMedium: String) {
        if(adLoader == null) {
            adLoader = AdLoader.Builder(context.get(), idNativeMedium)
                    .forUnifiedNativeAd { ad ->
                        nativeAdsCallback?.onLoaded(ad)
                        nativeAds = ad
                        lastRequestAds = System.currentTimeMillis()
                    }
                    .withAdListener(object : AdListener() {
                        override fun onAdLeftApplication() {
                            super.onAdLeftApplication()
                            EventBus.getDefault().post(EventSettingHelper(EventSettingHelper.StateChange.REMOVE_ADS))
                        }
                    })
                    .withNativeAdOptions(
                            NativeAdOptions.Builder()
                                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                                    .setVideoOptions(VideoOptions.Builder()
                                            .setStartMuted(true)
                                            .build())
                                    .build())
                    .build()
        }
        // Reload when nothing is cached or the cached ad is older than a minute
        if(nativeAds == null || (System.currentTimeMillis() - lastRequestAds >= 60000)) {
            // Avoids a second request while one is in flight, and loadAds asks for one ad. If an
            // ad arrived at t=0, a call at 59999 ms reuses it and one at 60000 ms reloads.
            if(!adLoader!!.isLoading) {
                adLoader!!.loadAds(AdRequest.Builder()
                        .addTestDevice("YOUR_TEST_DEVICE_ID")
                        .build(), 1)
            }
        }
    }

}

/**
 * Java-callable form taking the view as a parameter; JvmName gives it a separate JVM name, since
 * the extension would otherwise compile to the same signature.
 */
@JvmName("populateNativeAdViewOf")
fun populateNativeAdView(adView: UnifiedNativeAdView, nativeAd: UnifiedNativeAd?) = adView.populateNativeAdView(nativeAd)

/**
 * The headline, body and call-to-action views must be a TextView, a TextView and a Button, because
 * they are cast without checks; a null ad leaves the view unchanged.
 */
fun UnifiedNativeAdView.populateNativeAdView(nativeAd: UnifiedNativeAd?) {
    if (nativeAd == null) return
    (headlineView as TextView).text = nativeAd.headline
    (this.bodyView as TextView).text = nativeAd.body
    (this.callToActionView as Button).text = nativeAd.callToAction

    val icon = nativeAd.icon

    // Missing optional assets use INVISIBLE rather than GONE, so the layout keeps their space and
    // does not shift between ads.
    if (icon == null) {
        this.iconView.visibility = View.INVISIBLE
    } else {
        (this.iconView as ImageView).setImageDrawable(icon.drawable)
        this.iconView.visibility = View.VISIBLE
    }

    if (nativeAd.price == null) {
        this.priceView.visibility = View.INVISIBLE
    } else {
        this.priceView.visibility = View.VISIBLE
        (this.priceView as TextView).text = nativeAd.price
    }

    if (nativeAd.store == null) {
        this.storeView.visibility = View.INVISIBLE
    } else {
        this.storeView.visibility = View.VISIBLE
        (this.storeView as TextView).text = nativeAd.store
    }

    if (nativeAd.starRating == null) {
        this.starRatingView.visibility = View.INVISIBLE
    } else {
        (this.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
        this.starRatingView.visibility = View.VISIBLE
    }

    if (nativeAd.advertiser == null) {
        this.advertiserView.visibility = View.INVISIBLE
    } else {
        (this.advertiserView as TextView).text = nativeAd.advertiser
        this.advertiserView.visibility = View.VISIBLE
    }

    // This method tells the Google Mobile Ads SDK that you have finished populating your
    // native ad view with this native ad.
    this.setNativeAd(nativeAd)
}
