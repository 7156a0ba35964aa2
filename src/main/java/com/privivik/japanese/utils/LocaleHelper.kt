/*
 * Builds a Context whose resources use a chosen locale. onAttach works out the language from
 * MyDatabase.languageApp, or from the dictionary position in PreferencesHelper when that is empty,
 * and stores the result back into languageApp. Both setLocale versions turn a "language-COUNTRY"
 * tag into a Locale and pass it to an updater chosen by API level, which returns a new
 * configuration context. Only the public setLocale also calls Locale.setDefault.
 */
package com.privivik.japanese.utils

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.LocaleList

import com.privivik.japanese.database.MyDatabase

import java.util.Locale

object LocaleHelper {

    fun onAttach(context: Context): Context{
        return setLocale(context)
    }

    fun setLocale(context: Context, language: String): Context {
        // A tag with a hyphen is split into language and country, so "zh-TW" becomes Locale("zh",
        // "TW"). A tag without one, such as "ko", becomes a language-only Locale.
        val locale = if (language.contains("-")) {
            val split: Array<String> = language.split("-").dropLastWhile { it.isEmpty() }.toTypedArray()
            Locale(split[0], split[1])
        } else {
            Locale(language)
        }
        Locale.setDefault(locale)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            updateResources(context, locale)
        } else {
            updateResourcesLegacy(context, locale)
        }
    }

    private fun setLocale(context: Context): Context{
        // An empty languageApp means no language has been chosen yet, so the dictionary position
        // decides it. For example, position 3 gives "zh-TW", and any position not listed gives
        // "en".
        val lang = if (MyDatabase.languageApp.isEmpty()) {
            when(PreferencesHelper(context).currentPositionDict){
                0 -> "vi"
                1 -> "en"
                2 -> "zh-CN"
                3 -> "zh-TW"
                4 -> "ko"
                5 -> "fil-PH"
                else -> "en"
            }
        } else {
            MyDatabase.languageApp
        }
        // The resolved tag is cached here, so later calls keep this language even if the stored
        // dictionary position changes.
        if(MyDatabase.languageApp.isEmpty()){
            MyDatabase.languageApp = lang
        }
        val locale = if (lang.contains("-")) {
            val split: Array<String> = lang.split("-").dropLastWhile { it.isEmpty() }.toTypedArray()
            Locale(split[0], split[1])
        } else {
            Locale(lang)
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            updateResources(context, locale)
        } else {
            updateResourcesLegacy(context, locale)
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun updateResources(context: Context, locale: Locale): Context {
        // On API N and above the locale is set as the primary locale and also as a one-entry
        // LocaleList. Layout direction follows the locale, so right-to-left languages flip the
        // layout.
        val configuration = context.resources.configuration
        configuration.setLocale(locale)

        val localeList = LocaleList(locale)
        LocaleList.setDefault(localeList)
        configuration.locales = localeList
        configuration.setLayoutDirection(locale)
        return context.createConfigurationContext(configuration)
    }

    @Suppress("DEPRECATION")
    private fun updateResourcesLegacy(context: Context, locale: Locale): Context {
        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        return context.createConfigurationContext(configuration)
    }
}
