/*
 * A functional interface that reports a clicked Radical and its position.
 */
package com.privivik.japanese.listener

import com.privivik.japanese.model.data.Radical

fun interface RadicalCallback {
    fun onItemClick(radical: Radical, position: Int)
}
