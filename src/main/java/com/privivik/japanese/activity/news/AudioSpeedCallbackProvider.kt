/*
 * Each invoke builds a fresh AudioSpeedCallbackListener bound to this provider's NewsActivity.
 */
package com.privivik.japanese.activity.news

class AudioSpeedCallbackProvider(val activity: NewsActivity) : Function0<AudioSpeedCallbackListener> {

    override fun invoke(): AudioSpeedCallbackListener = AudioSpeedCallbackListener(this)

}
