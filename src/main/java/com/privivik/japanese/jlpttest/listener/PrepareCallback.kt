/*
 * Notifies a listener that a test starts, with a Boolean isContinue flag.
 */
package com.privivik.japanese.jlpttest.listener

interface PrepareCallback {
    fun onStart(isContinue: Boolean)
}
