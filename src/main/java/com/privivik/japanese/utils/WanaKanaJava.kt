package com.privivik.japanese.utils

/**
 * Converts between romaji (Hepburn, with the common Kunrei/Nihon-shiki spellings accepted as input)
 * and kana. toKana writes hiragana for lower-case letters and katakana for upper-case ones, so
 * "neko" gives "ねこ" and "NEKO" gives "ネコ". Letters that form no kana are kept as typed, so a
 * result that still holds Latin letters tells the caller the input was not romaji.
 *
 * With imeMode a lone "n" at the end of the input stays "n", because the user may still be typing
 * "na", "ni" …; without it the trailing "n" becomes "ん".
 */
class WanaKanaJava(private val imeMode: Boolean) {

    /** Romaji to hiragana, or katakana for upper-case letters; kana already present is kept. */
    fun toKana(input: String?): String = romajiToKana(input ?: "", null)

    /** Romaji and katakana to hiragana. */
    fun toHiragana(input: String?): String {
        input ?: return ""
        return katakanaToHiragana(romajiToKana(input, false))
    }

    /** Romaji and hiragana to katakana. */
    fun toKatakana(input: String?): String {
        input ?: return ""
        return hiraganaToKatakana(romajiToKana(input, true))
    }

    /** Kana to Hepburn romaji; anything else is copied. */
    fun toRomaji(input: String?): String {
        input ?: return ""
        val text = katakanaToHiragana(input)
        val sb = StringBuilder()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                c == 'っ' -> {
                    // Small tsu doubles the next consonant; before ch it is written t (matcha).
                    val next = syllableAt(text, i + 1)
                    if (next != null && next.first[0] !in VOWELS) {
                        sb.append(if (next.first.startsWith("ch")) 't' else next.first[0])
                    } else {
                        sb.append("xtsu")
                    }
                    i++
                }
                c == 'ん' -> {
                    // Hepburn marks n before a vowel or y with an apostrophe (kin'en, kan'you).
                    val next = syllableAt(text, i + 1)
                    sb.append('n')
                    if (next != null && (next.first[0] in VOWELS || next.first[0] == 'y')) sb.append('\'')
                    i++
                }
                c == 'ー' -> {
                    // The long vowel mark repeats the vowel before it (suupaa).
                    val last = sb.lastOrNull()
                    if (last != null && last in VOWELS) sb.append(last) else sb.append('-')
                    i++
                }
                else -> {
                    val syllable = syllableAt(text, i)
                    if (syllable != null) {
                        sb.append(syllable.first)
                        i += syllable.second
                    } else {
                        sb.append(PUNCTUATION_TO_ROMAJI[c] ?: c)
                        i++
                    }
                }
            }
        }
        return sb.toString()
    }

    /** True when the text is not empty and every character is Latin (ASCII or Hepburn macrons). */
    fun isRomaji(input: String?): Boolean =
        !input.isNullOrEmpty() && input.all { it.code < 0x80 || it in MACRONS }

    /** True when the text is not empty and every character is hiragana (the long vowel mark counts). */
    fun isHiragana(input: String?): Boolean =
        !input.isNullOrEmpty() && input.all { isHiraganaChar(it) || it == 'ー' }

    /** True when the text is not empty and every character is katakana. */
    fun isKatakana(input: String?): Boolean =
        !input.isNullOrEmpty() && input.all { isKatakanaChar(it) }

    /** True when the text is not empty and every character is hiragana or katakana. */
    fun isKana(input: String?): Boolean =
        !input.isNullOrEmpty() && input.all { isHiraganaChar(it) || isKatakanaChar(it) }

    /**
     * katakana: null picks by letter case, true always katakana, false always hiragana.
     */
    private fun romajiToKana(input: String, katakana: Boolean?): String {
        val sb = StringBuilder()
        var i = 0
        val n = input.length
        while (i < n) {
            val c = input[i]
            val lower = c.lowercaseChar()
            val asKatakana = katakana ?: c.isUpperCase()
            if (lower !in 'a'..'z' && c != '-' && c != '\'') {
                sb.append(c)
                i++
                continue
            }
            val next = if (i + 1 < n) input[i + 1].lowercaseChar() else null
            // Small tsu: a doubled consonant other than n ("kk", "tt"), and "tch" (matcha).
            if (next != null && lower !in VOWELS && lower != 'n' && lower in 'a'..'z' &&
                (next == lower || (lower == 't' && next == 'c' && i + 2 < n && input[i + 2].lowercaseChar() == 'h'))
            ) {
                sb.append(kana("っ", asKatakana))
                i++
                continue
            }
            if (lower == 'n') {
                when {
                    // "n'" and a final "nn" are ん; "nn" before a vowel or y gives ん plus the next syllable.
                    next == '\'' -> {
                        sb.append(kana("ん", asKatakana)); i += 2; continue
                    }
                    next == 'n' -> {
                        val after = if (i + 2 < n) input[i + 2].lowercaseChar() else null
                        sb.append(kana("ん", asKatakana))
                        i += if (after != null && (after in VOWELS || after == 'y')) 1 else 2
                        continue
                    }
                    next == null -> {
                        if (imeMode) sb.append(c) else sb.append(kana("ん", asKatakana))
                        i++
                        continue
                    }
                    next !in VOWELS && next != 'y' -> {
                        sb.append(kana("ん", asKatakana)); i++; continue
                    }
                }
            }
            // Longest match first: "tsu" before "tu", "shi" before "si" …
            var matched = false
            for (len in minOf(4, n - i) downTo 1) {
                val chunk = input.substring(i, i + len).lowercase()
                val hira = ROMAJI_TO_HIRAGANA[chunk] ?: continue
                sb.append(kana(hira, asKatakana))
                i += len
                matched = true
                break
            }
            if (!matched) {
                sb.append(c)
                i++
            }
        }
        return sb.toString()
    }

    private fun kana(hiragana: String, katakana: Boolean) =
        if (katakana) hiraganaToKatakana(hiragana) else hiragana

    /** The romaji of the (possibly two-character) syllable at index, with its length. */
    private fun syllableAt(text: String, index: Int): Pair<String, Int>? {
        if (index >= text.length) return null
        if (index + 1 < text.length) {
            HIRAGANA_TO_ROMAJI[text.substring(index, index + 2)]?.let { return it to 2 }
        }
        return HIRAGANA_TO_ROMAJI[text.substring(index, index + 1)]?.let { it to 1 }
    }

    companion object {
        private const val VOWELS = "aiueo"
        private const val MACRONS = "āīūēōĀĪŪĒŌâîûêôÂÎÛÊÔ"

        private fun isHiraganaChar(c: Char) = c in '\u3041'..'\u309F'
        private fun isKatakanaChar(c: Char) = c in '\u30A0'..'\u30FF' || c in '\u31F0'..'\u31FF'

        fun hiraganaToKatakana(text: String): String = buildString(text.length) {
            for (c in text) append(if (c in '\u3041'..'\u3094') c + 0x60 else c)
        }

        fun katakanaToHiragana(text: String): String = buildString(text.length) {
            for (c in text) append(if (c in '\u30A1'..'\u30F4') c - 0x60 else c)
        }

        private val PUNCTUATION_TO_ROMAJI = mapOf(
            '。' to '.', '、' to ',', '・' to '/', '「' to '"', '」' to '"', '？' to '?', '！' to '!', '　' to ' '
        )

        /** Romaji (lower case) to hiragana. Several spellings may give the same kana. */
        private val ROMAJI_TO_HIRAGANA: Map<String, String> = HashMap<String, String>().apply {
            val rows = listOf(
                "a" to "あ", "i" to "い", "u" to "う", "e" to "え", "o" to "お",
                "ka" to "か", "ki" to "き", "ku" to "く", "ke" to "け", "ko" to "こ",
                "ga" to "が", "gi" to "ぎ", "gu" to "ぐ", "ge" to "げ", "go" to "ご",
                "sa" to "さ", "shi" to "し", "si" to "し", "su" to "す", "se" to "せ", "so" to "そ",
                "za" to "ざ", "ji" to "じ", "zi" to "じ", "zu" to "ず", "ze" to "ぜ", "zo" to "ぞ",
                "ta" to "た", "chi" to "ち", "ti" to "ち", "tsu" to "つ", "tu" to "つ", "te" to "て", "to" to "と",
                "da" to "だ", "di" to "ぢ", "du" to "づ", "dzu" to "づ", "de" to "で", "do" to "ど",
                "na" to "な", "ni" to "に", "nu" to "ぬ", "ne" to "ね", "no" to "の",
                "ha" to "は", "hi" to "ひ", "fu" to "ふ", "hu" to "ふ", "he" to "へ", "ho" to "ほ",
                "ba" to "ば", "bi" to "び", "bu" to "ぶ", "be" to "べ", "bo" to "ぼ",
                "pa" to "ぱ", "pi" to "ぴ", "pu" to "ぷ", "pe" to "ぺ", "po" to "ぽ",
                "ma" to "ま", "mi" to "み", "mu" to "む", "me" to "め", "mo" to "も",
                "ya" to "や", "yu" to "ゆ", "yo" to "よ",
                "ra" to "ら", "ri" to "り", "ru" to "る", "re" to "れ", "ro" to "ろ",
                "wa" to "わ", "wi" to "うぃ", "we" to "うぇ", "wo" to "を",
                "n" to "ん", "n'" to "ん",
                "vu" to "ゔ", "va" to "ゔぁ", "vi" to "ゔぃ", "ve" to "ゔぇ", "vo" to "ゔぉ",
                "fa" to "ふぁ", "fi" to "ふぃ", "fe" to "ふぇ", "fo" to "ふぉ",
                "she" to "しぇ", "je" to "じぇ", "che" to "ちぇ", "tsa" to "つぁ",
                "thi" to "てぃ", "dhi" to "でぃ", "twu" to "とぅ",
                "xa" to "ぁ", "xi" to "ぃ", "xu" to "ぅ", "xe" to "ぇ", "xo" to "ぉ",
                "xya" to "ゃ", "xyu" to "ゅ", "xyo" to "ょ", "xtu" to "っ", "xtsu" to "っ", "xwa" to "ゎ",
                "-" to "ー"
            )
            rows.forEach { put(it.first, it.second) }
            // Youon: consonant + y + a/u/o is the i-row kana followed by a small ya/yu/yo.
            val small = mapOf('a' to "ゃ", 'u' to "ゅ", 'o' to "ょ")
            val iRow = mapOf(
                "ky" to "き", "gy" to "ぎ", "sy" to "し", "zy" to "じ", "jy" to "じ", "ty" to "ち", "cy" to "ち",
                "dy" to "ぢ", "ny" to "に", "hy" to "ひ", "by" to "び", "py" to "ぴ", "my" to "み", "ry" to "り"
            )
            for ((prefix, kana) in iRow) for ((v, s) in small) put(prefix + v, kana + s)
            for ((v, s) in small) {
                put("sh$v", "し$s")
                put("ch$v", "ち$s")
                put("j$v", "じ$s")
            }
        }

        /** Hiragana (one or two characters) to Hepburn romaji. */
        private val HIRAGANA_TO_ROMAJI: Map<String, String> = HashMap<String, String>().apply {
            val hepburn = listOf(
                "あ" to "a", "い" to "i", "う" to "u", "え" to "e", "お" to "o",
                "か" to "ka", "き" to "ki", "く" to "ku", "け" to "ke", "こ" to "ko",
                "が" to "ga", "ぎ" to "gi", "ぐ" to "gu", "げ" to "ge", "ご" to "go",
                "さ" to "sa", "し" to "shi", "す" to "su", "せ" to "se", "そ" to "so",
                "ざ" to "za", "じ" to "ji", "ず" to "zu", "ぜ" to "ze", "ぞ" to "zo",
                "た" to "ta", "ち" to "chi", "つ" to "tsu", "て" to "te", "と" to "to",
                "だ" to "da", "ぢ" to "ji", "づ" to "zu", "で" to "de", "ど" to "do",
                "な" to "na", "に" to "ni", "ぬ" to "nu", "ね" to "ne", "の" to "no",
                "は" to "ha", "ひ" to "hi", "ふ" to "fu", "へ" to "he", "ほ" to "ho",
                "ば" to "ba", "び" to "bi", "ぶ" to "bu", "べ" to "be", "ぼ" to "bo",
                "ぱ" to "pa", "ぴ" to "pi", "ぷ" to "pu", "ぺ" to "pe", "ぽ" to "po",
                "ま" to "ma", "み" to "mi", "む" to "mu", "め" to "me", "も" to "mo",
                "や" to "ya", "ゆ" to "yu", "よ" to "yo",
                "ら" to "ra", "り" to "ri", "る" to "ru", "れ" to "re", "ろ" to "ro",
                "わ" to "wa", "ゐ" to "i", "ゑ" to "e", "を" to "o", "ゔ" to "vu",
                "ぁ" to "a", "ぃ" to "i", "ぅ" to "u", "ぇ" to "e", "ぉ" to "o",
                "ゃ" to "ya", "ゅ" to "yu", "ょ" to "yo", "ゎ" to "wa",
                "うぃ" to "wi", "うぇ" to "we", "うぉ" to "wo",
                "ふぁ" to "fa", "ふぃ" to "fi", "ふぇ" to "fe", "ふぉ" to "fo",
                "ゔぁ" to "va", "ゔぃ" to "vi", "ゔぇ" to "ve", "ゔぉ" to "vo",
                "しぇ" to "she", "じぇ" to "je", "ちぇ" to "che", "つぁ" to "tsa",
                "てぃ" to "ti", "でぃ" to "di", "とぅ" to "tu", "どぅ" to "du"
            )
            hepburn.forEach { put(it.first, it.second) }
            val small = mapOf("ゃ" to "a", "ゅ" to "u", "ょ" to "o")
            val iRow = mapOf(
                "き" to "ky", "ぎ" to "gy", "に" to "ny", "ひ" to "hy", "び" to "by", "ぴ" to "py",
                "み" to "my", "り" to "ry", "し" to "sh", "じ" to "j", "ち" to "ch", "ぢ" to "j"
            )
            for ((kana, prefix) in iRow) for ((s, v) in small) put(kana + s, prefix + v)
        }
    }
}
