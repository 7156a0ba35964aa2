package com.privivik.japanese.model.data

/**
 * A row of the example table. converted caches the furigana text made from it.
 */
class Example {
    var id = 0
    var content: String? = null
    var mean: String? = null
    var trans: String? = null
    var converted: String? = null
}
