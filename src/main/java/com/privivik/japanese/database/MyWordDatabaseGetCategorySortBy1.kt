/*
 * Orders Category items oldest first by dateTime; compareValues puts a null dateTime first.
 */
package com.privivik.japanese.database

import com.privivik.japanese.model.Category

import java.util.Comparator

import kotlin.comparisons.compareValues

class MyWordDatabaseGetCategorySortBy1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Category).dateTime?.time, (b as Category).dateTime?.time)
}
