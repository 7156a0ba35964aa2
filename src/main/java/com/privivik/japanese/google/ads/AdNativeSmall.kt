/*
 * Loads a small native ad into a TemplateView held by a weak reference, so the view can be
 * collected while the loader lives on. loadNativeSmall applies the same random, hide-window and
 * premium gate as the medium ad, but with probBanner. It builds one AdLoader on first use and
 * sends a request on every call that passes the gate. The loader's listeners style and fill the
 * template, keep the newest ad and destroy the previous one. They also report the template height
 * to the caller after layout and reload once the ad is closed.
 */
package com.privivik.japanese.google.ads

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewTreeObserver

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.listener.AdsCallback
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.convertDpToPixel
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import com.privivik.japanese.view.nativeads.NativeTemplateStyle
import com.privivik.japanese.view.nativeads.TemplateView

import de.greenrobot.event.EventBus

import java.lang.ref.WeakReference
import java.util.Random

class AdNativeSmall(private val context: Context, private val preferencesHelper: PreferencesHelper, var template: WeakReference<TemplateView>) {
    private var adLoader: AdLoader? = null
    /**
     * The ad currently shown; it is destroyed when a newer one replaces it.
     */
    private var mNativeAd: UnifiedNativeAd? = null

    /**
     * Ads stay hidden until preferencesHelper.time plus adpress has passed; onAdClicked sets time.
     */
    private fun isHideAds(): Boolean {
        val lastTimeShowAds = preferencesHelper.time
        val adPress = preferencesHelper.adpress
        val endTime = lastTimeShowAds + adPress
        val now = System.currentTimeMillis()
        return now < endTime
    }

    fun loadNativeSmall(adsCallback: AdsCallback?) {
        val random = Random()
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

        // Shows with chance about probBanner times percent; percent stays 1.0 when
        // CalculatorPercent throws.
        val checkProp = preferencesHelper.probBanner * percent
        if (checkProp < random.nextFloat() || isHideAds() || preferencesHelper.isPremiumDay || preferencesHelper.isPremium) {
            val view = template.get()
            // Only the ad view is hidden, and only if the template is still alive; no callback is
            // told a height.
            view?.findViewById<UnifiedNativeAdView?>(R.id.native_ad_view)?.visibility = View.GONE
            return
        }

        if (adLoader == null) {
            // The listeners are built once and keep the adsCallback of this first building call;
            // later calls only send new requests.
            adLoader = AdLoader.Builder(context, preferencesHelper.nativeSmall)
                    .forUnifiedNativeAd { unifiedNativeAd ->
                        val styles = NativeTemplateStyle.Builder().withMainBackgroundColor(ColorDrawable(Color.WHITE)).build()
                        template.get()?.setStyles(styles)
                        template.get()?.setNativeAd(unifiedNativeAd)
                        // The template already holds the new ad, so destroying the previous one
                        // here frees it without leaving the view empty.
                        mNativeAd?.destroy()
                        mNativeAd = unifiedNativeAd
                    }
                    .withAdListener(object : AdListener() {
                        override fun onAdLoaded() {
                            // Premium is checked again when the load completes, not only at
                            // request time.
                            if (preferencesHelper.isPremium) {
                                template.get()?.findViewById<UnifiedNativeAdView?>(R.id.native_ad_view)?.visibility = View.GONE
                            } else {
                                template.get()?.findViewById<UnifiedNativeAdView>(R.id.native_ad_view)?.visibility = View.VISIBLE
                            }

                            if (adsCallback != null) {
                                // The height is read after the next layout pass, so it reflects
                                // the filled ad.
                                template.get()?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                                    override fun onGlobalLayout() {
                                        template.get()?.requestLayout()
                                        adsCallback.updateLayoutWithBanner(template.get()?.height
                                                ?: context.convertDpToPixel(60f).toInt())
                                        // The listener removes itself, so each one reports the
                                        // height only once.
                                        template.get()?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                                    }

                                })
                            }
                        }

                        override fun onAdClicked() {
                            template.get()?.findViewById<UnifiedNativeAdView>(R.id.native_ad_view)?.visibility = View.GONE
                            EventBus.getDefault().post(EventSettingHelper(EventSettingHelper.StateChange.REMOVE_ADS))
                            preferencesHelper.time = System.currentTimeMillis()
                            // Reports height 0 so the caller can reclaim the space of the hidden
                            // ad.
                            adsCallback?.updateLayoutWithBanner(0)
                            if (context is BaseActivity) {
                                (context as BaseActivity).trackEvent("click", "ads", "native-small-banner")
                            }
                        }

                        override fun onAdClosed() {
                            // Reloads through the full gate, so a hide window or premium status
                            // set in the meantime still blocks the ad.
                            loadNativeSmall(adsCallback)
                        }
                    })
                    .build()
        }
        // Unlike the medium ad, there is no cache or in-flight check: each call that passes the
        // gate sends a new request.
        adLoader?.loadAd(AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build())
    }
}
