package com.privivik.japanese.jlpttest.model

/**
 * Test settings: time in minutes, the total pass mark, the level ("n3"…) and, for each part, its
 * name and minimum and maximum score.
 */
class Meta {
    var time: Long = 0
    var pass_score: Int = 0
    var level: String? = null
    var parts: ArrayList<PartScore>? = null

    class PartScore {
        var jp_name: String? = null
        var min_score: Int = 0
        var max_score: Int = 0
    }
}
