/*
 * Scales ad probability by time since first install: 0.2 above 3 through 5 days, 0.4 above 5
 * through 7, otherwise 1.0, and 0.5 without a context.
 */
package com.privivik.japanese.google.ads

import android.content.Context
import android.content.pm.PackageManager

object CalculatorPercent {
    private const val DAY: Long = 86400000

    @Throws(PackageManager.NameNotFoundException::class, NoSuchFieldException::class, IllegalAccessException::class)
    fun getPercent(context: Context?): Float {
        val start: Long = if (context != null) {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.firstInstallTime
        } else return 0.5f

        val current = System.currentTimeMillis()
        val k = current - start

        // For example, 4 days after install k is 345600000, inside the first range, giving 0.2.
        return if (k in (DAY * 3 + 1)..(DAY * 5)) {
            0.2f
        } else if (k in (DAY * 5 + 1)..(DAY * 7)) {
            0.4f
        } else {
            1.0f
        }
    }
}
