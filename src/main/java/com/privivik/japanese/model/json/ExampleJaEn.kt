/*
 * Gson target for example-sentence replies: a status, a total and a list of results, each with
 * content, meaning and transcription strings.
 */
package com.privivik.japanese.model.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ExampleJaEn {
    @SerializedName("results")
    @Expose
    var results: List<Result>? = null

    @SerializedName("status")
    @Expose
    var status: Int? = null

    @SerializedName("total")
    @Expose
    var total: Int? = null

    /**
     * Also serves as the element type of JaEnJsonObject.Datum.examples.
     */
    inner class Result {
        @SerializedName("content")
        @Expose
        var content: String? = null

        @SerializedName("mean")
        @Expose
        var mean: String? = null

        @SerializedName("transcription")
        @Expose
        var transcription: String? = null
    }
}
