package com.privivik.japanese.model

import java.util.Date

/**
 * A notebook (row of the category table). Negative ids are used for the built-in sources
 * (vocabulary, kanji, grammar, history). dateTime is parsed from date only when sorting by date,
 * and stays null when that fails.
 */
class Category {
    var id: Long = 0
    var name: String? = null
    var date: String? = null
    var dirty: Int = 0
    var deleted: Int = 0
    var sync_timestamp: Long = 0
    var update_timestamp: Long = 0
    var server_key: Int = 0
    var share_status: Int = 0
    var share_hash: String? = null
    var numEntry: Int = 0
    var dateTime: Date? = null
}
