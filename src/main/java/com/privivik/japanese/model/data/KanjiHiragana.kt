/*
 * Pairs a kanji string with a hiragana string, both non-null and mutable.
 */
package com.privivik.japanese.model.data

class KanjiHiragana(var kanji: String, var hiragana: String)
