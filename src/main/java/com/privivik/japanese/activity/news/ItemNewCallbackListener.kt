/*
 * Handles clicks in the news list. A tap loads that article's content, and a long press opens the
 * action sheet.
 */
package com.privivik.japanese.activity.news

import com.privivik.japanese.fragment.news.NewsActionBSDF
import com.privivik.japanese.listener.ItemNewsCallback

class ItemNewCallbackListener(private val owner: ItemNewCallbackProvider) : ItemNewsCallback {

    override fun onItemClick(id: String) {
        // An empty id is ignored, so the load is skipped.
        if (id.isEmpty()) return
        owner.activity.apply {
            // newId is stored first so that the load and later actions use the same current
            // article id.
            newId = id
            viewModel.loadNewsContent(this, isEasy, newId)
        }
    }

    override fun onItemLongClick(id: String) {
        // Skipped while the activity is finishing, so no sheet is shown on a closing screen.
        if (id.isNotEmpty() && !owner.activity.isFinishing) {
            val bottomSheet = NewsActionBSDF.newInstance(id, owner.activity.isFavoriteNews)
            bottomSheet.show(owner.activity.supportFragmentManager, bottomSheet.tag)
        }
    }
}
