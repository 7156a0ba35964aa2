package com.privivik.japanese.listener

/**
 * Implemented by host activities that can show a rewarded video or a full-screen ad on request.
 */
interface AdsEventCallback {
    fun onShowRewardedVideo()
    fun onShowFullAds()
}
