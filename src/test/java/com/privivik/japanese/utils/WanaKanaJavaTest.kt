package com.privivik.japanese.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WanaKanaJavaTest {
    private val wk = WanaKanaJava(false)

    @Test
    fun romajiBecomesKana() {
        assertEquals("きって", wk.toKana("kitte"))            // small tsu by doubled consonant
        assertEquals("まっちゃ", wk.toKana("matcha"))         // tch
        assertEquals("こんにちは", wk.toKana("konnichiha"))   // nn before a vowel
        assertEquals("しんぶん", wk.toKana("shinbun"))        // n before a consonant and at the end
        assertEquals("きんえん", wk.toKana("kin'en"))
        assertEquals("きょう", wk.toKana("kyou"))             // youon
        assertEquals("しゃちょう", wk.toKana("shachou"))
        assertEquals("ふじさん", wk.toKana("fujisan"))
        assertEquals("ネコ", wk.toKana("NEKO"))               // upper case gives katakana
        assertEquals("コーヒー", wk.toKatakana("ko-hi-"))
        assertEquals("ねこ", wk.toHiragana("NEKO"))
        assertEquals("らーめん", wk.toHiragana("ラーメン"))
    }

    @Test
    fun lettersThatFormNoKanaStayLatin() {
        assertFalse(LanguageHelper.isAllJapanese(wk.toKana("hello")))
        assertTrue(LanguageHelper.isAllJapanese(wk.toKana("taberu")))
        // while typing, a final n waits for its vowel
        assertEquals("かn", WanaKanaJava(true).toKana("kan"))
        assertEquals("かん", wk.toKana("kan"))
    }

    @Test
    fun kanaBecomesHepburnRomaji() {
        assertEquals("kitte", wk.toRomaji("きって"))
        assertEquals("matcha", wk.toRomaji("まっちゃ"))
        assertEquals("shinbun", wk.toRomaji("しんぶん"))
        assertEquals("kin'en", wk.toRomaji("きんえん"))
        assertEquals("kyou", wk.toRomaji("きょう"))
        assertEquals("chotto", wk.toRomaji("ちょっと"))
        assertEquals("tsuzuku", wk.toRomaji("つづく"))
        assertEquals("koohii", wk.toRomaji("コーヒー"))      // long vowel mark repeats the vowel
        assertEquals("fujisan", wk.toRomaji("ふじさん"))
    }

    @Test
    fun searchColumnTests() {
        // MyDatabase: romaji is converted, and all-hiragana text is searched in the phonetic column
        assertTrue(wk.isRomaji("taberu"))
        assertFalse(wk.isRomaji("食べる"))
        assertTrue(wk.isHiragana("たべる"))
        assertFalse(wk.isHiragana("食べる"))
        assertFalse(wk.isHiragana("タベル"))
        assertFalse(wk.isHiragana(""))
    }
}
