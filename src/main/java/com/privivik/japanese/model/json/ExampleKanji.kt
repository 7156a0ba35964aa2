/*
 * Three nullable strings with no annotations, so Gson matches them by field name.
 */
package com.privivik.japanese.model.json

class ExampleKanji {
    var w: String? = null
    var p: String? = null
    var m: String? = null
}
