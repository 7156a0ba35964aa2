/*
 * Orders Entry items oldest first by dateTime milliseconds; any item that is not an Entry makes
 * the cast throw.
 */
package com.privivik.japanese.database

import com.privivik.japanese.model.Entry

import java.util.Comparator

import kotlin.comparisons.compareValues

class MyWordDatabaseGetEntriesSortBy1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Entry).dateTime.time, (b as Entry).dateTime.time)
}
