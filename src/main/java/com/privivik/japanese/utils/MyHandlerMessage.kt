/*
 * Passes every message this Handler receives, unchanged, to the given MessageCallback's execute.
 */
package com.privivik.japanese.utils

import android.os.Message

import com.privivik.japanese.listener.MessageCallback

class MyHandlerMessage(private val messageCallback: MessageCallback) : android.os.Handler() {

    override fun handleMessage(msg: Message) {
        messageCallback.execute(msg)
    }
}
