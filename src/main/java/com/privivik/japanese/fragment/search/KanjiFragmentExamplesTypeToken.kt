/*
 * Captures the generic type List of ExampleKanji for Gson deserialization.
 */
package com.privivik.japanese.fragment.search

import com.google.gson.reflect.TypeToken
import com.privivik.japanese.model.json.ExampleKanji

class KanjiFragmentExamplesTypeToken internal constructor(): TypeToken<List<ExampleKanji>>()
