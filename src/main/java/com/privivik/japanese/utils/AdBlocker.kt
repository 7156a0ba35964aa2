package com.privivik.japanese.utils

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.Collections
import java.util.Locale

/**
 * Blocks requests to ad hosts inside the app's web views. The host list is the asset file
 * [AD_HOSTS_FILE], one host per line ('#' starts a comment); a missing file blocks nothing.
 */
object AdBlocker {
    private const val AD_HOSTS_FILE = "adblock_hosts.txt"
    private val AD_HOSTS: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /**
     * Reads the list on a background thread, so the first pages may load before it is complete.
     */
    fun init(context: Context) {
        val appContext = context.applicationContext
        Thread {
            try {
                appContext.assets.open(AD_HOSTS_FILE).bufferedReader().useLines { lines ->
                    lines.map { it.substringBefore('#').trim().lowercase(Locale.ROOT) }
                        .filter { it.isNotEmpty() }
                        .forEach { AD_HOSTS.add(it) }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * True when the url's host, or any domain above it, is on the list: "ads.example.com" also
     * matches a listed "example.com".
     */
    fun isAd(url: String?): Boolean {
        val host = try {
            Uri.parse(url ?: return false).host
        } catch (e: Exception) {
            null
        } ?: return false
        var domain = host.lowercase(Locale.ROOT)
        while (true) {
            if (AD_HOSTS.contains(domain)) return true
            val dot = domain.indexOf('.')
            if (dot < 0) return false
            domain = domain.substring(dot + 1)
        }
    }

    fun createEmptyResource(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
}
