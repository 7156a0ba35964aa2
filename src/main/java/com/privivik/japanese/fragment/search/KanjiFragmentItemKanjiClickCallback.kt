/*
 * Handles a kanji item click by reaching the fragment and its adapter through the lambda at click
 * time.
 */
package com.privivik.japanese.fragment.search

import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.data.Kanji

/**
 * Shows the kanji at the clicked position and remembers that position.
 */
class KanjiFragmentItemKanjiClickCallback internal constructor(private val lambda: KanjiFragmentItemKanjiClickLambda): IntegerCallback {
    override fun execute(position: Int) {
        val fragment = lambda.fragment
        // Clicks with no adapter, or a position at or past the item count (e.g. 5 with 5 items),
        // are ignored.
        if (fragment.kanjiAdpater != null) {
            if (position < fragment.kanjiAdpater!!.items.size) {
                fragment.setKanjiUi(
                    fragment.kanjiAdpater!!.items[position] as Kanji
                )
                // Stored only after the UI update returns.
                fragment.currentPosition = position
            }
        }
    }
}
