/*
 * Gson target for a JSON reply with a count, a status code and a list of contribution entries,
 * each holding word, meaning, dictionary, user and timestamp fields. Every field is nullable and
 * starts null, so a key missing from the JSON stays null.
 */
package com.privivik.japanese.model.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ContributeNewJSONObject {
    @SerializedName("count")
    @Expose
    var count: Int? = null

    @SerializedName("result")
    @Expose
    var result: List<Result>? = null

    @SerializedName("status")
    @Expose
    var status: Int? = null

    class Result {
        /**
         * Typed Any, so Gson fills it with whatever JSON shape arrives: a map, a list, a string,
         * or a Double for any number.
         */
        @SerializedName("center")
        @Expose
        var center: Any? = null

        @SerializedName("created_at")
        @Expose
        var createdAt: String? = null

        @SerializedName("dict")
        @Expose
        var dict: String? = null

        @SerializedName("mean")
        @Expose
        var mean: String? = null

        @SerializedName("type_data")
        @Expose
        var typeData: String? = null

        @SerializedName("userId")
        @Expose
        var userId: Int? = null

        @SerializedName("username")
        @Expose
        var username: String? = null

        @SerializedName("word")
        @Expose
        var word: String? = null

        @SerializedName("wordId")
        @Expose
        var wordId: String? = null

    }
}
