package com.privivik.japanese.jlpttest.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A test of the level list. passed, point, save_state and time come from the local jlpt_test row
 * and keep the table defaults (-1) when the test has none; point -1 means no score yet.
 */
class DataTest {
    @Expose
    @SerializedName("_id")
    var id: String? = null

    @Expose
    @SerializedName("level")
    var level: String? = null

    var passed: Int = -1
    var point: Int = -1
    var save_state: String? = null
    var time: Long = -1

    /**
     * Same value as passed.
     */
    val isPassed: Int
        get() = passed
}
