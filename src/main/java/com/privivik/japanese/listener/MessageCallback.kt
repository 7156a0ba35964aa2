package com.privivik.japanese.listener

import android.os.Message

/**
 * Handles a message delivered to a handler thread.
 */
interface MessageCallback {
    fun execute(message: Message)
}
