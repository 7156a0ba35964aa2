/*
 * Builds a new KanjiFragmentItemExampleClickCallback bound to this lambda on each invoke; the
 * callback reaches the fragment through the lambda's field.
 */
package com.privivik.japanese.fragment.search

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class KanjiFragmentItemExampleClickLambda(
    val fragment: KanjiFragment
): Lambda<KanjiFragmentItemExampleClickCallback>(0), Function0<KanjiFragmentItemExampleClickCallback> {
    override fun invoke(): KanjiFragmentItemExampleClickCallback {
        return KanjiFragmentItemExampleClickCallback(this)
    }
}
