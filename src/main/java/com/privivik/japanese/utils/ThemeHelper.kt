/*
 * Maps a stored theme preference to AppCompat's default night mode: 1 forces dark, 0 forces light,
 * and any other value follows the system on Android 10 and later or battery saver below it.
 */
package com.privivik.japanese.utils

import android.os.Build

import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
import androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode

object ThemeHelper {
    /**
     * Example: themePref 2 on API 28 falls into the else branch and sets MODE_NIGHT_AUTO_BATTERY;
     * on API 29 it sets MODE_NIGHT_FOLLOW_SYSTEM.
     */
    fun applyTheme(themePref: Int) {
        when (themePref) {
            1 ->  // Night mode
                setDefaultNightMode(MODE_NIGHT_YES)
            0 ->  // Day mode
                setDefaultNightMode(MODE_NIGHT_NO)
            else ->  // Follow the system, or battery saver mode before Android 10
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setDefaultNightMode(MODE_NIGHT_FOLLOW_SYSTEM)
                } else {
                    setDefaultNightMode(MODE_NIGHT_AUTO_BATTERY)
                }
        }
    }
}
