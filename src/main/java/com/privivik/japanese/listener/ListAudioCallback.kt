/*
 * Delivers a mutable AudioItem list; the parameter type also allows null.
 */
package com.privivik.japanese.listener

import com.privivik.japanese.model.news.AudioItem

interface ListAudioCallback {
    fun execute(listAudio: MutableList<AudioItem>?)
}
