/*
 * Each invoke returns a new HistoryCallbackListener bound to this NewsActivity.
 */
package com.privivik.japanese.activity.news

class HistoryCallbackProvider(val activity: NewsActivity) : Function0<HistoryCallbackListener> {

    override fun invoke(): HistoryCallbackListener = HistoryCallbackListener(this)

}
