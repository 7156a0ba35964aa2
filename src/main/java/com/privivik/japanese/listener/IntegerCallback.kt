/*
 * A functional interface that passes one Int, so a lambda can implement it.
 */
package com.privivik.japanese.listener

fun interface IntegerCallback {
    fun execute(position: Int)
}
