package com.privivik.japanese.listener

/**
 * Events from the handwriting sheets: keyboard and backspace buttons, search with the top
 * candidate, and a picked candidate.
 */
interface HandWriteEventCallback {
    fun onShowKeyboard()
    fun onBackspace()
    fun onSearch(query: String)
    fun onSelectWord(word: String)
}
