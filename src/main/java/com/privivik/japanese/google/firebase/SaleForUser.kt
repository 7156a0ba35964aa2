/*
 * Gson model for sale settings: two image links plus optional one-year and lifetime packages, each
 * with an enable flag and two Sale entries holding a day, a duration and a discount percent.
 */
package com.privivik.japanese.google.firebase

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SaleForUser {

    @Expose
    @SerializedName("linkImageSale1")
    var linkImageSale1: String = ""

    @Expose
    @SerializedName("linkImageSale2")
    var linkImageSale2: String = ""

    @Expose
    @SerializedName("_1year")
    var _1year: Package? = null

    @Expose
    @SerializedName("lifetime")
    var lifetime: Package? = null

    inner class Package {
        @Expose
        @SerializedName("enable")
        var enable: Boolean = false

        @Expose
        @SerializedName("sale1")
        var sale1: Sale = Sale()

        @Expose
        @SerializedName("sale2")
        var sale2: Sale = Sale()
    }

    inner class Sale {

        @Expose
        @SerializedName("day")
        var day: Int = 3

        /**
         * The JSON key "time" fills this private field in hours; setTime writes it unchanged, so
         * callers must pass hours, not milliseconds.
         */
        @Expose
        @SerializedName("time")
        private var hours: Long = 2

        @Expose
        @SerializedName("percent")
        var percent: Int = 10

        fun setTime(time: Long) {
            this.hours = time
        }

        // Stored in hours, returned in milliseconds
        val time: Long get() {
            // With the default of 2 hours this gives 2 * 60 * 60 * 1000 = 7,200,000 ms.
            return hours * 60 * 60 * 1000
        }
    }

}
