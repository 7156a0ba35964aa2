/*
 * Stores the app's settings, counters, prices and purchase state in one private SharedPreferences
 * file and exposes each entry as a typed Kotlin property. Each plain getter reads one fixed key
 * with a built-in fallback, and each setter writes it back through apply(). A few properties do
 * more: isPremiumDay compares the clock with timeEnd, numTicket and numDetectImage refill both
 * daily allowances when the day of the month changes, and timeCancelPurchase ignores writes while
 * isSaleForUser is true. Java-style get/set functions and three alias properties forward to those
 * same properties. The generic getX/putX, contains and remove methods reach any key in the same
 * file, so they see and change the values the properties use.
 */
package com.privivik.japanese.utils

import android.content.Context
import android.content.SharedPreferences
import com.privivik.japanese.R
import java.util.Calendar

/**
 * The file name defaults to a fixed string, so every helper built with the default name reads and
 * writes the same store. Android caches SharedPreferences per name, so a value written through one
 * instance is visible through another straight away.
 */
class PreferencesHelper constructor(
    context: Context,
    name: String = "com.privivik.japanese"
) {
    /**
     * Created once per helper and shared by every accessor. Every setter ends in apply(), which
     * updates the in-memory map at once and writes to disk in the background. A getter called
     * right after a setter therefore already sees the new value.
     */
    private val pref: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Resolved from the string resource once, when the helper is built. It is the fallback for
     * filterLevel and filterCategory, so a later change of app language does not change it for an
     * existing instance.
     */
    val all: String = context.resources.getString(R.string.all)

    // ========================= For handle ads ================================= //
    var inlineSearch: String
        get() = pref.getString("inline_search", "ca-app-pub-0000000000000000/0000000001") ?: "ca-app-pub-0000000000000000/0000000001"
        set(value) = pref.edit().putString("inline_search", value).apply()

    /**
     * Each ad id falls back to the built-in string until another value is stored. The elvis branch
     * repeats the same fallback because getString is typed as nullable.
     */
    var idBanner: String
        get() = pref.getString("idBanner", "ca-app-pub-0000000000000000/0000000002") ?: "ca-app-pub-0000000000000000/0000000002"
        set(value) = pref.edit().putString("idBanner", value).apply()

    var idInter: String
        get() = pref.getString("idInter", "ca-app-pub-0000000000000000/0000000003") ?: "ca-app-pub-0000000000000000/0000000003"
        set(value) = pref.edit().putString("idInter", value).apply()

    /**
     * Stored under "probAds", not a key matching the property name. Until it is written, it reads
     * syncInterval, which is 4 * 60 * 60 * 1000 = 14,400,000 milliseconds.
     */
    var adpress: Long
        get() = pref.getLong("probAds", syncInterval)
        set(value) = pref.edit().putLong("probAds", value).apply()

    /**
     * Stored under "probInterval". Until it is written, it reads syncIntervalInter, which is 5 *
     * 60 * 1000 = 300,000 milliseconds.
     */
    var intervalAdsInter: Long
        get() = pref.getLong("probInterval", syncIntervalInter)
        set(value) = pref.edit().putLong("probInterval", value).apply()

    /**
     * Reads 0L until the first write, so it is 0 rather than a real time before anything has been
     * recorded.
     */
    var lastTimeShowAdsInter: Long
        get() = pref.getLong("lastTimeShowAdsInter", 0L)
        set(value) = pref.edit().putLong("lastTimeShowAdsInter", value).apply()

    /**
     * The probability values read 1f until a different value is stored. probFirstInter reads 0.9f
     * instead.
     */
    var probBanner: Float
        get() = pref.getFloat("probBanner", 1f)
        set(value) = pref.edit().putFloat("probBanner", value).apply()

    var probBannerNative: Float
        get() = pref.getFloat("probBannerNative", 1f)
        set(value) = pref.edit().putFloat("probBannerNative", value).apply()

    var probInter: Float
        get() = pref.getFloat("probInter", 1f)
        set(value) = pref.edit().putFloat("probInter", value).apply()

    var probFirstInter: Float
        get() = pref.getFloat("probFirstInter", 0.9f)
        set(value) = pref.edit().putFloat("probFirstInter", value).apply()

    var nativeMedium: String
        get() = pref.getString("native_medium", "ca-app-pub-0000000000000000/0000000004") ?: "ca-app-pub-0000000000000000/0000000004"
        set(value) = pref.edit().putString("native_medium", value).apply()

    var nativeSmall: String
        get() = pref.getString("native_small", "ca-app-pub-0000000000000000/0000000005") ?: "ca-app-pub-0000000000000000/0000000005"
        set(value) = pref.edit().putString("native_small", value).apply()

    var idUnity: String
        get() = pref.getString("idUnity", "ca-app-pub-0000000000000000/0000000006") ?: "ca-app-pub-0000000000000000/0000000006"
        set(value) = pref.edit().putString("idUnity", value).apply()

    /**
     * These user and profile strings read as an empty string, never null, when nothing is stored,
     * so an unset value reads as empty.
     */
    var cityPremium: String
        get() = pref.getString("cityPremium", "") ?: ""
        set(value) = pref.edit().putString("cityPremium", value).apply()

    var countryPremium: String
        get() = pref.getString("countryPremium", "") ?: ""
        set(value) = pref.edit().putString("countryPremium", value).apply()

    var minderToken: String
        get() = pref.getString("minderToken", "") ?: ""
        set(value) = pref.edit().putString("minderToken", value).apply()

    var imageProfile: String
        get() = pref.getString("imageProfile", "") ?: ""
        set(value) = pref.edit().putString("imageProfile", value).apply()

    var email: String
        get() = pref.getString("email", "") ?: ""
        set(value) = pref.edit().putString("email", value).apply()

    var userName: String
        get() = pref.getString("userName", "") ?: ""
        set(value) = pref.edit().putString("userName", value).apply()

    /**
     * Stored under the key "id". It reads -1 until a user id is written.
     */
    var userId: Int
        get() = pref.getInt("id", -1)
        set(value) = pref.edit().putInt("id", value).apply()

    // ====================== save id item to lock screen ======= //
    var idLockScreen: Long
        get() = pref.getLong("idLockScreen", -1L)
        set(value) = pref.edit().putLong("idLockScreen", value).apply()

    /**
     * This stored flag is independent of isPremiumDay. Setting one never changes the other.
     */
    var isPremium: Boolean
        get() = pref.getBoolean("isPremium", false)
        set(value) = pref.edit().putBoolean("isPremium", value).apply()

    /**
     * Computed, not stored: it compares the current epoch milliseconds with timeEnd on every read.
     * timeEnd reads 0 when unset, so this is false until timeEnd is written. For example, timeEnd
     * = now + 86,400,000 keeps it true for the next 24 hours.
     */
    val isPremiumDay: Boolean
        get() {
            val currentTime = System.currentTimeMillis()
            return currentTime < timeEnd
        }

    /**
     * The price entries are display strings that already include the currency sign. Nothing here
     * parses them into numbers.
     */
    var pricePremium1: String
        get() = pref.getString("pricePremium1", "đ499000") ?: "đ499000"
        set(value) = pref.edit().putString("pricePremium1", value).apply()

    var pricePremium1_10: String
        get() = pref.getString("pricePremium1_10", "đ449000") ?: "đ449000"
        set(value) = pref.edit().putString("pricePremium1_10", value).apply()

    var pricePremium1_15: String
        get() = pref.getString("pricePremium1_15", "đ424000") ?: "đ424000"
        set(value) = pref.edit().putString("pricePremium1_15", value).apply()

    var pricePremium1_20: String
        get() = pref.getString("pricePremium1_20", "đ399000") ?: "đ399000"
        set(value) = pref.edit().putString("pricePremium1_20", value).apply()

    var pricePremium1_25: String
        get() = pref.getString("pricePremium1_25", "đ374000") ?: "đ374000"
        set(value) = pref.edit().putString("pricePremium1_25", value).apply()
    var pricePremium1_30: String
        get() = pref.getString("pricePremium1_30", "đ349000") ?: "349000"
        set(value) = pref.edit().putString("pricePremium1_30", value).apply()

    var pricePremium1_35: String
        get() = pref.getString("pricePremium1_35", "đ324000") ?: "đ324000"
        set(value) = pref.edit().putString("pricePremium1_35", value).apply()

    var pricePremium1_40: String
        get() = pref.getString("pricePremium1_40", "đ299000") ?: "đ299000"
        set(value) = pref.edit().putString("pricePremium1_40", value).apply()

    var pricePremium2: String
        get() = pref.getString("pricePremium2", "đ199000") ?: "đ199000"
        set(value) = pref.edit().putString("pricePremium2", value).apply()

    var pricePremium2_10: String
        get() = pref.getString("pricePremium2_10", "đ179000") ?: "đ179000"
        set(value) = pref.edit().putString("pricePremium2_10", value).apply()

    var pricePremium2_15: String
        get() = pref.getString("pricePremium2_15", "đ169000") ?: "đ169000"
        set(value) = pref.edit().putString("pricePremium2_15", value).apply()

    var pricePremium2_20: String
        get() = pref.getString("pricePremium2_20", "đ159000") ?: "đ159000"
        set(value) = pref.edit().putString("pricePremium2_20", value).apply()

    var pricePremium2_25: String
        get() = pref.getString("pricePremium2_25", "đ149000") ?: "đ149000"
        set(value) = pref.edit().putString("pricePremium2_25", value).apply()

    var pricePremium2_30: String
        get() = pref.getString("pricePremium2_30", "đ139000") ?: "đ139000"
        set(value) = pref.edit().putString("pricePremium2_30", value).apply()

    var pricePremium2_35: String
        get() = pref.getString("pricePremium2_35", "đ129000") ?: "đ129000"
        set(value) = pref.edit().putString("pricePremium2_35", value).apply()

    var pricePremium2_40: String
        get() = pref.getString("pricePremium2_40", "đ119000") ?: "đ119000"
        set(value) = pref.edit().putString("pricePremium2_40", value).apply()

    var pricePremium3: String
        get() = pref.getString("pricePremium3", "đ49000") ?: "đ49000"
        set(value) = pref.edit().putString("pricePremium3", value).apply()

    /**
     * The key is spelled "isActivteCode". Values already on a device are found only under that
     * exact string, so changing it would make them read as false.
     */
    var isActivateCode: Boolean
        get() = pref.getBoolean("isActivteCode", false)
        set(value) = pref.edit().putBoolean("isActivteCode", value).apply()

    /**
     * The key names "cb1", "cb_copy", "cbRomaji", "hienthihanviet" and "dichtudong" do not match
     * their property names. Any rename must keep the key strings, or stored choices are lost.
     */
    var isShowFurigana: Boolean
        get() = pref.getBoolean("cb1", true)
        set(value) = pref.edit().putBoolean("cb1", value).apply()

    /**
     * Reads 0L until it is written. It is set through setTime further down.
     */
    var time: Long
        get() = pref.getLong("time", 0L)
        set(value) = pref.edit().putLong("time", value).apply()

    var hienThiHanViet: Boolean
        get() = pref.getBoolean("hienthihanviet", true)
        set(value) = pref.edit().putBoolean("hienthihanviet", value).apply()

    /**
     * Reads 1 until it is written.
     */
    var handwriteSize: Int
        get() = pref.getInt("HandWriteSize", 1)
        set(value) = pref.edit().putInt("HandWriteSize", value).apply()

    /**
     * Compared with System.currentTimeMillis() by isPremiumDay, so it must hold epoch
     * milliseconds.
     */
    var timeEnd: Long
        get() = pref.getLong("timeEnd", 0L)
        set(value) = pref.edit().putLong("timeEnd", value).apply()

    var diamon: Int
        get() = pref.getInt("diamon", 0)
        set(value) = pref.edit().putInt("diamon", value).apply()

    var isFillCopyToSearch: Boolean
        get() = pref.getBoolean("cb_copy", false)
        set(value) = pref.edit().putBoolean("cb_copy", value).apply()

    /**
     * Reads "N5" until a level is stored.
     */
    var jlptLevel: String
        get() = pref.getString("jlptLevel", "N5") ?: "N5"
        set(value) = pref.edit().putString("jlptLevel", value).apply()

    /**
     * The three page counters start at 1, while currentJLPTPager starts at 0.
     */
    var wordJLPTPage: Int
        get() = pref.getInt("wordJLPTPage", 1)
        set(value) = pref.edit().putInt("wordJLPTPage", value).apply()

    var kanjiJLPTPage: Int
        get() = pref.getInt("kanjiJLPTPage", 1)
        set(value) = pref.edit().putInt("kanjiJLPTPage", value).apply()

    var grammarJLPTPage: Int
        get() = pref.getInt("grammarJLPTPage", 1)
        set(value) = pref.edit().putInt("grammarJLPTPage", value).apply()

    var currentJLPTPager: Int
        get() = pref.getInt("currentJLPTPager", 0)
        set(value) = pref.edit().putInt("currentJLPTPager", value).apply()

    var isCopyToTranslate: Boolean
        get() = pref.getBoolean("dichtudong", true)
        set(value) = pref.edit().putBoolean("dichtudong", value).apply()

    var orderEntryBy: Int
        get() = pref.getInt("orderEntryBy", 0)
        set(value) = pref.edit().putInt("orderEntryBy", value).apply()

    var orderCategoryBy: Int
        get() = pref.getInt("orderCategoryBy", 0)
        set(value) = pref.edit().putInt("orderCategoryBy", value).apply()

    /**
     * Reads the language tag "ja-JP" until another code is stored.
     */
    var voiceSearchCode: String
        get() = pref.getString("voiceSearchCode", "ja-JP") ?: "ja-JP"
        set(value) = pref.edit().putString("voiceSearchCode", value).apply()

    var voiceId: Int
        get() = pref.getInt("voiceId", 308)
        set(value) = pref.edit().putInt("voiceId", value).apply()

    var isShowRomaji: Boolean
        get() = pref.getBoolean("cbRomaji", true)
        set(value) = pref.edit().putBoolean("cbRomaji", value).apply()

    var isRepeatSentenceVideo: Boolean
        get() = pref.getBoolean("isRepeatSentenceVideo", false)
        set(value) = pref.edit().putBoolean("isRepeatSentenceVideo", value).apply()

    /**
     * Shared marker for numTicket and numDetectImage: the first read of either on a new day refills
     * both. It holds a day of the month (1..31), or 0 if never written, not a timestamp.
     */
    var lastDayVisit: Int
        get() = pref.getInt("lastDayVisit", 0)
        set(value) = pref.edit().putInt("lastDayVisit", value).apply()

    /**
     * Before returning the count, the getter refills the daily allowances whenever the stored day
     * differs from today's. The setter does not touch lastDayVisit. So if a value is set on a new
     * day before any read, the next read runs the refill and replaces it with 2.
     */
    var numTicket: Int
        get(){
            // Only the day of the month is used. A last visit on the 5th of one month and a read
            // on the 5th of the next count as the same day, so no refill happens.
            val now = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            val lastDay = lastDayVisit
            // On a fresh install, lastDayVisit is 0, which never equals a day of the month
            // (1..31). The first read therefore always refills.
            if(lastDay != now){
                // Both counters are reset in one editor: tickets to 2, and image detections to the
                // current limitImage (3 unless set). This way, whichever getter runs first on a
                // new day, the two allowances stay in step.
                pref.edit().putInt("numTicket", 2).putInt("numDetectImage", limitImage).apply()
                // This is written after the refill. A second read on the same day then finds a
                // matching day and keeps any count spent since the refill.
                lastDayVisit = now
            }
            // The value written by apply() above is already in memory, so this read returns the
            // refilled 2 on a new day.
            val result = pref.getInt("numTicket", 0)
            return result
        }
        set(value) = pref.edit().putInt("numTicket", value).apply()

    /**
     * This getter mirrors numTicket's refill, so either getter can be the first read of a day.
     */
    var numDetectImage: Int
        get() {
            val now = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            val lastDay = lastDayVisit
            if(lastDay != now){
                // For example, if limitImage was stored as 5, the first read on a new day returns
                // 5, and numTicket also becomes 2.
                pref.edit().putInt("numDetectImage", limitImage).putInt("numTicket", 2).apply()
                lastDayVisit = now
            }
            val result = pref.getInt("numDetectImage", 0)
            return result
        }
        set(value) = pref.edit().putInt("numDetectImage", value).apply()

    /**
     * Read at refill time, so a new limit takes effect at the next change of day, not at once.
     */
    var limitImage: Int
        get() = pref.getInt("limitImage", 3)
        set(value) = pref.edit().putInt("limitImage", value).apply()

    /**
     * Both filters fall back to the localized "all" text captured at construction.
     */
    var filterLevel: String
        get() = pref.getString("filterLevel", all) ?: all
        set(value) = pref.edit().putString("filterLevel", value).apply()

    var filterCategory: String
        get() = pref.getString("filterCategory", all) ?: all
        set(value) = pref.edit().putString("filterCategory", value).apply()

    var isShowUnderline: Boolean
        get() = pref.getBoolean("isShowUnderline", true)
        set(value) = pref.edit().putBoolean("isShowUnderline", value).apply()

    /**
     * fontSize reads 18 and audioSpeed reads 5 until they are set.
     */
    var fontSize: Int
        get() = pref.getInt("fontSize", 18)
        set(value) = pref.edit().putInt("fontSize", value).apply()

    var isReplayAudio: Boolean
        get() = pref.getBoolean("isReplayAudio", false)
        set(value) = pref.edit().putBoolean("isReplayAudio", value).apply()

    var audioSpeed: Int
        get() = pref.getInt("audioSpeed", 5)
        set(value) = pref.edit().putInt("audioSpeed", value).apply()

    var recentLanguages: String
        get() = pref.getString("recentLanguages", "") ?: ""
        set(value) = pref.edit().putString("recentLanguages", value).apply()

    var positionTranslateFrom: Int
        get() = pref.getInt("positionTranslateFrom", 41)
        set(value) = pref.edit().putInt("positionTranslateFrom", value).apply()

    /**
     * The fallback is computed by LanguageHelper on each read while the key is absent. Once a
     * value is stored, that computation is no longer used.
     */
    var positionTranslateTo: Int
        get() = pref.getInt("positionTranslateTo", LanguageHelper.getDefaultPositionLanguage())
        set(value) = pref.edit().putInt("positionTranslateTo", value).apply()

    /**
     * With nothing stored, the reminder window runs from 20:00 to 23:00, with both minute values
     * at 0.
     */
    var hourRemindStart: Int
        get() = pref.getInt("hourRemindStart", 20)
        set(value) = pref.edit().putInt("hourRemindStart", value).apply()

    var hourRemindEnd: Int
        get() = pref.getInt("hourRemindEnd", 23)
        set(value) = pref.edit().putInt("hourRemindEnd", value).apply()

    var minuteRemindStart: Int
        get() = pref.getInt("minuteRemindStart", 0)
        set(value) = pref.edit().putInt("minuteRemindStart", value).apply()

    var minuteRemindEnd: Int
        get() = pref.getInt("minuteRemindEnd", 0)
        set(value) = pref.edit().putInt("minuteRemindEnd", value).apply()

    /**
     * Reads 3 until it is written. isRemind reads true, so reminders start out enabled.
     */
    var numberRemind: Int
        get() = pref.getInt("numberRemind", 3)
        set(value) = pref.edit().putInt("numberRemind", value).apply()

    var isRemind: Boolean
        get() = pref.getBoolean("isRemind", true)
        set(value) = pref.edit().putBoolean("isRemind", value).apply()

    var isLockScreen: Boolean
        get() = pref.getBoolean("isLockScreen", false)
        set(value) = pref.edit().putBoolean("isLockScreen", value).apply()

    /**
     * Reads -1 until a position is stored.
     */
    var lockPosition: Int
        get() = pref.getInt("lockPosition", -1)
        set(value) = pref.edit().putInt("lockPosition", value).apply()

    var lockScreenImagePath: String
        get() = pref.getString("lockScreenImagePath", "") ?: ""
        set(value) = pref.edit().putString("lockScreenImagePath", value).apply()

    /**
     * Like positionTranslateTo, the fallback comes from LanguageHelper on each read until a value
     * is stored.
     */
    var currentPositionDict: Int
        get() = pref.getInt("currentPositionDict", LanguageHelper.getDefaultPositionDict())
        set(value) = pref.edit().putInt("currentPositionDict", value).apply()

    /**
     * Both timestamps read 0L until they are first written.
     */
    var timestampCategory: Long
        get() = pref.getLong("timestamp_category", 0L)
        set(value) = pref.edit().putLong("timestamp_category", value).apply()

    var timestampEntry: Long
        get() = pref.getLong("timestamp_entry", 0L)
        set(value) = pref.edit().putLong("timestamp_entry", value).apply()

    var enableQuickSearch: Boolean
        get() = pref.getBoolean("quicksearch", true)
        set(value) = pref.edit().putBoolean("quicksearch", value).apply()

    var theme: Int
        get() = pref.getInt("theme", 0)
        set(value) = pref.edit().putInt("theme", value).apply()

    var sourcePosition: Int
        get() = pref.getInt("sourcePosition", 0)
        set(value) = pref.edit().putInt("sourcePosition", value).apply()

    /**
     * The Int literal -1 is widened to the Long -1L, so an unset id reads -1.
     */
    var idRemind: Long
        get() = pref.getLong("idRemind", -1)
        set(value) = pref.edit().putLong("idRemind", value).apply()

     var isSubscriptionSupported: Boolean
        get() = pref.getBoolean("isSubscriptionSupported", true)
        set(value) = pref.edit().putBoolean("isSubscriptionSupported", value).apply()

    var isShowIntro: Boolean
        get() = pref.getBoolean("isShowIntro", true)
        set(value) = pref.edit().putBoolean("isShowIntro", value).apply()

    var lastCopy: String
        get() = pref.getString("last_copy", "") ?: ""
        set(value) = pref.edit().putString("last_copy", value).apply()

    var orderEmail: String
        get() = pref.getString("orderEmail", "") ?: ""
        set(value) = pref.edit().putString("orderEmail", value).apply()

    /**
     * orderId reads -1 until it is written, and numOpen reads 0.
     */
    var orderId: Int
        get() = pref.getInt("orderId", -1)
        set(value) = pref.edit().putInt("orderId", value).apply()

    var numOpen: Int
        get() = pref.getInt("numOpen", 0)
        set(value) = pref.edit().putInt("numOpen", value).apply()

    var isGiftCode: Boolean
        get() = pref.getBoolean("isGiftCode", false)
        set(value) = pref.edit().putBoolean("isGiftCode", value).apply()

    /**
     * The gift-code and sale times are kept as plain strings. Nothing in this class parses or
     * compares them.
     */
    var giftCodeTimeStart: String
        get() = pref.getString("giftCodeTimeStart", "") ?: ""
        set(value) = pref.edit().putString("giftCodeTimeStart", value).apply()

    var giftCodeTimeEnd: String
        get() = pref.getString("giftCodeTimeEnd", "") ?: ""
        set(value) = pref.edit().putString("giftCodeTimeEnd", value).apply()

    var isSaleForUser: Boolean
        get() = pref.getBoolean("isSaleForUser", false)
        set(value) = pref.edit().putBoolean("isSaleForUser", value).apply()

    var saleTimeStart: String
        get() = pref.getString("saleTimeStart", "") ?: ""
        set(value) = pref.edit().putString("saleTimeStart", value).apply()

    var saleTimeEnd: String
        get() = pref.getString("saleTimeEnd", "") ?: ""
        set(value) = pref.edit().putString("saleTimeEnd", value).apply()

    /**
     * These prices are stored as Int values, unlike the pricePremium strings above.
     */
    var pricePersonal1: Int
        get() = pref.getInt("pricePersonal1", 299000)
        set(value) = pref.edit().putInt("pricePersonal1", value).apply()

    var pricePersonal2: Int
        get() = pref.getInt("pricePersonal2", 199000)
        set(value) = pref.edit().putInt("pricePersonal2", value).apply()

    var pricePersonal3: Int
        get() = pref.getInt("pricePersonal3", 19000)
        set(value) = pref.edit().putInt("pricePersonal3", value).apply()

    var priceCouple1: Int
        get() = pref.getInt("priceCouple1", 549000)
        set(value) = pref.edit().putInt("priceCouple1", value).apply()

    var priceCouple2: Int
        get() = pref.getInt("priceCouple2", 349000)
        set(value) = pref.edit().putInt("priceCouple2", value).apply()

    var priceCouple3: Int
        get() = pref.getInt("priceCouple3", 29000)
        set(value) = pref.edit().putInt("priceCouple3", value).apply()

    var priceFamily1: Int
        get() = pref.getInt("priceFamily1", 899000)
        set(value) = pref.edit().putInt("priceFamily1", value).apply()

    var priceFamily2: Int
        get() = pref.getInt("priceFamily2", 499000)
        set(value) = pref.edit().putInt("priceFamily2", value).apply()

    var priceFamily3: Int
        get() = pref.getInt("priceFamily3", 49000)
        set(value) = pref.edit().putInt("priceFamily3", value).apply()

    /**
     * Every percent value reads 0 until the key is written.
     */
    var percentPersonal1: Int
        get() = pref.getInt("percentPersonal1", 0)
        set(value) = pref.edit().putInt("percentPersonal1", value).apply()

    var percentPersonal2: Int
        get() = pref.getInt("percentPersonal2", 0)
        set(value) = pref.edit().putInt("percentPersonal2", value).apply()

    var percentPersonal3: Int
        get() = pref.getInt("percentPersonal3", 0)
        set(value) = pref.edit().putInt("percentPersonal3", value).apply()

    var percentCouple1: Int
        get() = pref.getInt("percentCouple1", 0)
        set(value) = pref.edit().putInt("percentCouple1", value).apply()

    var percentCouple2: Int
        get() = pref.getInt("percentCouple2", 0)
        set(value) = pref.edit().putInt("percentCouple2", value).apply()

    var percentCouple3: Int
        get() = pref.getInt("percentCouple3", 0)
        set(value) = pref.edit().putInt("percentCouple3", value).apply()

    var percentFamily1: Int
        get() = pref.getInt("percentFamily1", 0)
        set(value) = pref.edit().putInt("percentFamily1", value).apply()

    var percentFamily2: Int
        get() = pref.getInt("percentFamily2", 0)
        set(value) = pref.edit().putInt("percentFamily2", value).apply()

    var percentFamily3: Int
        get() = pref.getInt("percentFamily3", 0)
        set(value) = pref.edit().putInt("percentFamily3", value).apply()

    var isSurvey: Boolean
        get() = pref.getBoolean("isSurvey", false)
        set(value) = pref.edit().putBoolean("isSurvey", value).apply()

    var isShowSurvey: Boolean
        get() = pref.getBoolean("isShowSurvey", true)
        set(value) = pref.edit().putBoolean("isShowSurvey", value).apply()

    var linkSurvey: String
        get() = pref.getString("linkSurvey", "") ?: ""
        set(value) = pref.edit().putString("linkSurvey", value).apply()

    var isShowDialogCategory: Boolean
        get() = pref.getBoolean("isShowDialogCategory", true)
        set(value) = pref.edit().putBoolean("isShowDialogCategory", value).apply()

    var sortComment: Int
        get() = pref.getInt("sortComment", 1)
        set(value) = pref.edit().putInt("sortComment", value).apply()

    var linkImageSale: String
        get() = pref.getString("linkImageSale", "") ?: ""
        set(value) = pref.edit().putString("linkImageSale", value).apply()

    var adsAppName: String
        get() = pref.getString("adsAppName", "") ?: ""
        set(value) = pref.edit().putString("adsAppName", value).apply()

    var adsAppTitle: String
        get() = pref.getString("adsAppTitle", "") ?: ""
        set(value) = pref.edit().putString("adsAppTitle", value).apply()

    var adsAppPackage: String
        get() = pref.getString("adsAppPackage", "") ?: ""
        set(value) = pref.edit().putString("adsAppPackage", value).apply()

    var adsAppIcon: String
        get() = pref.getString("adsAppIcon", "") ?: ""
        set(value) = pref.edit().putString("adsAppIcon", value).apply()

    var descUpgradePremium: String
        get() = pref.getString("descUpgradePremium", "") ?: ""
        set(value) = pref.edit().putString("descUpgradePremium", value).apply()

    var isOrderCoupleFamily: Boolean
        get() = pref.getBoolean("isOrderCoupleFamily", false)
        set(value) = pref.edit().putBoolean("isOrderCoupleFamily", value).apply()

    var isKeepScreenOn: Boolean
        get() = pref.getBoolean("isKeepScreenOn", true)
        set(value) = pref.edit().putBoolean("isKeepScreenOn", value).apply()

    var regexLinkImage: String
        get() = pref.getString("regexLinkImage", "<img height=\"\\d+\" width=\"\\d+\" style=\".+?\" src=\"(.+?)\">") ?: "<img height=\"\\d+\" width=\"\\d+\" style=\".+?\" src=\"(.+?)\">"
        set(value) = pref.edit().putString("regexLinkImage", value).apply()

    /**
     * Reads true until a value is stored. It can also be written through the inReview alias
     * further down.
     */
    var isInReview: Boolean
        get() = pref.getBoolean("isInReview", true)
        set(value) = pref.edit().putBoolean("isInReview", value).apply()

    /**
     * The purchase data and signature are stored as opaque strings. They read as empty until a
     * purchase is recorded.
     */
    var skuPurchasesUpdated: String
        get() = pref.getString("skuPurchasesUpdated", "") ?: ""
        set(value) = pref.edit().putString("skuPurchasesUpdated", value).apply()

    var purchases: String
        get() = pref.getString("purchases", "") ?: ""
        set(value) = pref.edit().putString("purchases", value).apply()

    var signaturePurchase: String
        get() = pref.getString("signaturePurchase", "") ?: ""
        set(value) = pref.edit().putString("signaturePurchase", value).apply()

    var linkImageSurvey: String
        get() = pref.getString("linkImageSurvey", "") ?: ""
        set(value) = pref.edit().putString("linkImageSurvey", value).apply()

    var premiumExpiredDate: String
        get() = pref.getString("premiumExpiredDate", "") ?: ""
        set(value) = pref.edit().putString("premiumExpiredDate", value).apply()

    var typePlayAudioManager: Int
        get() = pref.getInt("typePlayAudioManager", 0)
        set(value) = pref.edit().putInt("typePlayAudioManager", value).apply()

    // Not overwritten while a user sale is active
    var timeCancelPurchase: Long
        get() = pref.getLong("timeCancelPurchase", 0L)
        set(value) {
            // isSaleForUser is read at the moment of the write, so a value set while the sale flag
            // is on is dropped, with no error and no later retry.
            if (!isSaleForUser) {
                pref.edit().putLong("timeCancelPurchase", value).apply()
            }
        }

    /**
     * Both sale markers read -1 until they are first written.
     */
    var timeFirstSaleForUser: Long
        get() = pref.getLong("timeFirstSaleForUser", -1)
        set(value) = pref.edit().putLong("timeFirstSaleForUser", value).apply()

    var daySaleForUser: Int
        get() = pref.getInt("daySaleForUser", -1)
        set(value) = pref.edit().putInt("daySaleForUser", value).apply()


    /**
     * Reads 0 until it is written.
     */
    var numPremiumEx: Int
        get() = pref.getInt("numPremiumEx", 0)
        set(value) = pref.edit().putInt("numPremiumEx", value).apply()

    /**
     * Returns -1 (no category chosen for the widget) until a value is stored.
     */
    var idWidget: Long
        get() = pref.getLong("idWidget", -1L)
        set(value) = pref.edit().putLong("idWidget", value).apply()

    // Java-style forms of the properties above, as many callers use them (same keys). The JVM names
    // differ from the properties' own accessors, which have the same signatures.
    @JvmName("callRecentLanguages") fun getRecentLanguages() = recentLanguages
    @JvmName("callUserId") fun getUserId() = userId
    @JvmName("callUserName") fun getUserName() = userName
    @JvmName("callEmail") fun getEmail() = email
    @JvmName("callRegexLinkImage") fun getRegexLinkImage() = regexLinkImage
    /**
     * This runs the same getter as the numTicket property, so calling it from Java can also
     * trigger the daily refill of both allowances.
     */
    @JvmName("callNumTicket") fun getNumTicket() = numTicket
    @JvmName("callHienThiHanViet") fun getHienThiHanViet() = hienThiHanViet
    @JvmName("callCurrentPositionDict") fun getCurrentPositionDict() = currentPositionDict
    @JvmName("callWordJLPTPage") fun getWordJLPTPage() = wordJLPTPage
    @JvmName("callKanjiJLPTPage") fun getKanjiJLPTPage() = kanjiJLPTPage
    @JvmName("callGrammarJLPTPage") fun getGrammarJLPTPage() = grammarJLPTPage
    @JvmName("callCurrentJLPTPager") fun getCurrentJLPTPager() = currentJLPTPager
    @JvmName("callJlptLevel") fun getJlptLevel() = jlptLevel
    @JvmName("callPositionTranslateFrom") fun getPositionTranslateFrom() = positionTranslateFrom
    @JvmName("callPositionTranslateTo") fun getPositionTranslateTo() = positionTranslateTo
    @JvmName("callMinderToken") fun getMinderToken() = minderToken
    @JvmName("callNumOpen") fun getNumOpen() = numOpen
    /**
     * isPremium() returns only the stored flag. isPremiumDay() is the separate time-based check
     * against timeEnd.
     */
    @JvmName("callIsPremium") fun isPremium() = isPremium
    @JvmName("callIsPremiumDay") fun isPremiumDay() = isPremiumDay
    @JvmName("callIsInReview") fun isInReview() = isInReview
    @JvmName("callIsShowFurigana") fun isShowFurigana() = isShowFurigana
    @JvmName("callIsShowUnderline") fun isShowUnderline() = isShowUnderline
    @JvmName("callIsShowRomaji") fun isShowRomaji() = isShowRomaji
    @JvmName("callIsRepeatSentenceVideo") fun isRepeatSentenceVideo() = isRepeatSentenceVideo
    @JvmName("callIsShowDialogCategory") fun isShowDialogCategory() = isShowDialogCategory
    /**
     * Each Java-style setter assigns through the property, so the write goes through the same key
     * and apply() call.
     */
    @JvmName("callSetPositionTranslateFrom") fun setPositionTranslateFrom(value: Int) { positionTranslateFrom = value }
    @JvmName("callSetPositionTranslateTo") fun setPositionTranslateTo(value: Int) { positionTranslateTo = value }
    @JvmName("callSetRecentLanguages") fun setRecentLanguages(value: String) { recentLanguages = value }
    @JvmName("callSetLastCopy") fun setLastCopy(value: String) { lastCopy = value }
    @JvmName("callSetLockScreen") fun setLockScreen(value: Boolean) { isLockScreen = value }
    @JvmName("callSetShowFurigana") fun setShowFurigana(value: Boolean) { isShowFurigana = value }
    @JvmName("callSetShowRomaji") fun setShowRomaji(value: Boolean) { isShowRomaji = value }
    @JvmName("callSetRepeatSentenceVideo") fun setRepeatSentenceVideo(value: Boolean) { isRepeatSentenceVideo = value }
    @JvmName("callSetShowDialogCategory") fun setShowDialogCategory(value: Boolean) { isShowDialogCategory = value }
    /**
     * This does not update lastDayVisit. On a day that has not been read yet, the next read of
     * numTicket refills the count to 2 and replaces this value.
     */
    @JvmName("callSetNumTicket") fun setNumTicket(value: Int) { numTicket = value }
    @JvmName("callSetNumOpen") fun setNumOpen(value: Int) { numOpen = value }
    @JvmName("callSetTime") fun setTime(value: Long) { time = value }
    @JvmName("callSetSortComment") fun setSortComment(value: Int) { sortComment = value }
    @JvmName("callSetPremiumExpiredDate") fun setPremiumExpiredDate(value: String) { premiumExpiredDate = value }
    @JvmName("callSetWordJLPTPage") fun setWordJLPTPage(value: Int) { wordJLPTPage = value }
    @JvmName("callSetKanjiJLPTPage") fun setKanjiJLPTPage(value: Int) { kanjiJLPTPage = value }
    @JvmName("callSetGrammarJLPTPage") fun setGrammarJLPTPage(value: Int) { grammarJLPTPage = value }
    @JvmName("callSetCurrentJLPTPager") fun setCurrentJLPTPager(value: Int) { currentJLPTPager = value }
    @JvmName("callSetJlptLevel") fun setJlptLevel(value: String) { jlptLevel = value }

    // Names that FirebaseConfig writes for isInReview, isOrderCoupleFamily and isSaleForUser.
    var inReview: Boolean
        get() = isInReview
        /**
         * Without the custom name, this setter would compile to setInReview(boolean), which is the
         * same as the JVM setter of isInReview. The getter compiles to getInReview, which does not
         * clash with isInReview(), so only the setter is renamed.
         */
        @JvmName("setInReviewAlias") set(value) { isInReview = value }

    var orderCoupleFamily: Boolean
        get() = isOrderCoupleFamily
        /**
         * This is renamed for the same reason: the default would be setOrderCoupleFamily, which is
         * the JVM setter of isOrderCoupleFamily.
         */
        @JvmName("setOrderCoupleFamilyAlias") set(value) { isOrderCoupleFamily = value }

    var saleForUser: Boolean
        get() = isSaleForUser
        /**
         * Writes through this alias reach isSaleForUser, which timeCancelPurchase checks before it
         * stores a value.
         */
        @JvmName("setSaleForUserAlias") set(value) { isSaleForUser = value }

    /**
     * The generic accessors use the same file as the typed properties. SharedPreferences throws
     * ClassCastException if the key already holds a value of another type, for example when getInt
     * is called on a string key.
     */
    fun getInt(name: String, defaultValue: Int): Int {
        return pref.getInt(name, defaultValue)
    }

    fun putInt(name: String, value: Int) {
        pref.edit().putInt(name, value).apply()
    }

    fun getString(name: String, defaultValue: String): String {
        // The stored value is returned when the key exists, and defaultValue when it does not. The
        // elvis operator turns a null result into an empty string.
        return pref.getString(name, defaultValue) ?: ""
    }

    /**
     * Passing null is allowed. SharedPreferences.Editor treats putString with null the same as
     * removing the key.
     */
    fun putString(name: String, value: String?) {
        pref.edit().putString(name, value).apply()
    }

    fun getLong(name: String, defaultValue: Long): Long {
        return pref.getLong(name, defaultValue)
    }

    fun putLong(name: String, value: Long) {
        pref.edit().putLong(name, value).apply()
    }

    fun getFloat(name: String, defaultValue: Float): Float {
        return pref.getFloat(name, defaultValue)
    }

    fun putFloat(name: String, value: Float) {
        pref.edit().putFloat(name, value).apply()
    }

    fun getBoolean(name: String, defaultValue: Boolean): Boolean {
        return pref.getBoolean(name, defaultValue)
    }

    fun putBoolean(name: String, value: Boolean) {
        pref.edit().putBoolean(name, value).apply()
    }

    /**
     * This checks for the key only. A stored value equal to a property's fallback still counts as
     * present.
     */
    fun contains(key: String): Boolean = pref.contains(key)

    fun remove(key: String) {
        // The key is checked first, so no editor is opened or applied when there is nothing to
        // remove.
        if (pref.contains(key)) {
            pref.edit().remove(key).apply()
        }
    }

    companion object {
        /**
         * This is the fallback for adpress: 4L * 60 * 60 * 1000 = 14,400,000 ms. The Long literal
         * keeps the whole product in Long arithmetic.
         */
        private const val syncInterval = 4L * 60 * 60 * 1000             //4 hours
        /**
         * This is the fallback for intervalAdsInter: 5L * 60 * 1000 = 300,000 ms.
         */
        private const val syncIntervalInter = 5L * 60 * 1000             //5 min
    }
}
