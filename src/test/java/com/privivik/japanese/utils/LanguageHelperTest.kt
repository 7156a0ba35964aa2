/*
 * Plain JUnit checks of LanguageHelper's static helpers, run without Robolectric. They cover which
 * scripts a string belongs to, how Vietnamese text is recognised and normalised, and how list
 * positions map to dictionary database names and translator languages.
 */
package com.privivik.japanese.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LanguageHelperTest {

    @Test
    fun japaneseCharacterClasses() {
        // isJapanese needs only one Japanese character, so Nにする passes here but fails
        // isAllJapanese below; null gives false rather than throwing.
        assertTrue(LanguageHelper.isJapanese("Nにする"))
        assertFalse(LanguageHelper.isJapanese("taberu"))
        assertFalse(LanguageHelper.isJapanese(null))
        assertTrue(LanguageHelper.isAllJapanese("日本語 を、勉強する。"))
        assertFalse(LanguageHelper.isAllJapanese("Nにする"))
        assertTrue(LanguageHelper.isHiragana("にほんご"))
        assertFalse(LanguageHelper.isHiragana("日本ご"))
        assertTrue(LanguageHelper.isKanji("日".codePointAt(0)))
        // isKanji has Int code point, Char and String forms; 々 counts as kanji, and the String
        // form accepts 食べる, which mixes kanji and kana.
        assertTrue(LanguageHelper.isKanji('々'))
        assertFalse(LanguageHelper.isKanji('に'))
        assertTrue(LanguageHelper.isKanji("食べる"))
        assertFalse(LanguageHelper.isKanji("たべる"))
        assertTrue(LanguageHelper.isKatakana("ラーメン"))
        assertFalse(LanguageHelper.isKatakana("らーめん"))
    }

    @Test
    fun vietnameseIsToldByItsMarksAndSearchedWithTheStoredLetters() {
        assertTrue(LanguageHelper.isVietnamese("Nhật Bản"))
        assertTrue(LanguageHelper.isVietnamese("ĐI"))
        assertFalse(LanguageHelper.isVietnamese("nhat ban"))
        assertFalse(LanguageHelper.isVietnamese("日本"))
        // "ậ" typed as a + combining marks becomes the one letter the dictionary holds
        assertEquals("Nhật Bản", LanguageHelper.convertToVN("Nha\u0323\u0302t Ba\u0309n"))
        assertEquals("がっこう", LanguageHelper.convertToVN("がっこう"))
    }

    @Test
    fun dictionaryPositionsNameTheDatabaseFile() {
        // Positions 0 to 6 name the seven databases in order; position 7, one past the end, falls
        // back to jaen.
        assertEquals(listOf("javn3", "jaen", "jacn", "jatw", "jako", "japh", "jaid"), (0..6).map { LanguageHelper.getDatabaseName(it) })
        assertEquals("jaen", LanguageHelper.getDatabaseName(7))
    }

    @Test
    fun translatorPositionFortyOneIsJapanese() {
        assertEquals("ja", LanguageHelper.getLanguageCode(41))
        assertEquals("Japanese", LanguageHelper.getLanguageName(41))
        assertEquals(41, LanguageHelper.getListLanguage(false).first { it.code == "ja" }.position)
    }
}
