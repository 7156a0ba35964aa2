package com.privivik.japanese.google.ads

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView

/**
 * A null ad leaves the view untouched. Each asset view is cast to a fixed widget type, so the
 * layout must supply matching widgets.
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
