package com.privivik.japanese.start

import com.privivik.japanese.activity.MainActivity
import com.privivik.japanese.utils.PreferencesHelper
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/**
 * The app's start (the README's start command): `mvn test -Dtest=LaunchApp [-Dlanguage=English]`. Opens the app from
 * its launcher on a fresh install and makes the first run's taps (AppHost.firstRun) to the main screen, then starts
 * the app a second time; prints each screen and writes its screenshot to target/screens/, and the location that the
 * app's start looked up (GetLocationWorker).
 */
@RunWith(AppHostRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val host = AppHost()
        host.firstRun(System.getProperty("language") ?: "English") { show(host, it) }
        show(host, "main-search")
        val preferences = PreferencesHelper(host.app)
        host.runUntil { preferences.countryPremium.isNotEmpty() }
        println("== location (GetLocationWorker): country ${preferences.countryPremium}, city ${preferences.cityPremium}")
        host.launch()
        host.runUntil { host.current is MainActivity }
        show(host, "second-start")
    }

    private fun show(host: AppHost, name: String) {
        println("== $name\n" + host.report())
        host.screenshot(File("target/screens/$name.png"))
    }
}
