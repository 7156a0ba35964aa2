/*
 * Describes the social backend's REST endpoints as two Retrofit interfaces and hands out one
 * cached client for each. Both clients are built the same way and differ only in their base URL.
 * Each gets an RxJava2 call adapter, so methods may return Observable, and a Gson converter that
 * parses responses. Callers reach the clients through the privivikApi and privivikApiHttp
 * properties or the matching get functions; the first access builds a client and later accesses
 * reuse it. Most request methods take a prebuilt RequestBody, so the caller encodes the request
 * JSON.
 */
package com.privivik.japanese.social.untils

import com.privivik.japanese.social.model.CategoryJsonObject
import com.privivik.japanese.social.model.Comment
import com.privivik.japanese.social.model.CommentJsonObject
import com.privivik.japanese.social.model.NotificationJsonObject
import com.privivik.japanese.social.model.Post
import com.privivik.japanese.social.model.PostJsonObject
import com.privivik.japanese.social.model.RankJsonObject
import com.privivik.japanese.social.model.SearchResultJsonObject
import com.privivik.japanese.social.model.ViewNotifyResponseObject
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

object SocialHelper {

    /**
     * Retrofit requires each base URL to end with a slash; the relative endpoint paths below are
     * resolved against it.
     */
    private var BASE_API = "https://api.social.example/"
    private var BASE_API_HTTP = "https://api.social.example/"
    private var sPrivivikApiHttps: PrivivikApiHttps? = null
    private var sPrivivikApiHttp: PrivivikApiHttp? = null
    val DEFAULT_LIMIT = 24

    /**
     * Endpoints reached through the client built from BASE_API; each annotation gives the HTTP
     * method and relative path, and the RxJava2 call adapter produces the Observable results.
     */
    interface PrivivikApiHttps {

        /**
         * Retrofit substitutes the type and languageCode values into the path and URL-encodes
         * them.
         */
        @GET("api/social/rank/{type}/{languageCode}")
        fun getRanking(@Path("type")typeRanking: String, @Path("languageCode")language: String):
                Observable<List<RankJsonObject>>

        /**
         * Returns a plain Call, which sends nothing until the caller executes or enqueues it; the
         * Observable methods send when subscribed.
         */
        @POST("api/social/report")
        fun report(@Body jsonBody: RequestBody): Call<String>

        @POST("api/social/all-comment-of-user")
        fun getMyComment(@Body jsonBody: RequestBody):
                Observable<CommentJsonObject>


        @POST("api/social/comment-with-paginate")
        fun getAllComment(@Body requestBody: RequestBody):
                Observable<CommentJsonObject>

        @POST("api/social/comment-for-post")
        fun getCommentByPostId(@Body requestBody: RequestBody): Observable<CommentJsonObject>


        @GET("api/social/get-category")
        fun getListCategory(): Observable<List<CategoryJsonObject>>

        /**
         * Overload of the call above that adds the given Authorization header; both hit the same
         * path.
         */
        @GET("api/social/get-category")
        fun getListCategory(@Header("Authorization")auth: String): Observable<List<CategoryJsonObject>>


        @POST("api/social/user-category")
        fun followOrUnfollowCategory(@Body jsonBody: RequestBody): Call<String>

        @POST("api/social/get-post")
        fun getPost(@Body jsonBody: RequestBody): Observable<PostJsonObject>

        @POST("api/social/posts/choice")
        fun getPostSelectedByEditor(@Body jsonBody: RequestBody):
                Observable<PostJsonObject>

        @POST("api/social/posts/like-and-comment")
        fun getPostInteractive(@Body jsonBody: RequestBody):
                Observable<PostJsonObject>


        @GET("api/social/latest-post")
        fun getLatestPost(): Observable<List<Post>>


        @POST("api/social/posts/like")
        fun getPostMostFavorite(@Body jsonBody: RequestBody):
                Observable<PostJsonObject>

        @POST("api/social/posts/comment")
        fun getPostMostConcerned(@Body jsonBody: RequestBody):
                Observable<PostJsonObject>


        @POST("api/social/post-no-answer")
        fun getPostNoAnswer(@Body jsonBody: RequestBody):
                Observable<PostJsonObject>


        @POST("api/social/list-post-of-user")
        fun getPostOfUser(@Body jsonBody: RequestBody):
                Observable<PostJsonObject>


        /**
         * The only endpoint here with query parameters. Page, limit and lang are appended to the
         * URL, and Retrofit leaves out a query parameter whose value is null.
         */
        @GET("api/social/posts/topics")
        fun getPostByCategoryFollow(@Header("Authorization")auth: String, @Query("page")page: Int,
                                    @Query("limit")limit: Int, @Query("lang")lang: String?): Observable<PostJsonObject>


        @POST("api/social/post-for-category")
        fun getPostByCategory(@Body jsonBody: RequestBody): Observable<PostJsonObject>

    }

    /**
     * Endpoints reached through the client built from BASE_API_HTTP, covering adding, editing,
     * deleting, searching, liking and following posts and comments.
     */
    interface PrivivikApiHttp{

        @POST("/api/social/edit-comment")
        fun editComment(@Body jsonBody: RequestBody): Observable<Comment>

        @POST("api/social/add-par-comment")
        fun addPartComment(@Body jsonBody: RequestBody): Observable<Comment>

        @POST("api/social/edit-par-comment")
        fun editPartComment(@Body jsonBody: RequestBody): Observable<Comment>


        @POST("api/social/delete-comment")
        fun deleteComment(@Body jsonBody: RequestBody): Observable<String>

        @POST("api/social/delete-par-comment")
        fun deletePartComment(@Body jsonBody: RequestBody): Observable<String>

        @POST("api/social/edit-post")
        fun editPost(@Body jsonBody: RequestBody): Observable<Post>

        @POST("api/social/delete-post")
        fun deletePost(@Body jsonBody: RequestBody): Observable<String>


        @POST("api/social/search-post")
        fun searchPost(@Body jsonBody: RequestBody): Observable<SearchResultJsonObject>

        @POST("api/social/post-for-user")
        fun getMyPost(@Body jsonBody: RequestBody): Observable<PostJsonObject>

        @POST("api/social/get-notify")
        fun getNotification(@Body jsonBody: RequestBody): Observable<NotificationJsonObject>

        /**
         * Like, unlike, follow and unfollow return Call<Post>, so the caller chooses between
         * executing synchronously and enqueueing.
         */
        @POST("api/social/like")
        fun postLikeOrDislike(@Body jsonBody: RequestBody): Call<Post>


        @POST("api/social/unlike")
        fun postUnlikeOrUndislike(@Body jsonBody: RequestBody): Call<Post>


        @POST("api/social/follow")
        fun postFollowPost(@Body body: RequestBody): Call<Post>


        @POST("api/social/unfollow")
        fun postUnfollowPost(@Body body: RequestBody): Call<Post>


        @POST("api/social/view-notify")
        fun setViewNotification(@Body jsonBody: RequestBody?): Call<ViewNotifyResponseObject>


        @POST("api/social/post-with-id")
        fun getPostById(@Body jsonBody: RequestBody): Observable<Post>


        @POST("api/social/add-comment")
        fun addComment(@Body jsonBody: RequestBody): Observable<Comment>


        @POST("api/social/add-post")
        fun addPost(@Body jsonBody: RequestBody): Observable<Post>

    }

    /**
     * JvmName renames the property getters so they do not clash on the JVM with the explicit
     * getPrivivikApi and getPrivivikApiHttp functions of the same name.
     */
    @get:JvmName("privivikApiProperty")
    val privivikApi: PrivivikApiHttps get() = getPrivivikApi()
    @get:JvmName("privivikApiHttpProperty")
    val privivikApiHttp: PrivivikApiHttp get() = getPrivivikApiHttp()

    /**
     * Builds the client on first use and caches it in sPrivivikApiHttps, so every later call
     * returns the same instance.
     */
    fun getPrivivikApi(): PrivivikApiHttps {
        if (sPrivivikApiHttps == null){
            sPrivivikApiHttps = Retrofit.Builder()
                .baseUrl(BASE_API)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PrivivikApiHttps::class.java)
        }
        // Not null here, because the branch above assigns it whenever it was null.
        return sPrivivikApiHttps!!
    }

    /**
     * Same lazy build as getPrivivikApi, but for BASE_API_HTTP, with the client cached in
     * sPrivivikApiHttp.
     */
    fun getPrivivikApiHttp(): PrivivikApiHttp {
        if (sPrivivikApiHttp == null){
            sPrivivikApiHttp = Retrofit.Builder()
                .baseUrl(BASE_API_HTTP)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PrivivikApiHttp::class.java)
        }
        return sPrivivikApiHttp!!
    }
}
