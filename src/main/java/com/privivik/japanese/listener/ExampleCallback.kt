package com.privivik.japanese.listener

/**
 * Passes a clicked example sentence and its meaning.
 */
interface ExampleCallback {
    fun execute(content: String, mean: String)
}
