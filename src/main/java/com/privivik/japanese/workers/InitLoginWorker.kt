/*
 * Checks a saved login token in the background and hands the account details back through
 * WorkManager output data. startInitLogin queues one unique job that carries the token. doWork
 * sends the token and device id to the server, or uses a cached JSON copy of the account when
 * there is no usable reply. It then checks the account's tokenId against the one in preferences.
 * On success it caches the account and returns the user fields; on failure ARGUMENT_IS_LOGOUT
 * tells the caller whether to end the session.
 */
package com.privivik.japanese.workers

import android.content.Context
import android.provider.Settings
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.privivik.japanese.model.account.Account
import com.privivik.japanese.utils.InitLogin
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.account.AccountHelper
import com.privivik.japanese.utils.isNetWork
import java.io.IOException
import java.util.UUID
import okhttp3.MediaType
import okhttp3.RequestBody

class InitLoginWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        val token = inputData.getString(ARGUMENT_TOKEN)
        val outputData = Data.Builder()
        // A missing or empty token fails with IS_LOGOUT false, so the caller does not treat it as
        // a logout.
        if (token.isNullOrEmpty()) {
            outputData.putBoolean(ARGUMENT_IS_LOGOUT, false)
            return Result.failure(outputData.build())
        }
        val androidId = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        // The body carries InitLogin.init's result for the token, not the raw token, together with
        // the device's ANDROID_ID.
        val tokenBody =
            "{\"tokenId\":\"" + InitLogin.init(token) + "\",\"deviceId\":\"" + androidId + "\"}"
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), tokenBody)

        // When there is no network, or the call throws an IOException, response stays null, which
        // sends the code below to the cached copy.
        val response = if (applicationContext.isNetWork())
            try {
                AccountHelper.privivikApi.initLoginSync(body).execute().body()
            } catch (ex: IOException) {
                ex.printStackTrace()
                null
            }
        else null

        val helper =  PreferencesHelper(applicationContext)

        // Without a usable server answer (none or a 5xx status), fall back to the cached account
        val temp =
            if (response?.status?.let { it >= 500 } == false ||
                helper.getString(token, "").isBlank()) response
            else {
                // A cached string that cannot be parsed gives null, which ends in the logout
                // branch. For example, a 503 reply with a valid cache uses the cached account.
                try {
                    Gson().fromJson(helper.getString(token, ""), Account::class.java)
                } catch (ex: JsonSyntaxException) {
                    ex.printStackTrace()
                    null
                }
            }
        // Only status 200 with a non-null result counts as success, so a cached copy passes only
        // if it was itself saved from a 200 reply.
        return if (temp?.run { status == 200 && result != null } == true) {
            // A tokenId that differs from helper.minderToken drops the cache but reports failure
            // without a logout.
            if (temp.result?.tokenId != helper.minderToken) {
                outputData.putBoolean(ARGUMENT_IS_LOGOUT, false)
                helper.remove(token)
                return Result.failure(outputData.build())
            }
            outputData.putString(ARGUMENT_TOKEN, temp.result?.tokenId.orEmpty())
            outputData.putString(ARGUMENT_USER_NAME, temp.result?.username.orEmpty())
            outputData.putInt(ARGUMENT_USER_ID, temp.result?.userId ?: -1)
            outputData.putString(ARGUMENT_EMAIL, temp.result?.email.orEmpty())
            outputData.putString(ARGUMENT_IMAGE_PROFILE, temp.result?.profile?.image.orEmpty())
            outputData.putBoolean(ARGUMENT_IS_PREMIUM, temp.result?.premium == true)
            // The whole reply is cached under the input token, and this is the fallback read on
            // later runs.
            helper.putString(token, Gson().toJson(temp))
            if (temp.result?.premium == true) {
                // A lifetime of 1 stores "1" in place of an expiry date.
                if (temp.result?.lifetime == 1) {
                    helper.setPremiumExpiredDate("1")
                } else {
                    helper.setPremiumExpiredDate(temp.result?.premiumExpiredDate.orEmpty())
                }
            }
            Result.success(outputData.build())
        } else {
            // Every other outcome asks for a logout, for example a 401 reply, or no network with
            // nothing cached.
            outputData.putBoolean(ARGUMENT_IS_LOGOUT, true)
            helper.remove(token)
            Result.failure(outputData.build())
        }
    }

    companion object {
        const val WORK_NAME = "Init login"
        const val ARGUMENT_TOKEN = "ARGUMENT_TOKEN"
        const val ARGUMENT_USER_NAME = "ARGUMENT_USER_NAME"
        const val ARGUMENT_USER_ID = "ARGUMENT_USER_ID"
        const val ARGUMENT_EMAIL = "ARGUMENT_EMAIL"
        const val ARGUMENT_IMAGE_PROFILE = "ARGUMENT_IMAGE_PROFILE"
        const val ARGUMENT_IS_PREMIUM = "ARGUMENT_IS_PREMIUM"
        const val ARGUMENT_IS_LOGOUT = "ARGUMENT_IS_LOGOUT"

        fun startInitLogin(context: Context,token: String): UUID {
            val data = Data.Builder()
                .putString(ARGUMENT_TOKEN, token)
                .build()
            val workRequest = OneTimeWorkRequest.Builder(InitLoginWorker::class.java)
                .setInputData(data)
                .build()
            // REPLACE cancels any pending or running job with this name. The returned id lets the
            // caller watch the job's output.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, workRequest)
            return workRequest.id
        }
    }
}
