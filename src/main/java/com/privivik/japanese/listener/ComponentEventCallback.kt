package com.privivik.japanese.listener

/**
 * Events from the radical (component) picker: a picked kanji, the keyboard, backspace and search
 * buttons.
 */
interface ComponentEventCallback {
    fun onSearch()
    fun onBackspace()
    fun onShowKeyboard()
    fun onSelect(s: String)
}
