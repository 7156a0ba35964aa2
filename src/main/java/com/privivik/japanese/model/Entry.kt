/*
 * Holds one mutable record; every field has a default, so Entry() builds an empty record that
 * callers then fill in field by field.
 */
package com.privivik.japanese.model

import java.util.Date

/**
 * The generated equals also compares dateTime, which defaults to the moment of construction, so
 * two otherwise identical records rarely match.
 */
data class Entry(
    var id: Int = 0,
    var idEntry: String? = null,
    var remember: Int = 0,
    var server_key: Int = 0,
    var server_key_category: Int = 0,
    var dirty: Int = 0,
    var deleted: Int = 0,
    var type: String? = null,
    var word: String? = null,
    var phonetic: String? = null,
    var date: String? = null,
    var mean: String? = null,
    var sync_timestamp: Long = 0,
    var update_timestamp: Long = 0,
    var idCategory: Long = 0,
    var isFixed: Boolean = false,
    var kun: String? = null,
    var on: String? = null,
    var examples: String? = null,
    var dateTime: Date = Date()
)
