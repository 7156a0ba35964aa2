/*
 * Lazily creates one Retrofit service for the profile endpoints and keeps it in a private field.
 * The endpoints cover fetching and editing a profile, reading action history, changing the
 * password and user name, uploading an avatar and logging out. Unlike AccountHelper, the builder
 * sets no client, so Retrofit falls back to its default OkHttp client and adds no logging
 * interceptor. Callers build each JSON RequestBody themselves. They subscribe to the returned
 * stream to send the request.
 */
package com.privivik.japanese.utils.account

import com.privivik.japanese.model.account.Account
import com.privivik.japanese.model.account.ActivityJSONObject
import com.privivik.japanese.model.account.EditProfileResponse
import com.privivik.japanese.model.account.ProfileJSONObject
import com.privivik.japanese.model.json.StatusJSONObject
import io.reactivex.Flowable
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

object ProfileHelper {
    private var privivikApi: PrivivikApi? = null

    /**
     * The first call builds and caches the service, and later calls return the same instance.
     */
    fun getPrivivikApi(): PrivivikApi {
        if (privivikApi == null) {
            privivikApi = Retrofit.Builder()
                    .baseUrl("https://api.dictionary.example/")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(PrivivikApi::class.java)
        }
        // The field is a mutable var, so a smart cast is not possible; the throw keeps the return
        // type non-null.
        return privivikApi ?: throw NullPointerException()
    }

    interface PrivivikApi {
        @POST("api/get-profile")
        fun getProfile(@Body jsonBody: RequestBody): Observable<ProfileJSONObject>
        @POST("api/edit-profile-user-all")
        fun editProfile(@Body jsonBody: RequestBody): Observable<EditProfileResponse>
        @POST("api/get-history-action")
        fun getActivities(@Body jsonBody: RequestBody): Observable<ActivityJSONObject>
        @POST("api/change-password")
        fun changePassword(@Body jsonBody: RequestBody): Observable<StatusJSONObject>
        @POST("api/change-username")
        fun changeUserName(@Body jsonBody: RequestBody): Observable<Account>
        /**
         * This endpoint alone returns a Flowable rather than an Observable.
         */
        @POST("api/up-base64")
        fun uploadAvatar(@Body jsonBody: RequestBody): Flowable<Account>
        @POST("api/logout")
        fun logout(@Body jsonBody: RequestBody): Observable<Account>
    }
}
