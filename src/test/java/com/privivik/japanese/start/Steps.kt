package com.privivik.japanese.start

import android.webkit.WebView
import com.privivik.japanese.R
import com.privivik.japanese.activity.MainActivity
import com.privivik.japanese.activity.account.LoginActivity
import com.privivik.japanese.activity.account.SignUpActivity
import com.privivik.japanese.utils.PreferencesHelper
import org.robolectric.Shadows.shadowOf

/** After the first run, on the search tab: picks the result tab [tab], types [query] and presses the keyboard's search key. */
fun AppHost.search(query: String, tab: String? = null) {
    firstRun()
    if (tab != null) tap(text = tab)
    type(R.id.search_src_text, query)
    enter(R.id.search_src_text)
}

/** Whether a shown text holds [text]. */
fun AppHost.shows(text: String) = texts().any { text in it }

/** The HTML that the app gave the web view [id] of the current screen ("" before it gave any). */
fun AppHost.html(id: Int): String = shadowOf(current.findViewById<WebView>(id)).lastLoadDataWithBaseURL?.data.orEmpty()

/** Opens the search tab's drawer and taps its row [row] (a string resource). */
fun AppHost.drawer(row: Int) {
    tap(R.id.btnMenu)
    tap(text = current.getString(row))
}

/** From the main screen: opens the login screen through the Social tab's login link. */
fun AppHost.openLogin() {
    tap(R.id.action_social)
    check(runUntil { texts().any { it.endsWith("Log in") } }) { report() }
    tapLink("Log in")
    check(runUntil { current is LoginActivity }) { report() }
}

/**
 * From the main screen: signs up with a new e-mail through the Social tab's login link, logs in with it and is back
 * on the Social tab. Gives the e-mail.
 */
fun AppHost.signUpAndLogIn(password: String = "secret1"): String {
    openLogin()
    tap(R.id.btn_signup)
    runUntil { current is SignUpActivity }
    val email = "user${System.nanoTime()}@example.com"
    type(R.id.inputEmail, email)
    type(R.id.inputPassword, password)
    type(R.id.inputRepassword, password)
    tap(R.id.checkboxAgree)
    tap(R.id.btn_signup)
    check(runUntil { current.getString(R.string.sign_up_success) in texts() }) { report() }
    tap(R.id.btnOk)
    runUntil { current is LoginActivity && email in texts() }
    tap(R.id.btnLogin)
    check(runUntil { current is MainActivity && PreferencesHelper(app).minderToken.isNotBlank() }) { report() }
    return email
}
