package com.privivik.japanese.listener

/**
 * Tells the screen how tall the loaded ad is (0 when none was shown), so it can make room for it.
 */
interface AdsCallback {
    fun updateLayoutWithBanner(height: Int)
}
