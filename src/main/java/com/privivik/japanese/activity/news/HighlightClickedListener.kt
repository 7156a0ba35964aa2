/*
 * Passes each highlighted string straight to the activity's searchWord, without filtering or
 * trimming.
 */
package com.privivik.japanese.activity.news

import com.privivik.japanese.listener.StringCallback

class HighlightClickedListener(private val owner: HighlightClickedProvider) : StringCallback {

    override fun execute(str: String) {
        owner.activity.searchWord(str)
    }

}
