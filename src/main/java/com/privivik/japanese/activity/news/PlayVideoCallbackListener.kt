/*
 * When video starts, this pauses any playing audio, flags it for later resumption and stops the
 * seek-bar updates.
 */
package com.privivik.japanese.activity.news

import com.privivik.japanese.R
import com.privivik.japanese.listener.VoidCallback

class PlayVideoCallbackListener(private val owner: PlayVideoCallbackProvider) : VoidCallback {

    override fun execute() {
        owner.activity.apply {
            isPlayVideo = true
            // isPlayVideo is set in every case, but the pausing steps run only while audio is
            // actually playing.
            if (mp == null || !mp!!.isPlaying) return
            isPlayAudio = true
            mp!!.pause()
            seekBar.removeCallbacks(onEverySecond)
            runOnUiThread {
                playPauseBtn.setImageResource(R.drawable.ic_play_stroke)
            }
        }
    }
}
