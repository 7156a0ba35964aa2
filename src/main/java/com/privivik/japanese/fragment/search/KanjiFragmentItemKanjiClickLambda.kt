/*
 * Creates a fresh KanjiFragmentItemKanjiClickCallback tied to this lambda each time it is invoked,
 * giving it access to the fragment.
 */
package com.privivik.japanese.fragment.search

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class KanjiFragmentItemKanjiClickLambda(
    val fragment: KanjiFragment
): Lambda<KanjiFragmentItemKanjiClickCallback>(0), Function0<KanjiFragmentItemKanjiClickCallback> {
    override fun invoke(): KanjiFragmentItemKanjiClickCallback {
        return KanjiFragmentItemKanjiClickCallback(this)
    }
}
