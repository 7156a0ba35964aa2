/*
 * Orders Entry items newest first by comparing b's dateTime milliseconds with a's.
 */
package com.privivik.japanese.database

import com.privivik.japanese.model.Entry

import java.util.Comparator

import kotlin.comparisons.compareValues

class MyWordDatabaseGetEntriesSortByDescending1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Entry).dateTime.time, (a as Entry).dateTime.time)
}
