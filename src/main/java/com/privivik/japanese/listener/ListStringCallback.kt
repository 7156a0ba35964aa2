/*
 * Delivers a list of strings on success, or a message through onError.
 */
package com.privivik.japanese.listener

interface ListStringCallback {
    fun execute(strings: MutableList<String>)
    fun onError(message: String)
}
