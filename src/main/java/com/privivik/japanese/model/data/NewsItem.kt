package com.privivik.japanese.model.data

/**
 * A news list item. json holds the raw article JSON when it is cached; pubdate is in epoch
 * milliseconds.
 */
class NewsItem {
    var id: String? = null
    var title: String = ""
    var date: String? = null
    var image: String? = null
    var json: String? = null
    var pubdate: Long? = null
    var isSeen = false

    /**
     * Same flag as isSeen.
     */
    var seen: Boolean
        get() = isSeen
        @JvmName("setSeenFlag")
        set(value) {
            isSeen = value
        }
}
