/*
 * Gson model for a lyrics response: a "Data" array of timed sentences, each holding its text in
 * several forms plus a "listword" array of word entries with their meanings. Every property is
 * nullable and starts as null, so a key missing from the JSON leaves that property null rather
 * than failing the parse.
 */
package com.privivik.japanese.model.video

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LyricsJsonObject {

        @SerializedName("Data")
        @Expose
        var data: List<Datum>? = null

        /**
         * One sentence of the lyrics; startTime and endTime stay the raw strings from the JSON and
         * are not turned into time values here.
         */
        inner class Datum {


            @SerializedName("id")
            @Expose
            var id: Int? = null
            @SerializedName("start_time")
            @Expose
            var startTime: String? = null
            @SerializedName("end_time")
            @Expose
            var endTime: String? = null
            @SerializedName("song_id")
            @Expose
            var songId: Int? = null
            @SerializedName("song_period_id")
            @Expose
            var songPeriodId: Int? = null
            @SerializedName("sentence_value")
            @Expose
            var sentenceValue: String? = null
            @SerializedName("sentence_hira")
            @Expose
            var sentenceHira: String? = null
            @SerializedName("sentence_ro")
            @Expose
            var sentenceRo: String? = null
            @SerializedName("listword")
            @Expose
            var listword: List<Listword>? = null

        }

        /**
         * One word entry inside a sentence's listword array; songSentenceId holds the value of the
         * JSON key "song_sentence_id".
         */
        inner class Listword {
            /**
             * The binding comes from the SerializedName key, not the Kotlin name, so renaming
             * level_id to camelCase would not change what the JSON fills in.
             */
            @SerializedName("level_id")
            @Expose
            var level_id: Int? = null

            @SerializedName("song_sentence_id")
            @Expose
            var songSentenceId: Int? = null
            @SerializedName("word_id")
            @Expose
            var wordId: Int? = null
            @SerializedName("component_value")
            @Expose
            var componentValue: String? = null
            @SerializedName("meaning")
            @Expose
            var meaning: String? = null

        }

}
