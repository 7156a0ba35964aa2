/*
 * Moves the seek bar to the player's position and keeps reposting onEverySecond every 1000 ms
 * while playback continues.
 */
package com.privivik.japanese.activity.news

class OnEverySecondRunnable(private val owner: OnEverySecondProvider) : Runnable {

    override fun run() {
        owner.activity.apply {
            if (mp != null) {
                seekBar.progress = mp!!.currentPosition
                // Once playback stops, nothing is reposted, so the updates end.
                if (mp!!.isPlaying) {
                    seekBar.postDelayed(onEverySecond, 1000)
                    updateTime()
                }
            }
        }
    }
}
