package com.privivik.japanese.listener

import com.privivik.japanese.model.FeatureOffer

/**
 * Clicks on the offer cards of the search home: "see more", a card menu entry, or one item of a
 * card (a history word, a news item, an app).
 */
interface FeatureOfferCallback {
    fun onSeeMore(type: FeatureOffer.Type)
    fun onClickMenu(position: Int)
    fun onItemClick(type: FeatureOffer.Type, item: Any)
}
