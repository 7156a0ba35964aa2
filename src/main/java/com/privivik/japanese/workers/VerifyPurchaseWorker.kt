/*
 * Sends a store purchase receipt and its signature to a server for verification in the background,
 * and reports the outcome through WorkManager output data. startScheduleVerifyPurchase enqueues a
 * unique job that waits for a network connection and returns its id, so callers can observe the
 * result. doWork fills any missing input from PreferencesHelper and posts a multipart form that
 * includes the device id. It then parses the JSON reply into VerifyPurchase. The stored receipt
 * and signature are cleared whenever the reply has an ok value. A success carries the user's email
 * or user name; a failure carries an error code.
 */
package com.privivik.japanese.workers

import android.content.Context
import android.provider.Settings
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.privivik.japanese.utils.Logger
import com.privivik.japanese.utils.PreferencesHelper
import java.util.UUID
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request

class VerifyPurchaseWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    companion object {
        const val WORK_NAME = "Verify Purchase"
        const val ARGUMENT_TOKEN_ID = "ARGUMENT_TOKEN_ID"
        const val ARGUMENT_RECEIPT = "ARGUMENT_RECEIPT"
        const val ARGUMENT_SIGNATURE = "ARGUMENT_SIGNATURE"
        /**
         * Values put under this key: -1 when there is no response body, -2 when the server replies
         * ok false, and otherwise the HTTP status when the reply has no ok field.
         */
        const val ARGUMENT_ERROR_CODE = "ARGUMENT_ERROR_CODE"
        const val ARGUMENT_EMAIL = "ARGUMENT_EMAIL"
        /**
         * The returned UUID is the request id, which can be passed to WorkManager's
         * getWorkInfoById to read the output data.
         */
        fun startScheduleVerifyPurchase(
            context: Context,
            tokenId: String,
            receipt: String,
            signature: String
        ): UUID {
            val builder: Data.Builder = Data.Builder()
            builder.putString(ARGUMENT_TOKEN_ID, tokenId)
                .putString(ARGUMENT_RECEIPT, receipt)
                .putString(ARGUMENT_SIGNATURE, signature)
            val data: Data = builder.build()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = OneTimeWorkRequest.Builder(VerifyPurchaseWorker::class.java)
                .setInputData(data)
                .setConstraints(constraints).build()

            // With REPLACE, a pending earlier verification under the same name is cancelled in
            // favour of this one.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
            return request.id
        }
    }

    override fun doWork(): Result {
        val preferencesHelper = PreferencesHelper(applicationContext)
        // The device's ANDROID_ID, sent as the "device" form part.
        val deviceId = Settings.Secure.getString(
            applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        // Each value falls back to the copy in PreferencesHelper when the matching input key is
        // absent.
        val tokenId = inputData.getString(ARGUMENT_TOKEN_ID) ?: preferencesHelper.minderToken
        val receipt = inputData.getString(ARGUMENT_RECEIPT) ?: preferencesHelper.purchases
        val signature =
            inputData.getString(ARGUMENT_SIGNATURE) ?: preferencesHelper.signaturePurchase

        val client: OkHttpClient = Logger.getLogging()
        val outputData = Data.Builder()
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("receipt", receipt)
            .addFormDataPart("signature", signature)
            .addFormDataPart("device", deviceId)
            .build()
        val request = Request.Builder()
            .url("https://api.service.example/api/receipts/android-v2")
            .method("POST", body)
            .addHeader("Authorization", tokenId)
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .build()

        // This is a synchronous call; doWork already runs off the main thread.
        val response = client.newCall(request).execute()

        // Checks run in this order: is there a body, is ok present, is ok true. Each stage that
        // fails gives its own error code.
        return if (response.body() != null) {
            val dataReceipt =
                Gson().fromJson(response.body()!!.string(), VerifyPurchase::class.java)
            // A reply with an ok value, true or false, counts as final, so the stored receipt and
            // signature are blanked and will not be picked up as fallbacks on a later run.
            if (dataReceipt.ok != null) {
                preferencesHelper.purchases = ""
                preferencesHelper.signaturePurchase = ""
                if (dataReceipt.ok == true) {
                    val email = preferencesHelper.email
                    // A blank email falls back to the stored user name, so the output always has
                    // an ARGUMENT_EMAIL string.
                    if (email.isNotBlank()) {
                        outputData.putString(ARGUMENT_EMAIL, email)
                    } else {
                        outputData.putString(ARGUMENT_EMAIL, preferencesHelper.userName)
                    }
                    Result.success(outputData.build())
                } else {
                    outputData.putInt(ARGUMENT_ERROR_CODE, -2)
                    Result.failure(outputData.build())
                }
            } else {
                // Example: a status 500 reply whose JSON has no ok field gives error code 500.
                outputData.putInt(ARGUMENT_ERROR_CODE, response.code())
                Result.failure(outputData.build())
            }
        } else {
            outputData.putInt(ARGUMENT_ERROR_CODE, -1)
            Result.failure(outputData.build())
        }
    }

    /**
     * Gson model of the server's JSON reply; doWork reads only ok from it.
     */
    class VerifyPurchase {
        @SerializedName("data")
        @Expose
        var data: Data? = null

        @SerializedName("ok")
        @Expose
        var ok: Boolean? = null

        /**
         * Fields of the reply's nested "data" object. Inside VerifyPurchase, the name Data refers
         * to this class, not to androidx.work.Data.
         */
        inner class Data {
            @SerializedName("packageName")
            @Expose
            var packageName: String? = null

            @SerializedName("productId")
            @Expose
            var productId: String? = null

            @SerializedName("acknowledged")
            @Expose
            var acknowledged: Boolean? = null

            @SerializedName("purchaseTime")
            @Expose
            var purchaseTime: Long? = null

            @SerializedName("purchaseToken")
            @Expose
            var purchaseToken: String? = null

            @SerializedName("purchaseState")
            @Expose
            var purchaseState: Int? = null

            @SerializedName("signature")
            @Expose
            var signature: String? = null

            @SerializedName("orderId")
            @Expose
            var orderId: String? = null

        }
    }
}
