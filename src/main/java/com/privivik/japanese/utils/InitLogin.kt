package com.privivik.japanese.utils

/**
 * Gives the token that init-login sends as "tokenId". The account server takes the saved token as
 * it is, so a missing token becomes an empty string and any other is passed on unchanged.
 */
object InitLogin {
    fun init(token: String?): String = token.orEmpty()
}
