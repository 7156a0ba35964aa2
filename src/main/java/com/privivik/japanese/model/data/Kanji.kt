/*
 * Holds one kanji record with mutable, defaulted properties.
 */
package com.privivik.japanese.model.data

/**
 * With every parameter defaulted, Kanji() builds an empty record, and equals, hashCode and copy
 * cover all seventeen properties.
 */
data class Kanji(
    var mId: Int = 0,
    var mKanji: String? = null,
    var mMean: String? = null,
    var mLevel: Int? = 0,
    var mOn: String? = null,
    var mKun: String? = null,
    var mImg: String? = null,
    var mDetail: String? = null,
    var mShort: String? = null,
    var mFreq: Int? = 0,
    var mComp: String? = null,
    var mStroke_count: Int? = 0,
    var mCompdetail: String? = null,
    var mExamples: String? = null,
    var mFavorite: Int? = 0,
    var mRemember: Int? = 0,
    var note: String? = null
)
