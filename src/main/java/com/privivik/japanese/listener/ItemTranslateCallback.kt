/*
 * Reports a clicked NewsTranslatesJSONObject.Data item together with its list position.
 */
package com.privivik.japanese.listener

import com.privivik.japanese.model.news.NewsTranslatesJSONObject

interface ItemTranslateCallback {
    fun itemClick(data: NewsTranslatesJSONObject.Data, position: Int)
}
