/*
 * Plain holder of two nullable strings, h and w, both initially null.
 */
package com.privivik.japanese.model.json

class CompDetailJsonObject {

    var h: String? = null

    var w: String? = null

}
