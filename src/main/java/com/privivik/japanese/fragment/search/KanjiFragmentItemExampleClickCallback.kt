/*
 * Handles example clicks by reading the fragment from its lambda on every search, so it never
 * holds a stale reference of its own.
 */
package com.privivik.japanese.fragment.search

import com.privivik.japanese.listener.SearchCallback

/**
 * Forwards a search to the parent fragment, or else to the host context.
 */
class KanjiFragmentItemExampleClickCallback internal constructor(private val lambda: KanjiFragmentItemExampleClickLambda):
    SearchCallback {
    override fun onSearch(query: String, page: Int) {
        val fragment = lambda.fragment
        // The parent fragment is checked first and wins when both it and the context implement
        // SearchCallback; if neither does, the search is dropped.
        if (fragment.parentFragment is SearchCallback)
            (fragment.parentFragment as SearchCallback).onSearch(
                query,
                page
            ) else if (fragment.context is SearchCallback)
            (fragment.context as SearchCallback).onSearch(query, page)
    }
}
