package com.privivik.japanese.utils

import android.os.Build

/**
 * Tells which vendor's Android build the device runs, for vendor-only permission screens.
 */
object RomUtils {
    fun isXiaomi(): Boolean = "xiaomi".equals(Build.MANUFACTURER, ignoreCase = true)
}
