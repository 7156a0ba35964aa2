package com.privivik.japanese.view.handwrite.kanjirecognize

/**
 * Told each time a stroke is finished (or taken back) on the offline handwriting canvas, once its
 * candidate list is up to date.
 */
interface AddingStrokeListener {
    fun onStrokeAddListener()
}
