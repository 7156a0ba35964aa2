/*
 * Reports a clicked item with two type strings and its position.
 */
package com.privivik.japanese.listener

interface PickWordCallback {
    fun onItemClick(typeWord: String, typePickWord: String, position: Int)
}
