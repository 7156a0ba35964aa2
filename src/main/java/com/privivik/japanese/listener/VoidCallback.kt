/*
 * A callback with no arguments; SpeakCallback uses it to signal that speaking has finished.
 */
package com.privivik.japanese.listener

fun interface VoidCallback {
    fun execute()
}
