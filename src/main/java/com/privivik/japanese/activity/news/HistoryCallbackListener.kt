package com.privivik.japanese.activity.news

import com.privivik.japanese.listener.HistoryCallback

class HistoryCallbackListener(private val owner: HistoryCallbackProvider) : HistoryCallback {

    override fun onSearch(query: String, type: String) {
        // Only search when the query holds more than control/space characters
        if (query.trim { it <= ' ' }.isNotEmpty()) {
            // The untrimmed query and its type are passed on unchanged.
            owner.activity.searchWord(query, type)
        }
    }
}
