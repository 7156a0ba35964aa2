/*
 * Gson target for a list of user contributions to a word, each with like and dislike counts, user,
 * meaning and status. It also has a helper that picks one user's meaning from the parsed list. The
 * list is a MutableList, so entries can be added or removed after parsing.
 */
package com.privivik.japanese.model.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ListContributeJsonObject {
    @SerializedName("result")
    @Expose
    var result: MutableList<Result>? = null

    @SerializedName("status")
    @Expose
    var status: Int? = null

    /**
     * Uses find to return the mean of the first entry whose userId equals the given id, so any
     * later duplicate is ignored. It returns null when result is null or empty, when userId is
     * zero or less, when nothing matches, or when the match's mean is null. For example, userId 0
     * gives null even if an entry has userId 0.
     */
    fun getMyContribute(userId: Int): String? {
        result?.also { list ->
            if (userId > 0 && list.isNotEmpty()) {
                list.find {
                    it.userId != null && it.userId == userId
                }?.also {
                    return it.mean
                }
            }
        }
        return null
    }

    inner class Result {
        @SerializedName("action")
        @Expose
        var action: Int? = null

        @SerializedName("dict")
        @Expose
        var dict: String? = null

        @SerializedName("dislike")
        @Expose
        var dislike: Int? = null

        @SerializedName("id")
        @Expose
        var id: Int? = null

        @SerializedName("like")
        @Expose
        var like: Int? = null

        @SerializedName("mean")
        @Expose
        var mean: String? = null

        @SerializedName("reportId")
        @Expose
        var reportId: Int? = null

        @SerializedName("status")
        @Expose
        var status: Int? = null

        @SerializedName("type")
        @Expose
        var type: Int? = null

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
