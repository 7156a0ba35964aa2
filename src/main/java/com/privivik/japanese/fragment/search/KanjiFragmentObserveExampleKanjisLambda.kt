/*
 * Produces the example kanji observer; each invoke returns a new instance, so the one registered
 * must be the one later passed to removeObserver.
 */
package com.privivik.japanese.fragment.search

import androidx.lifecycle.Observer
import com.privivik.japanese.model.json.ExampleKanji
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class KanjiFragmentObserveExampleKanjisLambda(
    val fragment: KanjiFragment
): Lambda<Observer<List<ExampleKanji>>>(0), Function0<Observer<List<ExampleKanji>>> {
    override fun invoke(): Observer<List<ExampleKanji>> {
        return KanjiFragmentObserveExampleKanjisObserver(this)
    }
}
