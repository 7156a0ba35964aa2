package com.privivik.japanese.model

/**
 * State of one load posted through LiveData: LOADING (message, or progress in data), SUCCESS with
 * data, or ERROR with a message. The fields are vals so observers can smart-cast them.
 */
class DataResource<T>(val status: Status, val data: T?, val message: String? = null) {

    enum class Status {
        SUCCESS,
        ERROR,
        LOADING
    }

    companion object {
        fun <T> success(data: T?): DataResource<T> = DataResource(Status.SUCCESS, data)

        fun <T> error(message: String?): DataResource<T> = DataResource(Status.ERROR, null, message)

        fun <T> loading(message: String?): DataResource<T> = DataResource(Status.LOADING, null, message)

        /**
         * Loading with a value, e.g. the download percent.
         */
        fun <T> loading(data: T?): DataResource<T> = DataResource(Status.LOADING, data)
    }
}
