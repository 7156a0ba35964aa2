/*
 * Gives Gson the generic type List<MeanJsonObject?>, which erasure would otherwise lose.
 */
package com.privivik.japanese.database

import com.google.gson.reflect.TypeToken
import com.privivik.japanese.model.json.MeanJsonObject

class MyDatabaseGetWordMeans1 : TypeToken<List<MeanJsonObject?>>()
