package com.privivik.japanese.listener

import com.privivik.japanese.model.json.ListContributeJsonObject

/**
 * Asks to show all user contributions of an entry.
 */
interface MoreContributeCallback {
    fun execute(results: List<ListContributeJsonObject.Result>)
}
