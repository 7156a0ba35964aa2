package com.privivik.japanese.utils.account

import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Sends a bank-transfer or cash-on-delivery order for premium to the account server. An order only
 * records the request: nothing here marks the user as premium.
 */
object PremiumHelper {
    interface PrivivikApi {
        @POST("api/order-premium")
        fun orderPremium(@Body jsonBody: RequestBody): Observable<PremiumStatus>

        /** The order record of {"id", "email"}: what OrderInfoFragment and OrderActivity's guide show. */
        @POST("api/get-order")
        fun getOrder(@Body jsonBody: RequestBody): Observable<PremiumStatus>
    }

    /**
     * status 200 means the order was received; any other status comes with a message.
     */
    class PremiumStatus {
        var status: Int? = null
        var message: String? = null
        var result: Result? = null

        class Result {
            var id: Int? = null
            var name: String? = null
            var phone: String? = null
            var email: String? = null
            var address: String? = null
            var method: String? = null
            var items: String? = null
            var price: String? = null
            var time: String? = null
            var code: String? = null
        }
    }

    private var sPrivivikApi: PrivivikApi? = null

    val privivikApi: PrivivikApi get() {
        if (sPrivivikApi == null) {
            sPrivivikApi = Retrofit.Builder()
                    .baseUrl("https://api.dictionary.example/")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(PrivivikApi::class.java)
        }
        return sPrivivikApi!!
    }
}
