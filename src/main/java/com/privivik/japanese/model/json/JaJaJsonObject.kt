/*
 * Gson target for a Japanese–Japanese lookup: a status, a found flag and entries carrying id,
 * word, phonetic and means.
 */
package com.privivik.japanese.model.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class JaJaJsonObject {
    @SerializedName("data")
    @Expose
    var data: List<Datum>? = null

    @SerializedName("found")
    @Expose
    var found: Boolean? = null

    @SerializedName("status")
    @Expose
    var status: Int? = null

    inner class Datum {
        @SerializedName("_id")
        @Expose
        var id: String? = null

        /**
         * Here means is a single string, unlike the list of kind/meaning objects in
         * JaEnJsonObject.
         */
        @SerializedName("means")
        @Expose
        var means: String? = null

        @SerializedName("phonetic")
        @Expose
        var phonetic: String? = null

        @SerializedName("word")
        @Expose
        var word: String? = null
    }
}
