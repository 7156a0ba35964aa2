/*
 * Each invoke creates a new HighlightClickedListener tied to the given NewsActivity.
 */
package com.privivik.japanese.activity.news

class HighlightClickedProvider(val activity: NewsActivity) : Function0<HighlightClickedListener> {

    override fun invoke(): HighlightClickedListener = HighlightClickedListener(this)

}
