/*
 * Holds one grammar entry; as a data class it compares and copies all nine fields, each defaulted.
 */
package com.privivik.japanese.model.data

data class Grammar (
    var mId: Int = 0,
    var mStruct: String? = null,
    var mDetail: String? = null,
    var mLevel: String? = null,
    var mStruct_vi: String? = null,
    var mFavorite: Int = 0,
    var remmember: Int = 0,
    var category: String? = null,
    var note: String? = null
)
