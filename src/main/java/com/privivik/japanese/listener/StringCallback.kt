/*
 * A functional interface that passes one String, so a Kotlin lambda can implement it.
 */
package com.privivik.japanese.listener

fun interface StringCallback {
    fun execute(str: String)
}
