/*
 * Holds one suggestion whose type tags its kind and defaults to JAVI, while every other property
 * starts null.
 */
package com.privivik.japanese.model.data

class Suggestion {
    enum class TYPE {
        JAVI, VIJA, KANJI, GRAMMAR, HISTORY
    }

    var word: String? = null
    var id: Int? = null
    var mean: String? = null
    var phonetic: String? = null
    var type: TYPE = TYPE.JAVI
}
