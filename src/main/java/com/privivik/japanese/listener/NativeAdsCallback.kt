package com.privivik.japanese.listener

import com.google.android.gms.ads.formats.UnifiedNativeAd

/**
 * A native ad arrived (or a recent cached one is reused), or it was clicked.
 */
interface NativeAdsCallback {
    fun onLoaded(nativeAd: UnifiedNativeAd)
    fun onClickAds()
}
