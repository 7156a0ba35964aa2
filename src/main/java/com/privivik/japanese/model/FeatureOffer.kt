/*
 * Mutable holder for one offer; type defaults to HISTORY, contents to an empty list.
 */
package com.privivik.japanese.model

class FeatureOffer {

    enum class Type {
        BANNER,
        HISTORY,
        NEWS,
        MORE_APP
    }

    var icon: String? = null
    var title: String = ""
    var contents: List<Any> = ArrayList()
    var name: String = ""
    var _package: String? = null
    var actionMessage: String = ""
    var type: Type = Type.HISTORY
}
