package com.privivik.japanese.utils

import com.privivik.japanese.activity.LanguageActivity
import com.privivik.japanese.model.LanguageItem
import java.text.Normalizer
import java.util.Locale

/**
 * Character classes of Japanese and Vietnamese text, the dictionary languages (positions 0..6 in the
 * order of ChooseLanguageFragment / LanguageAppAdapter) and the languages of the translator (positions
 * in LANGUAGES; 41 is Japanese, which the translate screens test for).
 */
object LanguageHelper {

    // ---- character classes ----

    private fun isHiragana(c: Char) = c in '\u3041'..'\u309F'

    fun isKatakana(c: Char) = c in '\u30A0'..'\u30FF' || c in '\u31F0'..'\u31FF' || c in '\uFF66'..'\uFF9F'

    /** CJK ideographs (with extension A, the compatibility block and the supplementary planes) and 々. */
    fun isKanji(codePoint: Int) = codePoint in 0x4E00..0x9FFF || codePoint in 0x3400..0x4DBF ||
            codePoint in 0xF900..0xFAFF || codePoint in 0x20000..0x2FA1F || codePoint == 0x3005

    fun isKanji(c: Char) = isKanji(c.code)

    /** True when the text holds at least one kanji. */
    fun isKanji(text: String?) = codePointsOf(text).any { isKanji(it) }

    /** True when the text holds at least one katakana letter (ー and ・, which hiragana words use too, do not count). */
    fun isKatakana(text: String?) = text != null && text.any { isKatakana(it) && it != 'ー' && it != '・' }

    /** True when the text is not empty and holds only hiragana (and the long vowel mark). */
    fun isHiragana(text: String?) = !text.isNullOrEmpty() && text.all { isHiragana(it) || it == 'ー' }

    private fun codePointsOf(text: String?): List<Int> {
        text ?: return emptyList()
        val list = ArrayList<Int>(text.length)
        var i = 0
        while (i < text.length) {
            val codePoint = text.codePointAt(i)
            list.add(codePoint)
            i += Character.charCount(codePoint)
        }
        return list
    }

    private fun isJapaneseCodePoint(codePoint: Int) = isKanji(codePoint) ||
            (codePoint < 0x10000 && (isHiragana(codePoint.toChar()) || isKatakana(codePoint.toChar())))

    /** True when the text holds at least one kana or kanji. */
    fun isJapanese(text: String?) = codePointsOf(text).any { isJapaneseCodePoint(it) }

    /**
     * True when the text holds kana or kanji and nothing else but spaces and Japanese punctuation
     * (、。「」…, full-width space and signs), so romaji that did not fully convert to kana is not Japanese.
     */
    fun isAllJapanese(text: String?) = isJapanese(text) && codePointsOf(text).all {
        isJapaneseCodePoint(it) || it in 0x3000..0x303F || (it in 0xFF01..0xFF65 && !Character.isLetter(it)) ||
                Character.isWhitespace(it)
    }

    private const val VN_LOWER = "àáảãạăằắẳẵặâầấẩẫậèéẻẽẹêềếểễệìíỉĩịòóỏõọôồốổỗộơờớởỡợùúủũụưừứửữựỳýỷỹỵđ"
    private const val VN_PLAIN = "aaaaaaaaaaaaaaaaaeeeeeeeeeeeiiiiiooooooooooooooooouuuuuuuuuuuyyyyyd"
    private val VN_MAP: Map<Char, Char> = HashMap<Char, Char>().apply {
        for (i in VN_LOWER.indices) {
            put(VN_LOWER[i], VN_PLAIN[i])
            put(VN_LOWER[i].uppercaseChar(), VN_PLAIN[i].uppercaseChar())
        }
    }

    /** True when the text holds a letter that only Vietnamese spelling uses (ă, ơ, đ, ế …). */
    fun isVietnamese(text: String?) = text != null && text.any { VN_MAP.containsKey(it) }

    /** Vietnamese typed with combining marks, composed into the precomposed letters the dictionary stores. */
    fun convertToVN(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFC)

    // ---- dictionary languages ----

    private val DATABASE_NAMES = arrayOf("javn3", "jaen", "jacn", "jatw", "jako", "japh", "jaid")
    private val DICTIONARY_NAMES = arrayOf(
        "Japanese - Vietnamese", "Japanese - English", "Japanese - Chinese (Simplified)",
        "Japanese - Chinese (Traditional)", "Japanese - Korean", "Japanese - Filipino", "Japanese - Indonesian"
    )

    /** The dictionary database file name (without ".db"); positions outside 0..6 fall back to English. */
    fun getDatabaseName(position: Int): String = DATABASE_NAMES.getOrElse(position) { DATABASE_NAMES[1] }

    fun getDictionaryName(position: Int): String = DICTIONARY_NAMES.getOrElse(position) { DICTIONARY_NAMES[1] }

    /** The dictionary that matches the device language; English when there is none. */
    fun getDefaultPositionDict(): Int {
        val locale = Locale.getDefault()
        return when (locale.language) {
            "vi" -> 0
            "zh" -> if (isTraditionalChinese(locale)) 3 else 2
            "ko" -> 4
            "fil", "tl" -> 5
            "in", "id" -> 6
            else -> 1
        }
    }

    private fun isTraditionalChinese(locale: Locale) =
        locale.script == "Hant" || locale.country == "TW" || locale.country == "HK" || locale.country == "MO"

    // ---- translator languages: code, English name, country, locale tag; the flag is added as the fifth ----

    private const val POSITION_ENGLISH = 21
    private val LANGUAGES: Array<Array<String>> = arrayOf(
        "af|Afrikaans|ZA", "sq|Albanian|AL", "am|Amharic|ET", "ar|Arabic|SA", "hy|Armenian|AM",
        "az|Azerbaijani|AZ", "eu|Basque|ES", "be|Belarusian|BY", "bn|Bengali|BD", "bs|Bosnian|BA",
        "bg|Bulgarian|BG", "ca|Catalan|AD", "ceb|Cebuano|PH", "ny|Chichewa|MW", "zh-CN|Chinese (Simplified)|CN",
        "zh-TW|Chinese (Traditional)|TW", "co|Corsican|FR", "hr|Croatian|HR", "cs|Czech|CZ", "da|Danish|DK",
        "nl|Dutch|NL", "en|English|GB", "et|Estonian|EE", "tl|Filipino|PH", "fi|Finnish|FI",
        "fr|French|FR", "gl|Galician|ES", "ka|Georgian|GE", "de|German|DE", "el|Greek|GR",
        "gu|Gujarati|IN", "ht|Haitian Creole|HT", "ha|Hausa|NG", "iw|Hebrew|IL", "hi|Hindi|IN",
        "hu|Hungarian|HU", "is|Icelandic|IS", "ig|Igbo|NG", "id|Indonesian|ID", "ga|Irish|IE",
        "it|Italian|IT", "ja|Japanese|JP", "jw|Javanese|ID", "kn|Kannada|IN", "kk|Kazakh|KZ",
        "km|Khmer|KH", "ko|Korean|KR", "ku|Kurdish|IQ", "ky|Kyrgyz|KG", "lo|Lao|LA",
        "la|Latin|VA", "lv|Latvian|LV", "lt|Lithuanian|LT", "lb|Luxembourgish|LU", "mk|Macedonian|MK",
        "mg|Malagasy|MG", "ms|Malay|MY", "ml|Malayalam|IN", "mt|Maltese|MT", "mi|Maori|NZ",
        "mr|Marathi|IN", "mn|Mongolian|MN", "my|Myanmar (Burmese)|MM", "ne|Nepali|NP", "no|Norwegian|NO",
        "ps|Pashto|AF", "fa|Persian|IR", "pl|Polish|PL", "pt|Portuguese|PT", "pa|Punjabi|IN",
        "ro|Romanian|RO", "ru|Russian|RU", "sm|Samoan|WS", "gd|Scots Gaelic|GB", "sr|Serbian|RS",
        "st|Sesotho|LS", "sn|Shona|ZW", "sd|Sindhi|PK", "si|Sinhala|LK", "sk|Slovak|SK",
        "sl|Slovenian|SI", "so|Somali|SO", "es|Spanish|ES", "su|Sundanese|ID", "sw|Swahili|TZ",
        "sv|Swedish|SE", "tg|Tajik|TJ", "ta|Tamil|IN", "te|Telugu|IN", "th|Thai|TH",
        "tr|Turkish|TR", "uk|Ukrainian|UA", "ur|Urdu|PK", "uz|Uzbek|UZ", "vi|Vietnamese|VN",
        "cy|Welsh|GB", "xh|Xhosa|ZA", "yi|Yiddish|IL", "yo|Yoruba|NG", "zu|Zulu|ZA"
    ).map { row ->
        val (code, name, country) = row.split("|")
        arrayOf(code, name, country, "${code.substringBefore('-')}-$country", flagOf(country))
    }.toTypedArray()

    private fun flagOf(country: String): String = buildString {
        for (c in country) appendCodePoint(0x1F1E6 + (c - 'A'))
    }

    fun getLanguageCode(position: Int): String = LANGUAGES.getOrElse(position) { LANGUAGES[POSITION_ENGLISH] }[0]

    fun getLanguageName(position: Int): String = LANGUAGES.getOrElse(position) { LANGUAGES[POSITION_ENGLISH] }[1]

    /** The flag emoji of a translator language code ("vi", "zh-TW", "en" …); empty when unknown. */
    fun getFlag(code: String): String {
        val row = LANGUAGES.firstOrNull { it[0].equals(code, true) }
            ?: LANGUAGES.firstOrNull { it[0].substringBefore('-').equals(code.substringBefore('-'), true) }
        return row?.get(4) ?: ""
    }

    /** Every translator language, in position order; with [isShowRecent], the recent ones first. */
    fun getListLanguage(isShowRecent: Boolean): ArrayList<LanguageItem> {
        val list = ArrayList<LanguageItem>()
        if (isShowRecent) list.addAll(LanguageActivity.RECENT_LANGUAGES)
        LANGUAGES.forEachIndexed { index, info -> list.add(LanguageItem(info, index)) }
        return list
    }

    /** The translator language of the device (app) language; English when it is Japanese or not offered. */
    fun getDefaultPositionLanguage(): Int {
        val locale = Locale.getDefault()
        val code = when (locale.language) {
            "zh" -> if (isTraditionalChinese(locale)) "zh-TW" else "zh-CN"
            "he" -> "iw"
            "in" -> "id"
            "fil" -> "tl"
            "ja" -> "en"
            else -> locale.language
        }
        val position = LANGUAGES.indexOfFirst { it[0] == code }
        return if (position >= 0) position else POSITION_ENGLISH
    }

    // ---- Han-Viet (Sino-Vietnamese) readings of common kanji ----

    private val HAN_VIET: Map<String, String> by lazy {
        ("日NHẬT 本BẢN 人NHÂN 学HỌC 生SINH 先TIÊN 大ĐẠI 小TIỂU 中TRUNG 国QUỐC 語NGỮ 山SƠN 川XUYÊN 水THỦY " +
                "火HỎA 木MỘC 金KIM 土THỔ 月NGUYỆT 年NIÊN 時THỜI 間GIAN 上THƯỢNG 下HẠ 左TẢ 右HỮU 東ĐÔNG 西TÂY " +
                "南NAM 北BẮC 一NHẤT 二NHỊ 三TAM 四TỨ 五NGŨ 六LỤC 七THẤT 八BÁT 九CỬU 十THẬP 百BÁCH 千THIÊN " +
                "万VẠN 円VIÊN 父PHỤ 母MẪU 子TỬ 女NỮ 男NAM 友HỮU 会HỘI 社XÃ 話THOẠI 電ĐIỆN 車XA 気KHÍ 天THIÊN " +
                "雨VŨ 花HOA 食THỰC 飲ẨM 見KIẾN 行HÀNH 来LAI 出XUẤT 入NHẬP 書THƯ 読ĐỘC 聞VĂN 言NGÔN 私TƯ " +
                "手THỦ 目MỤC 口KHẨU 耳NHĨ 足TÚC 心TÂM 新TÂN 古CỔ 高CAO 安AN 長TRƯỜNG 白BẠCH 外NGOẠI 内NỘI " +
                "前TIỀN 後HẬU 午NGỌ 今KIM 毎MỖI 何HÀ 名DANH 字TỰ 文VĂN 分PHÂN 半BÁN 店ĐIẾM 駅DỊCH 道ĐẠO " +
                "家GIA 愛ÁI 物VẬT 事SỰ 校HIỆU 休HƯU 力LỰC 正CHÍNH 明MINH 知TRI 田ĐIỀN 空KHÔNG 海HẢI 林LÂM " +
                "森SÂM 石THẠCH 犬KHUYỂN 魚NGƯ 鳥ĐIỂU 馬MÃ 牛NGƯU 赤XÍCH 青THANH 黒HẮC 春XUÂN 夏HẠ 秋THU " +
                "冬ĐÔNG 朝TRIÊU 夜DẠ 昼TRÚ 週CHU 曜DIỆU 晩VÃN 病BỆNH 院VIỆN 医Y 者GIẢ 英ANH 漢HÁN 勉MIỄN " +
                "強CƯỜNG 試THÍ 験NGHIỆM 仕SĨ 働ĐỘNG 動ĐỘNG 作TÁC 使SỬ 買MÃI 売MẠI 教GIÁO 室THẤT 部BỘ 屋ỐC " +
                "門MÔN 開KHAI 閉BẾ 立LẬP 住TRÚ 所SỞ 地ĐỊA 図ĐỒ 館QUÁN 近CẬN 遠VIỄN 多ĐA 少THIỂU 早TẢO " +
                "速TỐC 歩BỘ 待ĐÃI 持TRÌ 思TƯ 考KHẢO 意Ý 味VỊ 好HẢO 楽LẠC 音ÂM 歌CA 写TẢ 真CHÂN 旅LỮ " +
                "町ĐINH 村THÔN 市THỊ 京KINH 都ĐÔ 世THẾ 界GIỚI 自TỰ 同ĐỒNG 合HỢP 不BẤT 広QUẢNG 元NGUYÊN " +
                "体THỂ 頭ĐẦU 顔NHAN 首THỦ 声THANH 色SẮC 茶TRÀ 米MỄ 肉NHỤC 料LIỆU 理LÝ 飯PHẠN")
            .split(" ").associate { it.substring(0, 1) to it.substring(1) }
    }

    /** The Han-Viet reading of one kanji (upper case, as the dictionary writes it); empty when unknown. */
    fun getHanViet(kanji: String): String = HAN_VIET[kanji] ?: ""
}
