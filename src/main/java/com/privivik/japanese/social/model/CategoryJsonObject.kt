/*
 * Gson model of a category that holds per-language names, follow and status values and timestamps,
 * plus local icon and image resource values. Reading name picks a translation by
 * MyDatabase.languageApp. If that translation is null, it falls back to the stored name field. A
 * full constructor builds categories in code, and a no-arg one suits deserialization.
 */
package com.privivik.japanese.social.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.privivik.japanese.database.MyDatabase

class CategoryJsonObject {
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
    @SerializedName("user")
    @Expose
    var user: Boolean = false
    @SerializedName("id")
    @Expose
    var id: Int? = null

    // Localized name for the app language, falling back to the stored name.
    @SerializedName("name")
    @Expose
    var name: String? = null
        get() {
            // Example: languageApp "ko" with nameKo null returns the stored name. With nameKo "X",
            // it returns "X".
            return when (MyDatabase.languageApp) {
                "ja" -> nameJa
                "vi" -> field
                "zh-CN" -> nameZhCN
                "zh-TW" -> nameZhTW
                "ko" -> nameKo
                else -> nameEn
            } ?: field
        }

    @SerializedName("follow")
    @Expose
    var follow: Int? = null
    @SerializedName("status")
    @Expose
    var status: Int? = null
    @SerializedName("created_at")
    @Expose
    var createdAt: String? = null
    @SerializedName("updated_at")
    @Expose
    var updatedAt: String? = null
    /**
     * Neither icon nor image carries Gson annotations, so their values come from the full
     * constructor, not the JSON mapping.
     */
    var icon: Int = 0
    var image: Int = 0

    constructor(id: Int?, name: String, follow: Int?, status: Int?, createdAt: String, updatedAt: String, icon : Int, image : Int) {
        this.id = id
        // This writes the backing field. The translated fields stay null here, so the getter falls
        // back to this value for every language.
        this.name = name
        this.follow = follow
        this.status = status
        this.createdAt = createdAt
        this.updatedAt = updatedAt
        this.icon = icon
        this.image = image
    }

    /**
     * A no-arg constructor lets Gson create instances, with every field at its declared default.
     */
    constructor()
}
