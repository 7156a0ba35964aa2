package com.privivik.japanese.listener

/**
 * Implemented by the flashcard host activity.
 */
interface FlashCardCallback {
    fun onRemember(id: Int, remember: Int)
    fun showDetail(word: String, type: String?)
}
