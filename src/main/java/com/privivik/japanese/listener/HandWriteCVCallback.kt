package com.privivik.japanese.listener

import com.privivik.japanese.view.handwrite.Ink

/**
 * Receives the strokes drawn on the handwriting canvas, with the canvas size.
 */
interface HandWriteCVCallback {
    fun onSearchResult(width: Int, height: Int, inks: List<Ink>)
}
