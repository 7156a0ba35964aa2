/*
 * Gson model of an armorial entry that holds a name in several languages, keyed by JSON fields
 * such as "name_en" and "name_zh-CN". Its name getter reads MyDatabase.languageApp on each access
 * and picks the matching translation.
 */
package com.privivik.japanese.social.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.privivik.japanese.database.MyDatabase

class Armorial {
    @SerializedName("name_en")
    @Expose
    var nameEn: String? = null
    @SerializedName("name_ja")
    @Expose
    var nameJa: String? = null
    @SerializedName("name_ko")
    @Expose
    var nameKo: String? = null
    @SerializedName("name_zh-CN")
    @Expose
    var nameZhCN: String? = null
    @SerializedName("name_zh-TW")
    @Expose
    var nameZhTW: String? = null
    @SerializedName("id")
    @Expose
    var id: Int? = null

    // Localized name for the app language; the stored name is the Vietnamese one.
    @SerializedName("name")
    @Expose
    var name: String? = null
        get() {
            // Any language code other than the five listed, including null, returns nameEn. There
            // is no fallback to the stored name, so a null translation reads as null.
            return when (MyDatabase.languageApp) {
                "ja" -> nameJa
                "vi" -> field
                "zh-CN" -> nameZhCN
                "zh-TW" -> nameZhTW
                "ko" -> nameKo
                else -> nameEn
            }
        }

}
