package com.privivik.japanese.google.ads

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.privivik.japanese.listener.NativeAdsCallback
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import de.greenrobot.event.EventBus
import java.lang.ref.WeakReference

/**
 * One loader and one cached ad for the whole process. nativeAdsCallback belongs to whoever set it
 * last.
 */
object AdNativeLoader {

    private var adLoader: AdLoader? = null

    private var nativeAds: UnifiedNativeAd? = null

    var nativeAdsCallback: NativeAdsCallback? = null

    private var lastRequestAds: Long = 0

    fun loadAd(context: WeakReference<Context>, idNativeMedium: String) {
        // Built once with the first Context and ad unit id; later calls reuse it and ignore a
        // different idNativeMedium.
        if(adLoader == null) {
            adLoader = AdLoader.Builder(context.get(), idNativeMedium)
                    .forUnifiedNativeAd { ad ->
                        nativeAdsCallback?.onLoaded(ad)
                        nativeAds = ad
                        // Age is measured from when the ad arrived, not from when it was
                        // requested.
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
            // Skips while a request is outstanding. Each request asks for exactly one ad.
            if(!adLoader!!.isLoading) {
                adLoader!!.loadAds(AdRequest.Builder()
                        .addTestDevice("YOUR_TEST_DEVICE_ID")
                        .build(), 1)
            }
        }
    }

}
