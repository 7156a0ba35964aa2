/*
 * A functional interface that passes one Suggestion, so it can be written as a lambda.
 */
package com.privivik.japanese.listener

import com.privivik.japanese.model.data.Suggestion

fun interface SuggestionCallback {
    fun execute(suggestion: Suggestion)
}
