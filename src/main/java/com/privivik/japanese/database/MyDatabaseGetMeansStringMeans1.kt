/*
 * Gives Gson the generic type MutableList<MeanJsonObject>, which erasure would otherwise lose.
 */
package com.privivik.japanese.database

import com.google.gson.reflect.TypeToken
import com.privivik.japanese.model.json.MeanJsonObject

class MyDatabaseGetMeansStringMeans1 : TypeToken<MutableList<MeanJsonObject>>()
