/*
 * Each invoke returns a new ItemNewCallbackListener bound to this NewsActivity.
 */
package com.privivik.japanese.activity.news

class ItemNewCallbackProvider(val activity: NewsActivity) : Function0<ItemNewCallbackListener> {

    override fun invoke(): ItemNewCallbackListener = ItemNewCallbackListener(this)

}
