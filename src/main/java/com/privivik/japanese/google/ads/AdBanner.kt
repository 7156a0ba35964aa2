/*
 * Decides at random whether to show an anchored adaptive banner and, if so, builds and loads an
 * AdView sized to the container. Premium flags and a post-click hide window suppress the banner
 * both before the request and again when the ad arrives. Once loaded, the view is put into the
 * container and the container's height is reported through AdsCallback. A click clears that
 * height, records the click time and broadcasts an ads-removal event.
 */
package com.privivik.japanese.google.ads

import android.content.Context
import android.content.pm.PackageManager
import android.util.DisplayMetrics
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.listener.AdsCallback
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import de.greenrobot.event.EventBus
import java.util.Random

class AdBanner(internal val context: Context, internal val preferencesHelper: PreferencesHelper) {
    /**
     * Returns the AdView whose load was started, or null after emptying the container when the
     * banner is skipped; the view reaches the screen only from onAdLoaded.
     */
    fun banner(layoutAds: FrameLayout, adsCallback: AdsCallback?): AdView? {
        val random = Random()
        // Stays at 1 when CalculatorPercent.getPercent throws, so the stored probability is then
        // used unscaled.
        var percent: Float = 1f
        try {
            percent = CalculatorPercent.getPercent(context)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        }
        // Skips when the scaled probability is below the draw. With probBanner 0.5 and percent 0.8
        // the threshold is 0.4, so a draw of 0.6 skips and 0.3 shows, and roughly 40% of calls go
        // on.
        if ((preferencesHelper.probBanner * percent < random.nextFloat())
                || isHideBanner()
                || preferencesHelper.isPremiumDay
                || preferencesHelper.isPremium) {
            layoutAds.removeAllViews()
            return null
        } else {
            val lp2 = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            val view = AdView(context)
            view.layoutParams = lp2
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val density = outMetrics.density

            // Fall back to the screen width when the container has not been laid out yet
            var adWidthPixels = layoutAds.width.toFloat()
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }

            // Converts pixels to dp for the adaptive size call; for example, 1080 px at density
            // 2.75 gives 392.7, which is truncated to 392.
            val adWidth = (adWidthPixels / density).toInt()
            val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
            view.adSize = adSize
            view.adUnitId = preferencesHelper.idBanner
            val adRequest = AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .build()
            view.loadAd(adRequest)
            view.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // Checks the hide and premium flags again because they may have changed while
                    // the ad loaded; if any is set, the container is left empty.
                    if (!isHideBanner() && !preferencesHelper.isPremium && !preferencesHelper.isPremiumDay) {
                        layoutAds.removeAllViews()
                        layoutAds.addView(view)
                    } else {
                        layoutAds.removeAllViews()
                    }
                    val vto = layoutAds.viewTreeObserver
                    // Waits for the next layout pass so the reported height includes the added
                    // banner, and unregisters itself so it reports once per load.
                    vto?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            layoutAds.requestLayout()
                            adsCallback?.updateLayoutWithBanner(layoutAds.height)
                            layoutAds.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    })
                }

                override fun onAdLeftApplication() {
                    super.onAdLeftApplication()
                    EventBus.getDefault().post(EventSettingHelper(EventSettingHelper.StateChange.REMOVE_ADS))
                    // Tells the host to drop the space kept for the banner; the stored click time
                    // makes isHideBanner true on the next calls.
                    adsCallback?.updateLayoutWithBanner(0)
                    preferencesHelper.time = System.currentTimeMillis()
                    if(context is BaseActivity) {
                        context.trackEvent("click", "ads", "banner")
                    }
                }
            }
            return view
        }
    }

    // Ads stay hidden for a while after the user clicked one
    internal fun isHideBanner(): Boolean {
        // Example: a click stored at time T with adpress 60000 hides banners until T + 60000 ms.
        val time = preferencesHelper.time
        return System.currentTimeMillis() < time + preferencesHelper.adpress
    }


}
