/*
 * Lets a test part report state JSON, score and loading, tagged by position.
 */
package com.privivik.japanese.jlpttest.listener

interface PartStateCallback {
    fun onState(json: String, pos: Int)

    fun onScore(score: Int, pos: Int)

    fun onLoaded(pos: Int)
}
