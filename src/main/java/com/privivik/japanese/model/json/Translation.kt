package com.privivik.japanese.model.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A machine translation: the sentences with their original text, translation and transliteration.
 */
class Translation {
    @SerializedName("sentences")
    @Expose
    var sentences: List<Sentence>? = null

    class Sentence {
        @SerializedName("trans")
        @Expose
        var trans: String? = null

        @SerializedName("orig")
        @Expose
        var orig: String? = null

        @SerializedName("src_translit")
        @Expose
        var srcTranslit: String? = null
    }

    /**
     * Synonyms of a word for one part of speech (also stored as a JSON array in javi.synsets).
     */
    class Synset {
        @SerializedName("pos")
        @Expose
        var pos: String? = null

        @SerializedName(value = "base_form", alternate = ["baseForm"])
        @Expose
        var baseForm: String? = null

        @SerializedName("entry")
        @Expose
        var entry: List<Entry>? = null
    }

    class Entry {
        @SerializedName("synonym")
        @Expose
        var synonym: List<String>? = null
    }
}
