/*
 * A single-method callback that carries one Boolean, named isShow.
 */
package com.privivik.japanese.listener

interface BooleanCallback {
    fun execute(isShow: Boolean)
}
