package com.privivik.japanese.listener

/**
 * Clicks on a downloaded news audio: play it, or it was deleted (isReset when it was the current
 * one).
 */
interface ItemAudioCallback {
    fun onItemClick(path: String, position: Int)
    fun onItemDeleted(path: String, isReset: Boolean)
}
