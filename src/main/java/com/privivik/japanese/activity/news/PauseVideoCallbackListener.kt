/*
 * When video pauses, this resumes audio that was paused for the video and restarts the seek-bar
 * updates.
 */
package com.privivik.japanese.activity.news

import com.privivik.japanese.R
import com.privivik.japanese.listener.VoidCallback

class PauseVideoCallbackListener(private val owner: PauseVideoCallbackProvider) : VoidCallback {

    override fun execute() {
        owner.activity.apply {
            isPlayVideo = false
            // Returns early when there is no player or when audio is already playing.
            if (mp == null || mp!!.isPlaying) return
            // PlayVideoCallbackListener sets isPlayAudio when it pauses audio. Clearing it here
            // makes sure audio resumes only once.
            if (isPlayAudio) {
                isPlayAudio = false
                mp!!.start()
                runOnUiThread {
                    updateSpeedAudio()
                    playPauseBtn.setImageResource(R.drawable.ic_pause_audio)
                    seekBar.postDelayed(onEverySecond, 1000)
                }
            }
        }
    }

}
