package com.privivik.japanese.listener

/**
 * Removes one favorite from a table, or all favorites of that table.
 */
interface RemoveFavoriteCallback {
    fun onRemove(id: Int, word: String, table: String, position: Int)
    fun onRemoveAll(table: String)
}
