/*
 * RxJava error consumer whose only action is printing the stack trace it receives.
 */
package com.privivik.japanese.social.fragment

import io.reactivex.functions.Consumer

internal object LoadNotifyErrorHandler : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        e.printStackTrace()
    }
}
