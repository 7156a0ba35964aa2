/*
 * Captures the generic type List of CompDetailJsonObject for Gson deserialization.
 */
package com.privivik.japanese.fragment.search

import com.google.gson.reflect.TypeToken
import com.privivik.japanese.model.json.CompDetailJsonObject

class KanjiFragmentCompDetailsTypeToken internal constructor(): TypeToken<List<CompDetailJsonObject>>()
