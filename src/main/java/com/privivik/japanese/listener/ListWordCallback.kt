/*
 * Delivers a list of Word objects in a single call.
 */
package com.privivik.japanese.listener

import com.privivik.japanese.model.data.Word

interface ListWordCallback {
    fun execute(listWords: List<Word>)
}
