/*
 * Each invoke returns a new PlayVideoCallbackListener bound to this NewsActivity.
 */
package com.privivik.japanese.activity.news

class PlayVideoCallbackProvider(val activity: NewsActivity) : Function0<PlayVideoCallbackListener> {

    override fun invoke(): PlayVideoCallbackListener = PlayVideoCallbackListener(this)

}
