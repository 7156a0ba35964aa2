/*
 * Gson model for a test list: entries under "data" and a count under "total", null when absent.
 */
package com.privivik.japanese.jlpttest.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TestsJSONObject {
    @Expose
    @SerializedName("data")
    var data: List<DataTest>? = null

    @Expose
    @SerializedName("total")
    var total: Int? = null
}
