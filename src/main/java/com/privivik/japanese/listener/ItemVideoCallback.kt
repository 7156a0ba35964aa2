package com.privivik.japanese.listener

import com.privivik.japanese.model.video.VideoJsonObject

/**
 * A clicked video, with the word it was found for.
 */
interface ItemVideoCallback {
    fun onItemClick(song: VideoJsonObject.Song, word: String)
}
