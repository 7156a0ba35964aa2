/*
 * Orders Category items newest first by passing b before a, so a null dateTime sorts last.
 */
package com.privivik.japanese.database

import com.privivik.japanese.model.Category

import java.util.Comparator

import kotlin.comparisons.compareValues

class MyWordDatabaseGetCategorySortByDescending1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Category).dateTime?.time, (a as Category).dateTime?.time)
}
