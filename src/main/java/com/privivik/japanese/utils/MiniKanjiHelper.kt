package com.privivik.japanese.utils

/**
 * The Han-Viet reading of a single kanji, shown as a hint beside Japanese words in the
 * Japanese-Vietnamese dictionary; empty when the character has none.
 */
object MiniKanjiHelper {
    fun getResult(kanji: String): String = LanguageHelper.getHanViet(kanji)
}
