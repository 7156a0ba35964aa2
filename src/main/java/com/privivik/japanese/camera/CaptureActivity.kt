/*
 * Runs the camera screen. On first creation it places a CameraFragment. Once a picture is
 * compressed, it slides a DetectFragment on top under the back stack name "DETECT_FRAGMENT". When
 * started with the IS_FOR_RESULT extra, the recognized text comes back as "text_OCR" with
 * RESULT_OK, and backing out returns RESULT_CANCELED. For non-premium users it also sets up a
 * rewarded video ad and an AdInterval, and a granted reward resets numDetectImage to limitImage.
 */
package com.privivik.japanese.camera

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.google.ads.AdInterval
import com.privivik.japanese.listener.AdsEventCallback
import com.privivik.japanese.listener.PictureTakenCallback
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.toastMessage

import java.lang.ref.WeakReference

class CaptureActivity : BaseActivity(), PictureTakenCallback, DetectFragment.ResultCallback, RewardedVideoAdListener, AdsEventCallback {

    private var mRewardedVideoAd: RewardedVideoAd? = null
    private var isForResult = false
    /**
     * True while only the camera is showing. addFragmentNext sets it false, and a back press that
     * pops the detect fragment sets it true again.
     */
    private var check = true
    private var adInterval: AdInterval? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_camera)
        // isForResult stays false unless the extra is present.
        if (intent != null && intent.extras != null && intent.extras!!.containsKey("IS_FOR_RESULT")) {
            isForResult = intent.extras!!.getBoolean("IS_FOR_RESULT", false)
        }
        // Only on first creation, because after recreation the fragment manager brings back the
        // fragments it already held, so the camera fragment is placed just once.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, CameraFragment())
                    .commitAllowingStateLoss()
        }
        // For premium users both ad fields stay null. The null checks in onResume, onPause and
        // onDestroy, and the safe calls on adInterval, then skip all ad work.
        if (!preferencesHelper!!.isPremium) {
            initRewardedVideo()
            adInterval = AdInterval(WeakReference(this), preferencesHelper!!)
        }
        trackScreen("searchcamera", "CaptureActivity")
    }

    /**
     * Registers this activity as listener before the first load, so load results and rewards
     * arrive through the callbacks below.
     */
    private fun initRewardedVideo() {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        mRewardedVideoAd!!.rewardedVideoAdListener = this@CaptureActivity
        this@CaptureActivity.loadRewardedVideoAd()
    }

    override fun onResume() {
        super.onResume()
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd!!.resume(this@CaptureActivity)
        }
    }

    override fun onRewardedVideoAdLoaded() {

    }

    override fun onRewardedVideoAdOpened() {

    }

    override fun onRewardedVideoStarted() {

    }

    override fun onRewardedVideoAdClosed() {
        // A new video is loaded as soon as one closes, so the next request can find one ready.
        loadRewardedVideoAd()
    }

    override fun onRewarded(rewardItem: RewardItem) {
        val message = getString(R.string.you_get_more_translations, preferencesHelper!!.limitImage)
        toastMessage(message)
        // The detection count is set to limitImage, the same value the toast shows.
        preferencesHelper!!.numDetectImage = preferencesHelper!!.limitImage
    }

    override fun onRewardedVideoAdLeftApplication() {

    }

    override fun onRewardedVideoAdFailedToLoad(i: Int) {

    }

    override fun onRewardedVideoCompleted() {

    }

    /**
     * Needs mRewardedVideoAd to be set. Both callers, initRewardedVideo and the closed callback,
     * run only after it exists.
     */
    private fun loadRewardedVideoAd() {
        mRewardedVideoAd!!.loadAd(preferencesHelper!!.idUnity, AdRequest.Builder().build())
    }

    /**
     * Creates the ad when it is missing, as for premium users. The load started there has not
     * finished yet, so that call always ends in a toast: try later when online, no connection
     * otherwise.
     */
    override fun onShowRewardedVideo() {
        isStartActivity = true
        if (mRewardedVideoAd == null) {
            initRewardedVideo()
        }
        if (mRewardedVideoAd!!.isLoaded) {
            mRewardedVideoAd!!.show()
        } else {
            if (isNetWork()) {
                Toast.makeText(this@CaptureActivity, getString(R.string.try_unity_later), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this@CaptureActivity, getString(R.string.error_no_internet_connect_continue), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onShowFullAds() {

    }

    private fun addFragmentNext(fragment: Fragment) {
        // No fragment is added once the activity is finishing.
        if (isFinishing) {
            return
        }
        check = false
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_left)
                .add(R.id.container, fragment).addToBackStack("DETECT_FRAGMENT").commitAllowingStateLoss()
    }

    override fun onBackPressed() {
        // While the detect fragment is showing, back pops it and everything above it instead of
        // leaving the activity.
        if (!check) {
            supportFragmentManager.popBackStack("DETECT_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            check = true
        } else {
            if (isForResult) {
                // The canceled result is set before super finishes the activity, so the caller
                // receives it.
                setResult(RESULT_CANCELED)
            }
            super.onBackPressed()
        }
    }

    override fun onPreCompressor() {

    }

    /**
     * The compressed picture path and the OCR path go to a new DetectFragment, then the interval
     * ad hook runs (it is skipped when adInterval is null).
     */
    override fun onPostCompressor(path: String, ocrPath: String) {
        addFragmentNext(DetectFragment.newInstance(path, ocrPath, isForResult))
        adInterval?.showIntervalAds()
    }

    override fun onBack() {
        // DetectFragment's back request goes through the same back handling as the hardware key.
        onBackPressed()
    }

    /**
     * Hands the recognized text back to the caller under "text_OCR" and closes.
     */
    override fun onResult(text: String) {
        val data = Intent()
        data.putExtra("text_OCR", text)
        setResult(RESULT_OK, data)
        finish()
    }

    override fun onPause() {
        super.onPause()
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd!!.pause(this)
        }
    }

    override fun onDestroy() {
        // The interval ad hook runs once more on teardown, before the reference is dropped and the
        // rewarded ad is destroyed.
        adInterval?.showIntervalAds()
        adInterval = null
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd!!.destroy(this)
        }
        super.onDestroy()
    }

}
