/*
 * Holds remote ad, purchase and survey settings that Gson maps from one JSON object, each property
 * bound to its key by @SerializedName. The top-level class nests objects by topic: ad content in
 * Ads, purchase text and sale settings in Iap and Config, per-format identifier strings under
 * Adsid and Android, and numeric and flag settings in AdsProb. Where AdsInfo or AdsProb give a
 * property an initial value, that value stays whenever the key is missing, because Gson only
 * overwrites keys it finds. The title and message getters choose a string for
 * MyDatabase.languageApp on every read, so they follow later language changes without reparsing.
 */
package com.privivik.japanese.model.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.privivik.japanese.database.MyDatabase

class AdsInfo {

    /**
     * Declared val, yet Gson still fills it through reflection while parsing; Kotlin code cannot
     * reassign it afterwards.
     */
    @SerializedName("ads")
    @Expose
    val ads: Ads? = null

    @SerializedName("iap")
    @Expose
    var iap: Iap? = null

    @SerializedName("adsid")
    @Expose
    var adsid: Adsid? = null

    /**
     * Starts true, so a JSON object without isInReview reads as in review, and only an explicit
     * false clears it.
     */
    @SerializedName("isInReview")
    @Expose
    var isInReview: Boolean = true

    /**
     * Survey links and images exist only in En and Vi forms, and unlike title and message no
     * getter chooses between them, so callers must pick by language themselves.
     */
    @SerializedName("linkImageSurveyEn")
    @Expose
    var linkImageSurveyEn: String? = null

    @SerializedName("isSurvey")
    @Expose
    var isSurvey: Boolean = false

    @SerializedName("linkImageSurveyVi")
    @Expose
    var linkImageSurveyVi: String? = null

    /**
     * Keeps 3 when the JSON leaves out limitImage.
     */
    @SerializedName("limitImage")
    @Expose
    var limitImage: Int = 3

    @SerializedName("linkSurveyEn")
    @Expose
    var linkSurveyEn: String? = null

    @SerializedName("linkSurveyVi")
    @Expose
    var linkSurveyVi: String? = null

    @SerializedName("linkSurveyNewUserEn")
    @Expose
    var linkSurveyNewUserEn: String? = null

    @SerializedName("linkSurveyNewUserVi")
    @Expose
    var linkSurveyNewUserVi: String? = null

    @SerializedName("adsProb")
    @Expose
    var adsProb: AdsProb? = null

    @SerializedName("regexLinkImage")
    @Expose
    var regexLinkImage: String? = null

    /**
     * Only title resolves by language; the desc_* values are plain fields with no default desc
     * key, so callers choose among them directly.
     */
    class Ads {
        @SerializedName("name")
        @Expose
        val name: String? = null

        /**
         * The JSON key package is a Kotlin keyword and cannot be used unquoted as a property name,
         * hence the underscore.
         */
        @SerializedName("package")
        @Expose
        val _package: String? = null

        @SerializedName("desc_vi")
        @Expose
        val descVi: String? = null

        @SerializedName("title_vi")
        @Expose
        val titleVi: String? = null

        /**
         * The _in variants are the ones read when languageApp is "id", as the title getter shows.
         */
        @SerializedName("desc_in")
        @Expose
        val descIn: String? = null

        @SerializedName("title_in")
        @Expose
        val titleIn: String? = null

        @SerializedName("desc_ko")
        @Expose
        val descKo: String? = null

        @SerializedName("title_ko")
        @Expose
        val titleKo: String? = null

        @SerializedName("desc_fil")
        @Expose
        val descFil: String? = null

        @SerializedName("title_fil")
        @Expose
        val titleFil: String? = null

        @SerializedName("desc_tw")
        @Expose
        val descTw: String? = null

        @SerializedName("title_tw")
        @Expose
        val titleTw: String? = null

        @SerializedName("desc_cn")
        @Expose
        val descCn: String? = null

        @SerializedName("title_cn")
        @Expose
        val titleCn: String? = null

        // Localized title for the app language, falling back to the default title
        @SerializedName("title")
        @Expose
        val title: String? = null
            get() {
                // A null or blank localized title falls back to the raw title field. For example,
                // "ko" with titleKo "  " returns field, while "ko" with a non-blank titleKo
                // returns titleKo. Any other code, including "en", returns field unchanged, and
                // that may itself be null.
                return when(MyDatabase.languageApp) {
                    "vi" -> if (titleVi.isNullOrBlank()) field else titleVi
                    "id" -> if (titleIn.isNullOrBlank()) field else titleIn
                    "ko" -> if (titleKo.isNullOrBlank()) field else titleKo
                    "fil-PH" -> if (titleFil.isNullOrBlank()) field else titleFil
                    "zh-TW" -> if (titleTw.isNullOrBlank()) field else titleTw
                    "zh-CN" -> if (titleCn.isNullOrBlank()) field else titleCn
                    else -> field
                }
            }

        @SerializedName("icon")
        @Expose
        val icon: String? = null

    }

    class Iap {

        @SerializedName("config")
        @Expose
        var config: Config? = null

        @SerializedName("message_vi")
        @Expose
        var messageVi: String? = null

        @SerializedName("message_in")
        @Expose
        var messageIn: String? = null

        @SerializedName("message_ko")
        @Expose
        var messageKo: String? = null

        @SerializedName("message_fil")
        @Expose
        var messageFil: String? = null

        @SerializedName("message_tw")
        @Expose
        var messageTw: String? = null

        @SerializedName("message_cn")
        @Expose
        var messageCn: String? = null

        // Localized message for the app language, falling back to the default message
        @SerializedName("message")
        @Expose
        var message: String? = null
            get() {
                // Same fallback rule as Ads.title. The setter writes only the backing field, so
                // assigning message changes what is read only when no non-blank localized message
                // matches the current language.
                return when(MyDatabase.languageApp) {
                    "vi" -> if (messageVi.isNullOrBlank()) field else messageVi
                    "id" -> if (messageIn.isNullOrBlank()) field else messageIn
                    "ko" -> if (messageKo.isNullOrBlank()) field else messageKo
                    "fil-PH" -> if (messageFil.isNullOrBlank()) field else messageFil
                    "zh-TW" -> if (messageTw.isNullOrBlank()) field else messageTw
                    "zh-CN" -> if (messageCn.isNullOrBlank()) field else messageCn
                    else -> field
                }
            }

    }

    /**
     * Declared inner, so each instance holds a reference to an enclosing AdsInfo. Percent fields
     * are declared as 0 and price fields as null, so a missing price must be null-checked, while a
     * missing percent reads as zero.
     */
    inner class Config {

        @SerializedName("linkImageSaleVi")
        @Expose
        var linkImageSaleVi: String? = null

        @SerializedName("linkImageSaleEn")
        @Expose
        var linkImageSaleEn: String? = null

        /**
         * Start and end are kept as raw strings; this class does no parsing and no check that
         * start comes before end.
         */
        @SerializedName("saleTimeStart")
        @Expose
        var saleTimeStart: String? = null

        @SerializedName("saleTimeEnd")
        @Expose
        var saleTimeEnd: String? = null

        @SerializedName("percentPersonal1")
        @Expose
        var percentPersonal1: Int = 0

        @SerializedName("pricePersonal1")
        @Expose
        var pricePersonal1: Int? = null

        @SerializedName("percentPersonal2")
        @Expose
        var percentPersonal2: Int = 0

        @SerializedName("pricePersonal2")
        @Expose
        var pricePersonal2: Int? = null

        @SerializedName("percentPersonal3")
        @Expose
        var percentPersonal3: Int = 0

        @SerializedName("pricePersonal3")
        @Expose
        var pricePersonal3: Int? = null

        @SerializedName("percentCouple1")
        @Expose
        var percentCouple1: Int = 0

        @SerializedName("priceCouple1")
        @Expose
        var priceCouple1: Int? = null

        @SerializedName("percentCouple2")
        @Expose
        var percentCouple2: Int = 0

        @SerializedName("priceCouple2")
        @Expose
        var priceCouple2: Int? = null

        @SerializedName("percentCouple3")
        @Expose
        var percentCouple3: Int = 0

        @SerializedName("priceCouple3")
        @Expose
        var priceCouple3: Int? = null

        @SerializedName("percentFamily1")
        @Expose
        var percentFamily1: Int = 0

        @SerializedName("priceFamily1")
        @Expose
        var priceFamily1: Int? = null

        @SerializedName("percentFamily2")
        @Expose
        var percentFamily2: Int = 0

        @SerializedName("priceFamily2")
        @Expose
        var priceFamily2: Int? = null

        @SerializedName("percentFamily3")
        @Expose
        var percentFamily3: Int = 0

        @SerializedName("priceFamily3")
        @Expose
        var priceFamily3: Int? = null

        /**
         * Nullable Boolean, so absent, true and false are three distinct states for callers to
         * handle.
         */
        @SerializedName("isOrderCoupleFamily")
        @Expose
        var isOrderCoupleFamily: Boolean? = null

    }

    /**
     * Only the android branch of the adsid object is mapped; Gson skips any other keys inside it.
     */
    inner class Adsid {

        @SerializedName("android")
        @Expose
        var android: Android? = null

    }

    inner class Android {

        @SerializedName("banner")
        @Expose
        var banner: String? = null

        @SerializedName("interstitial")
        @Expose
        var interstitial: String? = null

        @SerializedName("inline_search")
        @Expose
        var inlineSearch: String? = null

        @SerializedName("rewarded")
        @Expose
        var rewarded: String? = null

        @SerializedName("native_medium")
        @Expose
        var nativeMedium: String? = null

        @SerializedName("native_small")
        @Expose
        var nativeSmall: String? = null

    }

    /**
     * Every property has a non-null initial value, so a partial adsProb object still yields usable
     * values for the keys it leaves out, while a wholly absent adsProb leaves AdsInfo.adsProb
     * null.
     */
    class AdsProb {

        @SerializedName("loop")
        @Expose
        var loop: Boolean = false

        @SerializedName("banner")
        @Expose
        var banner: Float = 1f

        @SerializedName("interstitial")
        @Expose
        var interstitial: Float = 1f

        @SerializedName("native")
        @Expose
        var native: Float = 1f

        @SerializedName("adpress")
        @Expose
        var adpress: Long = 14400000
        @SerializedName("intervalAdsInter")
        @Expose
        var intervalAdsInter: Long = 300000

        /**
         * Starts at 0.9, unlike banner, interstitial and native, which start at 1 when absent.
         */
        @SerializedName("firstInters")
        @Expose
        var firstInters: Float = 0.9f

    }
}
