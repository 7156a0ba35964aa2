/*
 * Holds a radical with id and stroke count, while fk and pri start at zero outside the
 * constructor.
 */
package com.privivik.japanese.model.data

class Radical(var id: Int, var radical: String, var stroke_count: Int) {
    var fk = 0
    var pri = 0
}
