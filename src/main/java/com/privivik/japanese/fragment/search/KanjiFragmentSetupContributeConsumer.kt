/*
 * Handles a Throwable passed to it by printing its stack trace, nothing else.
 */
package com.privivik.japanese.fragment.search

import io.reactivex.functions.Consumer

internal object KanjiFragmentSetupContributeConsumer: Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
