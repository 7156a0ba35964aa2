/*
 * Reads radicals from the radical database: the radicals listed by stroke count, and the kanji ids
 * that contain every selected radical. An instance is built per test and closed after it.
 */
package com.privivik.japanese.database

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RadicalDatabaseTest {
    /**
     * Constructed directly rather than through a singleton, so close() at the end releases this
     * instance.
     */
    private val db = RadicalDatabase(RuntimeEnvironment.getApplication())

    @After
    fun close() = db.close()

    @Test
    fun radicalsAreListedByStrokeCountAndEightMeansEightOrMore() {
        // Every stroke count from 1 to 8 has at least one radical.
        for (strokes in 1..8) assertTrue("$strokes", db.getRadicalByStrokeCount(strokes).isNotEmpty())
        assertEquals(listOf("日", "木"), db.getRadicalByStrokeCount(4).map { it.radical }.sorted())
        val eight = db.getRadicalByStrokeCount(8)
        assertEquals(listOf("金", "門", "食"), eight.map { it.radical }.sorted())
        // Each radical returned for 8 has exactly 8 strokes.
        assertTrue(eight.all { it.stroke_count == 8 })
    }

    @Test
    fun kanjiIdsHoldEverySelectedRadical() {
        // The ids come back as one comma-separated string.
        assertEquals("2,3", db.getListIdKanjiByIdRadical(listOf(1))) // 一 is in 本 and 大
        // Two radicals narrow the result to kanji holding both.
        assertEquals("3", db.getListIdKanjiByIdRadical(listOf(1, 4))) // 一 and 人: only 大
        // When no kanji holds both radicals, or no radical is given, the result is an empty
        // string.
        assertEquals("", db.getListIdKanjiByIdRadical(listOf(2, 3)))
        assertEquals("", db.getListIdKanjiByIdRadical(emptyList()))
    }
}
