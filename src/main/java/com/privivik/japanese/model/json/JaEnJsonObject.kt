/*
 * Gson target for a Japanese–English dictionary lookup: a status, a found flag and a list of
 * entries with word, phonetic, short meaning, weight and a list of kind/meaning pairs. Each entry
 * also carries three unannotated fields, type_, mean and examples, that are not tied to any
 * declared JSON key.
 */
package com.privivik.japanese.model.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.privivik.japanese.model.RESULT_TYPE

class JaEnJsonObject {
    @SerializedName("data")
    @Expose
    var data: List<Datum>? = null

    @SerializedName("found")
    @Expose
    var found: Boolean? = null

    @SerializedName("status")
    @Expose
    var status: Int? = null

    class Datum {
        /**
         * Defaults to RELATIVE. Datum has a no-arg constructor, so Gson keeps this default unless
         * the JSON has a type_ key. It is separate from the string type field.
         */
        var type_: RESULT_TYPE = RESULT_TYPE.RELATIVE

        @SerializedName("_id")
        @Expose
        var id: String? = null

        @SerializedName("label")
        @Expose
        var label: String? = null

        @SerializedName("lang")
        @Expose
        var lang: List<String>? = null

        @SerializedName("link")
        @Expose
        var link: String? = null

        @SerializedName("means")
        @Expose
        var means: List<Mean>? = null

        var mean: String? = null

        @SerializedName("mobileId")
        @Expose
        var mobileId: Int? = null

        @SerializedName("phonetic")
        @Expose
        var phonetic: String? = null

        @SerializedName("_rev")
        @Expose
        var rev: String? = null

        @SerializedName("seq")
        @Expose
        var seq: String? = null

        @SerializedName("short_mean")
        @Expose
        var shortMean: String? = null

        @SerializedName("tag")
        @Expose
        var tag: String? = null

        @SerializedName("type")
        @Expose
        var type: String? = null

        @SerializedName("weight")
        @Expose
        var weight: Int? = null

        @SerializedName("word")
        @Expose
        var word: String? = null

        /**
         * Reuses ExampleJaEn result objects, and no JSON key is declared for it.
         */
        var examples: List<ExampleJaEn.Result>? = null
    }

    inner class Mean {
        @SerializedName("kind")
        @Expose
        var kind: String? = null

        @SerializedName("mean")
        @Expose
        var mean: String? = null
    }
}
