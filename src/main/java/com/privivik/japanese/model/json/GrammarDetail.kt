package com.privivik.japanese.model.json

/**
 * One entry of the JSON array stored in grammar.detail. examples are ids of the example table.
 * Unannotated, so the JSON keys are these property names.
 */
class GrammarDetail {
    var synopsis: String? = null
    var mean: String? = null
    var explain: String? = null
    var note: String? = null
    var examples: List<Int>? = null
}
