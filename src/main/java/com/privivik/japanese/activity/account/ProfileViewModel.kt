/*
 * Sends JSON requests for a user's profile, activity list, password, user name, avatar and logout
 * to the profile API, and publishes each outcome through its own LiveData field. Every request
 * method follows the same path: it builds a JSON string from the arguments and from the session
 * fields `token`, `userId`, `email` and `image`, and wraps it in an OkHttp body. It then
 * subscribes on the io scheduler, observes on the main thread and adds the subscription to one
 * shared `CompositeDisposable`, which is disposed when the ViewModel is cleared. The session
 * fields must be assigned before any call, because each request reads them when it is built.
 * `updateProfile` takes `profileId` from the last value in `profile`, so `loadProfile` should have
 * succeeded first.
 */
package com.privivik.japanese.activity.account

import android.app.Application
import android.graphics.Bitmap
import android.util.Base64

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData

import com.privivik.japanese.model.DataResource
import com.privivik.japanese.model.account.Account
import com.privivik.japanese.model.account.ActivityJSONObject
import com.privivik.japanese.model.account.EditProfileResponse
import com.privivik.japanese.model.account.ProfileJSONObject
import com.privivik.japanese.model.json.StatusJSONObject
import com.privivik.japanese.utils.account.ProfileHelper

import id.zelory.compressor.Compressor

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

/**
 * Observers get results only through the LiveData fields below, each created lazily on first
 * access.
 */
class ProfileViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    /**
     * Holds every subscription started here, so `onCleared` can stop all pending requests at once.
     */
    private val mDisposable = CompositeDisposable()

    /**
     * Receives loading, then either the report list for the requested page or an error.
     */
    val mContribute by lazy {
        MutableLiveData<DataResource<List<ActivityJSONObject.Report>>>()
    }

    val mResponseChangePassword by lazy {
        MutableLiveData<DataResource<StatusJSONObject>>()
    }

    /**
     * Apart from feeding observers, this value is read back by `updateProfile` to find the
     * `profileId`.
     */
    val profile by lazy {
        MutableLiveData<DataResource<ProfileJSONObject>>()
    }
    /**
     * Set only by `changeUserName`. On failure it gets an empty `Account()` rather than an error
     * state, so observers must judge failure by the object's contents.
     */
    val account by lazy {
        MutableLiveData<Account>()
    }

    val accountAvatar by lazy {
        MutableLiveData<Account>()
    }

    val statusLogout by lazy {
        MutableLiveData<Account>()
    }
    val editProfileResponse by lazy {
        MutableLiveData<EditProfileResponse>()
    }

    /**
     * Set by `changeAvatar` to the chosen file's absolute path. It is not sent in any request.
     */
    var path = ""
    /**
     * `userId` and `token` are written into request JSON as they are, without quoting through
     * `JSONObject.quote`.
     */
    var userId = -1
    var token = ""
    var email = ""
    var image = ""
    /**
     * The `var image` below already generates a JVM setter `setImage(String)`, so this function
     * needs a different JVM name to avoid a signature clash.
     */
    @JvmName("callSetImage") fun setImage(image: String) { this.image = image }
    var userName = ""
    fun loadActivities(page: Int) {
        mContribute.postValue(
            DataResource.loading(
                "Loading user contribute for page: $page..."
            )
        )
        // For page 3 the body carries "page":3 and "limit":24, with `LIMIT` setting the page size.
        val data =
            "{\"tokenId\":\"$token\",\"page\":$page,\"limit\":$LIMIT,\"userId\":$userId,\"action\":\"view\"}"
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data)
        mDisposable.add(ProfileHelper.getPrivivikApi().getActivities(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                val data = it?.result
                // A missing `result` and a missing `report` both end here, as an error with an
                // empty message.
                if (data?.report == null) {
                    mContribute.postValue(
                        DataResource.error("")
                    )
                } else {
                    mContribute.postValue(
                        DataResource.success(
                            it.result!!.report!!
                        )
                    )
                }
            }, {
                mContribute.postValue(
                    DataResource.error(
                        it.message ?: ""
                    )
                )
                it.printStackTrace()
            })
        )
    }

    /**
     * Posts loading, then success with the whole response object, so observers unwrap `result`
     * themselves.
     */
    fun loadProfile() {
        profile.postValue(DataResource.loading("Loading..."))
        val data = "{\"tokenId\":\"$token\",\"userId\":$userId,\"name\":\"user\"}"
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data)
        mDisposable.add(ProfileHelper.getPrivivikApi().getProfile(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                profile.postValue(
                    DataResource.success(
                        it
                    )
                )
            }, {
                profile.postValue(
                    DataResource.error(
                        it.message ?: ""
                    )
                )
            })
        )
    }

    fun changePassword(passwordOld: String, passwordNew: String) {
        this.mResponseChangePassword.postValue(DataResource.loading("Changing password..."))
        // Both passwords go through `JSONObject.quote`, which adds the surrounding quotes and
        // escapes any quote or backslash the user typed. `email` is inserted without that quoting.
        val data =
            "{\"passwordOld\":${JSONObject.quote(passwordOld)},\"passwordNew\":${JSONObject.quote(passwordNew)},\"email\":\"$email\"}"
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data)
        mDisposable.add(ProfileHelper.getPrivivikApi().changePassword(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                // A null response is reported as an error with an empty message rather than as
                // success.
                if (it == null) {
                    mResponseChangePassword.postValue(DataResource.error(""))
                } else {
                    mResponseChangePassword.postValue(DataResource.success(it))
                }
            }, {
                mResponseChangePassword.postValue(DataResource.error(it.message ?: ""))
                it.printStackTrace()
            })
        )

    }

    /**
     * Posts no loading state. On success it reloads the profile so that `profile` reflects the new
     * name.
     */
    fun changeUserName(userName: String) {
        val data =
            "{\"email\":\"$email\",\"username\":${JSONObject.quote(userName)}}"
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data)
        mDisposable.add(ProfileHelper.getPrivivikApi().changeUserName(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                account.postValue(it)
                loadProfile()
            }, {
                account.postValue(Account())
                it.printStackTrace()
            })
        )
    }


    /**
     * Success and failure both post to `statusLogout`, with failure giving an empty `Account()`.
     */
    fun logout() {
        val data = "{\"email\":\"$email\"}"
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data)
        mDisposable.add(ProfileHelper.getPrivivikApi().logout(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                statusLogout.postValue(it)
            }, {
                statusLogout.postValue(Account())
                it.printStackTrace()
            })
        )
    }

    /**
     * Compresses the file to a bitmap, encodes it as Base64 in a data URL, then uploads it.
     * Because `subscribeOn(io)` comes after the `flatMap` steps, compression and encoding also run
     * off the main thread.
     */
    fun changeAvatar(file: File) {
        path = file.absolutePath
        mDisposable.add(
            Compressor(getApplication())
                .compressToBitmapAsFlowable(file)
                .flatMap {
                    val data =
                        "{\"tokenId\":\"${token}\",\"type\":\"${if (image.isBlank()) "new" else "update"}\",\"link\":\"data:image/png;base64,${getStringBase64(it)}\"}"
                    Flowable.just(
                        data
                    )
                }
                .flatMap {
                    val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), it)

                    // The second `flatMap` swaps the JSON string for the upload call's stream, so
                    // the subscriber below receives the returned `Account`.
                    ProfileHelper.getPrivivikApi().uploadAvatar(body)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    accountAvatar.postValue(it)
                }, {
                    accountAvatar.postValue(Account())
                    it.printStackTrace()
                })
        )
    }

    // JPEG-encodes the bitmap and returns it as Base64 without any whitespace
    private fun getStringBase64(bitmap: Bitmap): String {
        // Quality 100 is JPEG's highest setting, giving the largest output.
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        val byte = byteArrayOutputStream.toByteArray()
        // `Base64.DEFAULT` wraps lines every 76 characters, and a raw line break inside a JSON
        // string value would make the body invalid JSON.
        return Base64.encodeToString(byte, Base64.DEFAULT).replace("\\s+".toRegex(), "")
    }


    /**
     * The page size used by `loadActivities`.
     */
    val LIMIT = 24

    override fun onCleared() {
        super.onCleared()
        // Disposing stops pending requests, so no result is posted after the ViewModel is gone.
        mDisposable.dispose()
    }




    /**
     * Sends all editable fields in one request, and the server's reply or an empty
     * `EditProfileResponse()` goes to `editProfileResponse`.
     */
    fun updateProfile(
        name: String,
        address: String,
        phone: String,
        email: String,
        face: String,
        job: String,
        introduction: String,
        birthday: String,
        sex: Int
    ) {
        val data = "{" +
                "\"tokenId\":\"${token}\"," +
                "\"name\":${JSONObject.quote(name)}," +
                "\"image\":\"${image}\"," +
                "\"address\":${JSONObject.quote(address)}," +
                "\"phone\":${JSONObject.quote(phone)}," +
                "\"email\":${JSONObject.quote(email)}," +
                "\"facebook\":${JSONObject.quote(face)}," +
                "\"job\":${JSONObject.quote(job)}," +
                "\"introduction\":${JSONObject.quote(introduction)}," +
                "\"birthday\":${JSONObject.quote(birthday)}," +
                "\"sex\":$sex," +
                "\"profileId\":${profile.value?.data?.result?.total?.profileId}" +
                "}"

        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data)


        mDisposable.add(
            ProfileHelper.getPrivivikApi().editProfile(body).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    editProfileResponse.postValue(it)
                }, {
                    editProfileResponse.postValue(EditProfileResponse())
                    it.printStackTrace()
                })
        )
    }

}
