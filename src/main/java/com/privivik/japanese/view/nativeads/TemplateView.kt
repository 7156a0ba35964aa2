/*
 * Wraps a native ad view in a frame layout. The init block puts a padded headline text view inside
 * the ad view and hides it. setStyles can swap the ad view's background. setNativeAd fills the
 * headline, registers it as the ad's headline view, binds the ad and only then shows the ad view.
 */
package com.privivik.japanese.view.nativeads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.privivik.japanese.R

/**
 * A small native ad: an ad view (id native_ad_view) showing the ad's headline. It stays hidden
 * until an ad is set.
 */
class TemplateView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val nativeAdView = UnifiedNativeAdView(context)
    private val headline = TextView(context)

    init {
        nativeAdView.id = R.id.native_ad_view
        nativeAdView.visibility = View.GONE
        val pad = (8 * resources.displayMetrics.density).toInt()
        headline.setPadding(pad, pad, pad, pad)
        nativeAdView.addView(headline, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(nativeAdView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setStyles(styles: NativeTemplateStyle?) {
        styles?.mainBackgroundColor?.let { nativeAdView.background = it }
    }

    fun setNativeAd(nativeAd: UnifiedNativeAd?) {
        // A null ad leaves the view hidden and unchanged.
        nativeAd ?: return
        headline.text = nativeAd.headline
        // The headline view is assigned before setNativeAd so the ad view has its asset view when
        // the ad is bound.
        nativeAdView.headlineView = headline
        nativeAdView.setNativeAd(nativeAd)
        nativeAdView.visibility = View.VISIBLE
    }
}
