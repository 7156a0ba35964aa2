/*
 * Loads one interstitial ad up front and shows it later only when several gates pass: no premium
 * flag, no recent ad click, a random draw against a probability, a minimum gap since the last
 * interstitial, and a finished load. The settings are copied from PreferencesHelper once in init.
 * The last-show and click times are read and written through it on each call, so the gap is kept
 * in the preferences rather than in this object. After every close the next ad is requested, so
 * one is ready for the following show call.
 */
package com.privivik.japanese.google.ads

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import de.greenrobot.event.EventBus
import java.lang.ref.WeakReference
import java.util.Random

/**
 * The context is held weakly; if it is already cleared at construction, no ad object is made and
 * every show method returns at once.
 */
class AdInterval(private val context: WeakReference<Context>, private val preferencesHelper: PreferencesHelper, isShowAfterLoaded: Boolean = false) {
    private var isShowAfterLoaded: Boolean = false
    /**
     * These defaults are replaced in init by the values from PreferencesHelper.
     */
    private var probInter = 1f
    private var probFirstInter = 0.9f
    /**
     * Scale factor from CalculatorPercent, kept between calls, so a failed lookup reuses the last
     * successful value, which starts at 1.
     */
    private var percent: Float = 1f
    private var adpress: Long = 14400000
    private var intervalAdsInter: Long = 180000
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Set just before the first request; onAdLoaded compares against it for the two-second show
     * window.
     */
    private var timeStartLoad: Long = 0

    private fun unmuteSound(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_UNMUTE, 0)
        } else {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false)
        }
    }

    private fun muteSound(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioManager?.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_MUTE, 0)
        } else {
            audioManager?.setStreamMute(AudioManager.STREAM_MUSIC, true)
        }
    }

    /**
     * True only for non-premium users once adpress ms have passed since the last stored ad click.
     */
    private val adShowAble: Boolean
        get() = (!preferencesHelper.isPremium && !preferencesHelper.isPremiumDay
                && System.currentTimeMillis() >= preferencesHelper.time + adpress)

    init {
        this.isShowAfterLoaded = isShowAfterLoaded
        this.probInter = preferencesHelper.probInter
        this.probFirstInter = preferencesHelper.probFirstInter
        this.adpress = preferencesHelper.adpress
        this.intervalAdsInter = preferencesHelper.intervalAdsInter
        if (this.context.get() != null) {
            mInterstitialAd = InterstitialAd(this.context.get())
            mInterstitialAd!!.adUnitId = preferencesHelper.idInter
            mInterstitialAd!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // Show right away only if the ad arrived within 2 seconds of the request
                    if(this@AdInterval.isShowAfterLoaded && (System.currentTimeMillis() - timeStartLoad <= 2000)) {
                        showIntervalFirstAds()
                        // Clearing the flag stops later loads, such as the reload after
                        // onAdClosed, from showing on their own.
                        this@AdInterval.isShowAfterLoaded = false
                    }
                }

                override fun onAdClosed() {
                    // Queues the next ad so a later show call finds one loaded, then restores the
                    // sound that was muted before showing.
                    requestNewInterstitial()
                    if (context.get() != null) {
                        unmuteSound(context.get()!!)
                    }
                }

                override fun onAdLeftApplication() {
                    super.onAdLeftApplication()
                    EventBus.getDefault().post(EventSettingHelper(EventSettingHelper.StateChange.REMOVE_ADS))
                    // Storing the click time makes adShowAble false for adpress ms, and the
                    // banner's isHideBanner also reads it.
                    preferencesHelper.time = System.currentTimeMillis()
                    if(context.get() is BaseActivity) {
                        (context.get() as BaseActivity).trackEvent("click", "ads", "interval")
                    }
                }
            }
            timeStartLoad = System.currentTimeMillis()
            requestNewInterstitial()
        }
    }

    /**
     * Uses the same gating as showIntervalAds but with probFirstInter as the probability;
     * onAdLoaded also calls it for the automatic first display.
     */
    fun showIntervalFirstAds() {
        if (mInterstitialAd == null) {
            return
        }
        try {
            if (context.get() != null) {
                percent = CalculatorPercent.getPercent(context.get())!!
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        }
        val random = Random()
        val r = random.nextFloat()
        // Example: probFirstInter 0.9 with percent 0.5 shows only when the draw is at most 0.45.
        if (adShowAble && probFirstInter * percent >= r) {
            val lastTimeShowAdsInter = preferencesHelper.lastTimeShowAdsInter
            val time = System.currentTimeMillis()
            // Needs more than intervalAdsInter ms since the last show: with a last show at 1000000
            // and an interval of 180000, calls through 1180000 are blocked.
            if (time > lastTimeShowAdsInter + intervalAdsInter) {
                if (mInterstitialAd!!.isLoaded) {
                    if(context.get() is BaseActivity) {
                        (context.get() as BaseActivity).isStartActivity = true
                    }
                    if (context.get() != null) {
                        muteSound(context.get()!!)
                    }
                    mInterstitialAd!!.show()
                    // Recorded only after an actual show, so a skipped or unloaded attempt does
                    // not restart the gap.
                    preferencesHelper.lastTimeShowAdsInter = time
                }
            }
        }
    }

    /**
     * Regular entry point, where probInter scaled by percent decides the draw.
     */
    fun showIntervalAds() {
        if (mInterstitialAd == null) {
            return
        }
        try {
            if (context.get() != null) {
                percent = CalculatorPercent.getPercent(context.get())!!
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        }
        val random = Random()
        val r = random.nextFloat()
        if (adShowAble && probInter * percent >= r) {
            val lastTimeShowAdsInter = preferencesHelper.lastTimeShowAdsInter
            val time = System.currentTimeMillis()
            if (time > lastTimeShowAdsInter + intervalAdsInter) {
                if (mInterstitialAd!!.isLoaded) {
                    if(context.get() is BaseActivity) {
                        (context.get() as BaseActivity).isStartActivity = true
                    }
                    if (context.get() != null) {
                        muteSound(context.get()!!)
                    }
                    mInterstitialAd!!.show()
                    preferencesHelper.lastTimeShowAdsInter = time
                }
            }
        }
    }

    /**
     * Uses the caller's probability directly, with no CalculatorPercent scaling, and shows without
     * muting or setting isStartActivity. A value of 1.0 or more always passes, since nextFloat is
     * below 1.
     */
    fun show(percent: Double) {
        if (mInterstitialAd == null) {
            return
        }
        val random = Random()
        val r = random.nextFloat()
        if (adShowAble && percent >= r) {
            val lastTimeShowAdsInter = preferencesHelper.lastTimeShowAdsInter
            val time = System.currentTimeMillis()
            if (time > lastTimeShowAdsInter + intervalAdsInter) {
                if (mInterstitialAd!!.isLoaded) {
                    mInterstitialAd!!.show()
                    preferencesHelper.lastTimeShowAdsInter = time
                }
            }
        }
    }

    private fun requestNewInterstitial() {
        if (mInterstitialAd != null) {
            // Skips while a load is pending or an ad is waiting, so repeated calls from init and
            // onAdClosed do not stack requests.
            if (!mInterstitialAd!!.isLoading && !mInterstitialAd!!.isLoaded) {
                val adRequest = AdRequest.Builder()
                        .addTestDevice("YOUR_TEST_DEVICE_ID")
                        .build()
                mInterstitialAd!!.loadAd(adRequest)
            }
        }
    }

}
