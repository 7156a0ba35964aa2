/*
 * Gson target for a grammar list reply: a status plus grammars, each with id, title, level,
 * category and a list of usages holding meaning, explanation, note, synopsis and example strings.
 * Every field is nullable and stays null until the JSON supplies it.
 */
package com.privivik.japanese.model.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GrammarAnalytics {

    /**
     * This is a nested list, so the JSON key holds an array of arrays of grammar objects, and
     * callers must walk two levels to reach a single Grammar.
     */
    @SerializedName("grammars")
    @Expose
    var grammars: List<List<Grammar>>? = null

    @SerializedName("status")
    @Expose
    var status: Int? = null

    inner class Grammar {

        @SerializedName("category")
        @Expose
        var category: String? = null

        @SerializedName("id")
        @Expose
        var id: String? = null

        @SerializedName("lang")
        @Expose
        var lang: List<String>? = null

        @SerializedName("level")
        @Expose
        var level: String? = null

        @SerializedName("mobileId")
        @Expose
        var mobileId: Int? = null

        @SerializedName("old_sentence")
        @Expose
        var oldSentence: String? = null

        @SerializedName("reviewed")
        @Expose
        var reviewed: Boolean? = null

        @SerializedName("title")
        @Expose
        var title: String? = null

        @SerializedName("updated_at")
        @Expose
        var updatedAt: String? = null

        @SerializedName("usages")
        @Expose
        var usages: List<Usage>? = null

    }

    /**
     * Usage is declared beside Grammar rather than inside it, yet it is the element type of
     * Grammar.usages.
     */
    inner class Usage {

        @SerializedName("examples")
        @Expose
        var examples: List<String>? = null

        @SerializedName("explain")
        @Expose
        var explain: String? = null

        @SerializedName("mean")
        @Expose
        var mean: String? = null

        @SerializedName("note")
        @Expose
        var note: String? = null

        @SerializedName("synopsis")
        @Expose
        var synopsis: String? = null

    }
}
