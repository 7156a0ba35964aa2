/*
 * Shows a bottom sheet holding a native ad and a close button, and its companion decides whether
 * such a sheet may be shown at all. loadAd requests one ad and stores it in the shared companion
 * field nativeAd, which initUi later binds into the sheet's ad view. showAble returns true only
 * when that field is set, the user has neither premium flag, a cooldown since the last ad click
 * has passed, and a random draw falls within a weighted probability. A click that leaves the app
 * stamps the click time that the cooldown reads.
 */
package com.privivik.japanese.fragment

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.google.ads.populateNativeAdView
import com.privivik.japanese.google.ads.CalculatorPercent
import com.privivik.japanese.utils.PreferencesHelper
import java.util.Random

class BackBSFragment : BottomSheetDialogFragment(), View.OnClickListener {

    /**
     * Runs when the close button is pressed, before the sheet is dismissed; if it is null, closing
     * only dismisses the sheet.
     */
    var confirmCallback: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_back_b_s, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUi reads views through requireView, which works only after onCreateView has returned
        // a view, so it has to be called from here.
        initUi()
    }

    private fun initUi() {
        requireView().findViewById<AppCompatButton>(R.id.btnClose).setOnClickListener(this)

        // The asset views are registered on the ad view before population, so the ad's headline,
        // media, icon and other assets each have a view to be bound into.
        requireView().findViewById<UnifiedNativeAdView>(R.id.ad_view).apply {
            mediaView = requireView().findViewById(R.id.ad_media)
            headlineView = requireView().findViewById(R.id.ad_headline)
            bodyView = requireView().findViewById(R.id.ad_body)
            callToActionView = requireView().findViewById(R.id.ad_call_to_action)
            iconView = requireView().findViewById(R.id.ad_icon)
            priceView = requireView().findViewById(R.id.ad_price)
            starRatingView = requireView().findViewById(R.id.ad_stars)
            storeView = requireView().findViewById(R.id.ad_store)
            advertiserView = requireView().findViewById(R.id.ad_advertiser)
        }.also {
            // Binds whichever ad the companion field holds at this moment, which is the result of
            // the last successful loadAd and not something this fragment loads.
            populateNativeAdView(requireView().findViewById(R.id.ad_view), nativeAd)
        }
    }

    override fun onClick(v: View?) {
        v?.run {
            when (id) {
                R.id.btnClose -> {
                    confirmCallback?.invoke()
                    dismiss()
                }
            }
        }
    }

    companion object {
        /**
         * Shared by every instance of the sheet; loadAd's callback sets it, and each newly loaded
         * ad replaces the previous one.
         */
        var nativeAd: UnifiedNativeAd? = null
        fun showAble(context: Context, preferencesHelper: PreferencesHelper) : Boolean {
            // Falls back to full probability when the percent can't be read
            var per = 1f
            try {
                per = CalculatorPercent.getPercent(context)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            }
            // The draw is uniform in [0, 1), so a larger threshold below makes showing the ad more
            // likely.
            val random = Random().nextFloat()
            return if (adShowAble(preferencesHelper)) {
                // The ad shows when the draw is not above probInter * per; for example, probInter
                // 0.5 and per 0.8 give a threshold of 0.4, so a draw of 0.3 shows it and 0.6 does
                // not.
                if (nativeAd != null && !((preferencesHelper.probInter * per) < random)) {
                    if (context is BaseActivity) {
                        context.trackScreen("ads native back", "BackBSFragment")
                    }
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }

        fun loadAd(cxt: Context, id: String) {
            AdLoader.Builder(cxt, id)
                .forUnifiedNativeAd {
                    nativeAd = it
                }
                .withAdListener(object : AdListener() {
                    // A click that leaves the app saves the current time as the last ad press,
                    // which restarts the cooldown checked in adShowAble; this happens only when
                    // the loader was given a BaseActivity.
                    override fun onAdLeftApplication() {
                        super.onAdLeftApplication()
                        if (cxt is BaseActivity) {
                            PreferencesHelper(cxt).time = System.currentTimeMillis()
                            cxt.trackEvent("click", "ads", "native back")
                        }
                    }
                })
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                        .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                        .build()
                )
                .build()
                .loadAds(AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .build(), 1)
        }

        private fun adShowAble(preferencesHelper: PreferencesHelper): Boolean {
            var show = false
            if (!preferencesHelper.isPremium && !preferencesHelper.isPremiumDay) {
                val pressTemp = preferencesHelper.time
                // Cooldown check in milliseconds: with time 1000 and adpress 60000, ads become
                // allowed again from 61000 onward.
                if (System.currentTimeMillis() >= pressTemp + preferencesHelper.adpress) {
                    show = true
                }
            }
            return show
        }
    }

}
