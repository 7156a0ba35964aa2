package com.privivik.japanese.listener

/**
 * Searches a query on a tab of the search screen (0 word, 1 kanji, 2 sentence, 3 grammar, 4 ja-ja,
 * 5 video); the hosts ignore the page when it is outside 0..5.
 */
interface SearchCallback {
    fun onSearch(query: String, page: Int = 0)
}
