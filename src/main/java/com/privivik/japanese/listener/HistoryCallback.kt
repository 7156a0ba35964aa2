package com.privivik.japanese.listener

/**
 * Searches a history entry again; type is the history type ("word", "kanji", "sentence",
 * "grammar").
 */
fun interface HistoryCallback {
    fun onSearch(query: String, type: String)
}
