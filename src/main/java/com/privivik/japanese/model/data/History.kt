package com.privivik.japanese.model.data

/**
 * A row of the history table. date is in epoch milliseconds; userId -1 means none.
 */
class History {
    var id = 0
    var word: String? = null
    var type: String? = null
    var dict: String? = null
    var date: Long? = null
    var userId = -1
}
