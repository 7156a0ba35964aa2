/*
 * Forwards any integer callback to the activity's updateSpeedAudio and ignores the value passed
 * in.
 */
package com.privivik.japanese.activity.news

import com.privivik.japanese.listener.IntegerCallback

class AudioSpeedCallbackListener(private val onwer:AudioSpeedCallbackProvider) : IntegerCallback {

    override fun execute(value: Int) {
        onwer.activity.updateSpeedAudio()
    }

}
