/*
 * Tags messages with the Logger object's simple class name and writes them through
 * android.util.Log, and also provides a factory for a plain OkHttp client.
 */
package com.privivik.japanese.utils

import android.util.Log

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

object Logger {
    /**
     * The tag is computed once, so e, i and w all log under the same tag.
     */
    val TAG: String = this.javaClass.simpleName

    /**
     * Rebuilds each request with its method and body unchanged. It adds the token as the raw
     * Authorization header value only when the token is non-null and not blank.
     */
    private class TokenInterceptor(private val token: String?) : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()

            // Request customization: add request headers
            val requestBuilder = if (token == null || token.isBlank()) {
                original.newBuilder()
                    .method(original.method(), original.body())
            } else {
                original.newBuilder()
                    .addHeader("Authorization", token)
                    .method(original.method(), original.body())
            }
            val request = requestBuilder.build()
            return chain.proceed(request)
        }
    }

    fun getLogging(token: String? = null): OkHttpClient {
        return OkHttpClient().newBuilder()
            .build()
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun d(message: String) {
    }
}
