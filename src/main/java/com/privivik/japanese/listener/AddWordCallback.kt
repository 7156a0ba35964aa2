package com.privivik.japanese.listener

/**
 * Asks to add a dictionary entry to a notebook; id and favorite are null when the entry has none.
 */
interface AddWordCallback {
    fun execute(id: Int?, word: String, mean: String, phonetic: String?, type: String, favorite: Int?)
}
