package com.privivik.japanese.listener

/**
 * Text to speech. languageCode is used for non-Japanese text; the listener is called when speaking
 * is done.
 */
interface SpeakCallback {
    fun onSpeak(text: String, isJapanese: Boolean, languageCode: String? = null)
    fun setSpeakListener(speakListener: VoidCallback?)
}
