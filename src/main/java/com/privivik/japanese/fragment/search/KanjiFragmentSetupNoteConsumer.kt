/*
 * Error consumer that prints the throwable's stack trace and otherwise swallows it.
 */
package com.privivik.japanese.fragment.search

import io.reactivex.functions.Consumer

internal object KanjiFragmentSetupNoteConsumer: Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
