package com.privivik.japanese.listener

/**
 * Click and long click on a news item, by news id.
 */
interface ItemNewsCallback {
    fun onItemClick(id: String)
    fun onItemLongClick(id: String)
}
