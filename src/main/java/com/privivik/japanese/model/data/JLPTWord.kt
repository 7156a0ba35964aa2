/*
 * Holds one JLPT word; a plain class, so instances compare by reference.
 */
package com.privivik.japanese.model.data

class JLPTWord (
    var id: Int,
    var word: String?,
    var phonetic: String?,
    var mean: String?,
    var level: Int,
    var remember: Int
)
