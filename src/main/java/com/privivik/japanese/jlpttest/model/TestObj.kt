package com.privivik.japanese.jlpttest.model

/**
 * A whole test. Unannotated, so the JSON keys are these property names; the same JSON is saved as
 * the test state and handed to the test page.
 */
class TestObj {
    var _id: String? = null
    var name: String? = null
    var meta: Meta? = null
    var parts: ArrayList<Part>? = null
}
