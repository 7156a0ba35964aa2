/*
 * Models an account activity JSON response for Gson: a numeric status and a result that holds
 * lists of translated sentences and reported words. The @SerializedName keys must match the JSON
 * keys. Any key missing from the JSON leaves its property null.
 */
package com.privivik.japanese.model.account

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ActivityJSONObject {
    @SerializedName("status")
    @Expose
    var status: Int? = null

    /**
     * Either list stays null, rather than empty, when its key is absent.
     */
    inner class Result {

        @SerializedName("translate")
        @Expose
        var translate: List<Translate>? = null

        @SerializedName("report")
        @Expose
        var report: List<Report>? = null

    }
    inner class Translate {
        @SerializedName("sen_id")
        @Expose
        var senId: Int? = null

        @SerializedName("sentence")
        @Expose
        var sentence: String? = null

        @SerializedName("mean")
        @Expose
        var mean: String? = null

        @SerializedName("created_at")
        @Expose
        var createdAt: String? = null

    }

    inner class Report {

        /**
         * The key is camel-case here, unlike the snake-case keys beside it.
         */
        @SerializedName("reportId")
        @Expose
        var reportId: Int? = null

        @SerializedName("word")
        @Expose
        var word: String? = null

        @SerializedName("mean")
        @Expose
        var mean: String? = null

        @SerializedName("created_at")
        @Expose
        var createdAt: String? = null

        @SerializedName("type_data")
        @Expose
        var typeData: String? = null

    }

    @SerializedName("result")
    @Expose
    var result: Result? = null

}
