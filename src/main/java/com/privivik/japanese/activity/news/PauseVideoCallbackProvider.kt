/*
 * Each invoke returns a new PauseVideoCallbackListener bound to this NewsActivity.
 */
package com.privivik.japanese.activity.news

class PauseVideoCallbackProvider(val activity: NewsActivity) : Function0<PauseVideoCallbackListener> {

    override fun invoke(): PauseVideoCallbackListener = PauseVideoCallbackListener(this)

}
