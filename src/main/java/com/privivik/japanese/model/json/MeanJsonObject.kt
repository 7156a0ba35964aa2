/*
 * Holds kind, meaning, integer example ids and a list of Example objects, all unannotated.
 */
package com.privivik.japanese.model.json

import com.privivik.japanese.model.data.Example

class MeanJsonObject {

    var kind: String? = null
    var mean: String? = null
    var examples: List<Int>? = null
    var exampleList: List<Example>? = null

}
