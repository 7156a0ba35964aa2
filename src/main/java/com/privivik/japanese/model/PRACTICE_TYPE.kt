/*
 * Enumerates five practice categories, with ordinals in declaration order starting at HISTORY.
 */
package com.privivik.japanese.model

enum class PRACTICE_TYPE {
    HISTORY,
    JLPT_WORD,
    KANJI,
    GRAMMAR,
    ENTRY
}
