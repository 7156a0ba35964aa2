/*
 * Gson reads the results array into Result items, each holding only a post id and its content; the
 * list and the fields stay null when absent.
 */
package com.privivik.japanese.social.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Posts found by the forum search; content is HTML.
 */
class SearchResultJsonObject {
    @SerializedName("results")
    @Expose
    var results: MutableList<Result>? = null

    class Result {
        @SerializedName("id")
        @Expose
        var id: Int? = null

        @SerializedName("content")
        @Expose
        var content: String? = null
    }
}
