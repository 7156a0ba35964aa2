/*
 * Gson model of a post listing response, holding a total, the posts and the category they belong
 * to. Posts may arrive under "data" or "posts". The posts getter prefers "posts" and otherwise
 * returns the "data" list. Category_ resolves its display name from MyDatabase.languageApp.
 * Category links a post id to a category id. LikePost pairs a post id with an action.
 */
package com.privivik.japanese.social.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.privivik.japanese.database.MyDatabase

class PostJsonObject{
    @SerializedName("total")
    @Expose
    var total: Int? = null
    @SerializedName("data")
    @Expose
    var datum: List<Post>? = null
    // Falls back to the "data" list when "posts" is absent.
    @SerializedName("posts")
    @Expose
    var posts: List<Post>? = null
        get() {
            // Example: a response with only "data": [p1, p2] gives posts = [p1, p2]. If both keys
            // are present, "posts" wins.
            return field ?: datum
        }
    @SerializedName("category")
    @Expose
    var category: Category_? = null

    /**
     * As an inner class, each Category_ is tied to an enclosing PostJsonObject instance.
     */
    inner class Category_ {

        @SerializedName("id")
        @Expose
        var id: Int? = null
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

        @SerializedName("name")
        @Expose
        var name: String? = null
            get() {
                // As in Armorial, an unlisted or null language returns nameEn. A null translation
                // is returned as null, with no fallback to the stored name.
                return when (MyDatabase.languageApp) {
                    "ja" -> nameJa
                    "vi" -> field
                    "zh-CN" -> nameZhCN
                    "zh-TW" -> nameZhTW
                    "ko" -> nameKo
                    else -> nameEn
                }
            }

        @SerializedName("follow")
        @Expose
        var follow: Int? = null

        @SerializedName("user_follow")
        @Expose
        var user_follow: UserFollow? = null
    }

    /**
     * A join record between a post and a category. It carries both ids and the nested category
     * details.
     */
    inner class Category {

        @SerializedName("post_id")
        @Expose
        var postId: Int? = null
        @SerializedName("category_id")
        @Expose
        var categoryId: Int? = null
        @SerializedName("category")
        @Expose
        var category: Category_? = null

    }

    /**
     * A nested class without inner, so it can be built without a PostJsonObject instance.
     */
    class LikePost {
        @SerializedName("post_id")
        @Expose
        var postId: Int? = null

        @SerializedName("action")
        @Expose
        var action: Int? = null
    }

}
