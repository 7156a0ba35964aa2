/*
 * Holds one dictionary entry as a plain mutable class rather than a data class, so two instances
 * compare equal only when they are the same object.
 */
package com.privivik.japanese.model.data

import com.privivik.japanese.model.RESULT_TYPE
import com.privivik.japanese.model.json.ListContributeJsonObject
import com.privivik.japanese.model.json.MeanJsonObject

class Word {
    var id = 0
    var hanViet: String? = null
    var word: String? = null
    var mean: String? = null
    /**
     * Stored next to the plain mean string as a list of MeanJsonObject, and either one may be null
     * on its own.
     */
    var means: List<MeanJsonObject>? = null
    var phonetic: String? = null
    var isJaVi = true
    var type = RESULT_TYPE.RELATIVE
    var synsets: String? = null
    var favorite = 0
    var note: String? = null
    var wordBaseForm: String? = null
    var contribute: ListContributeJsonObject? = null
    var verbObjs: List<VerbObj>? = null
    var oppositeWord: String? = null
}
