/*
 * Drives the login flows through the app host. Each test starts from a first run and opens the
 * login screen, and some first register an account straight through the account API so the server
 * already knows the address. Addresses carry System.nanoTime() so each run uses a new one. Results
 * are read from the current activity's texts, the latest toast, the intents recorded in
 * host.opened and the stored preferences.
 */
package com.privivik.japanese.activity.account

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.facebook.FacebookActivity
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.privivik.japanese.R
import com.privivik.japanese.start.AppHost
import com.privivik.japanese.start.AppHostRunner
import com.privivik.japanese.activity.MainActivity
import com.privivik.japanese.start.openLogin
import com.privivik.japanese.start.signUpAndLogIn
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.account.AccountHelper
import com.privivik.japanese.utils.account.ProfileHelper
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/**
 * Signing up (with the terms) and logging in with e-mail, Google or Facebook, from the community tab's login
 * link; the forgotten password; the session restored at the next start; and the checks that the login makes.
 */
@RunWith(AppHostRunner::class)
class LoginTest {
    private val host by lazy { AppHost() }

    /**
     * Does the first run before calling the host's openLogin extension, the order every test here
     * relies on.
     */
    private fun openLogin() {
        host.firstRun()
        host.openLogin()
    }

    @Test
    fun signUpFillsTheLoginAndTheLoginSyncsTheNotebooks() {
        openLogin()
        host.tap(R.id.btn_signup)
        assertTrue(host.runUntil { host.current is SignUpActivity })
        val email = "user${System.nanoTime()}@example.com"
        host.type(R.id.inputEmail, email)
        host.type(R.id.inputPassword, "secret1")
        host.type(R.id.inputRepassword, "secret1")
        host.tap(R.id.checkboxAgree)
        host.tap(R.id.btn_signup)
        // The sign-up success is looked for among the shown texts, not in a toast.
        assertTrue(host.report(), host.runUntil { host.current.getString(R.string.sign_up_success) in host.texts() })
        host.tap(R.id.btnOk)
        // the sign-up screen hands its e-mail and password back to the login screen
        assertTrue(host.runUntil { host.current is LoginActivity && email in host.texts() })
        host.tap(R.id.btnLogin)
        // The login reports the notebook sync as a toast before the login screen goes away.
        assertTrue(host.report(), host.runUntil { ShadowToast.getTextOfLatestToast() == "Sync complete" })
        assertTrue(host.runUntil { host.current !is LoginActivity })
        // The stored e-mail shows that the login kept the account that was just signed up.
        assertEquals(email, PreferencesHelper(host.app).email)
    }

    @Test
    fun googleButtonOpensTheSignIn() {
        openLogin()
        host.tap(R.id.btn_login_with_google)
        // The result is not asserted, but the next line still fails if nothing was opened, because
        // last() throws on an empty list.
        host.runUntil { host.opened.isNotEmpty() }
        assertEquals(SignInHubActivity::class.java.name, host.opened.last().component?.className)
    }

    @Test
    fun facebookButtonOpensTheFacebookLogin() {
        openLogin()
        host.tap(R.id.btn_login_with_face)
        // Any recorded intent may match, so the check holds wherever the login screen's intent
        // falls in the list.
        assertTrue(host.runUntil { host.opened.any { it.component?.className == FacebookActivity::class.java.name } })
    }

    @Test
    fun theSignUpWaitsForTheTermsWhichOpenFromItAndAreAgreedOnceRead() {
        openLogin()
        host.tap(R.id.btn_signup)
        assertTrue(host.runUntil { host.current is SignUpActivity })
        // Sign-up starts disabled until the terms are agreed to.
        assertFalse(host.current.findViewById<View>(R.id.btn_signup).isEnabled)
        host.tapLink(host.current.getString(R.string.title_terms))
        assertTrue(host.runUntil { host.current is TermOfUseActivity && host.texts().any { it.startsWith("Terms of Use\n\nBy creating an account") } })
        host.current.onBackPressed()
        // read, the terms are agreed to
        assertTrue(host.runUntil { host.current is SignUpActivity })
        assertTrue(host.current.findViewById<CheckBox>(R.id.checkboxAgree).isChecked)
        assertTrue(host.current.findViewById<View>(R.id.btn_signup).isEnabled)
    }

    private fun registered(): String {
        val email = "user${System.nanoTime()}@example.com"
        val json = JSONObject().put("email", email).put("password", "secret1").put("introEmail", "").toString()
        // blockingFirst waits for the server's reply so the account exists before the test goes
        // on; an error from the call fails the test.
        AccountHelper.privivikApi.register(RequestBody.create(MediaType.parse("application/json"), json)).blockingFirst()
        return email
    }

    @Test
    fun aForgottenPasswordIsMailedToARegisteredAddressOnly() {
        val email = registered()
        openLogin()
        host.tap(R.id.text_forgot_pass)
        // With the e-mail field still empty, the tap only shows a hint toast, which is checked at
        // once without waiting.
        assertEquals(host.current.getString(R.string.forgot_suggest), ShadowToast.getTextOfLatestToast())
        host.type(R.id.inputEmail, "nobody${System.nanoTime()}@example.com")
        host.tap(R.id.text_forgot_pass)
        assertTrue(host.runUntil { ShadowToast.getTextOfLatestToast() == host.current.getString(R.string.forgot_failed_incorrect) })
        host.type(R.id.inputEmail, email)
        host.tap(R.id.text_forgot_pass)
        assertTrue(host.report(), host.runUntil { host.current.getString(R.string.forgot_success) in host.texts() })
    }

    @Test
    fun theLoginChecksTheFormThenThePasswordAndTheAccount() {
        val email = registered()
        openLogin()
        val login = host.current.findViewById<View>(R.id.btnLogin)
        host.type(R.id.inputEmail, "not-an-email")
        host.type(R.id.inputPassword, "secret1")
        assertFalse(login.isEnabled)
        // An invalid address both disables the button and sets the field's error text.
        assertEquals(host.current.getString(R.string.validate_email), host.current.findViewById<EditText>(R.id.inputEmail).error)
        host.type(R.id.inputEmail, email)
        // A three-letter password keeps the button disabled, while the six-character ones used
        // elsewhere enable it.
        host.type(R.id.inputPassword, "abc")
        assertFalse(login.isEnabled)
        host.type(R.id.inputPassword, "wrong1")
        host.tap(R.id.btnLogin)
        // A known address with the wrong password and an unknown address each get their own error
        // toast.
        assertTrue(host.runUntil { ShadowToast.getTextOfLatestToast() == host.current.getString(R.string.error_login_304) })
        host.type(R.id.inputEmail, "nobody${System.nanoTime()}@example.com")
        host.tap(R.id.btnLogin)
        assertTrue(host.runUntil { ShadowToast.getTextOfLatestToast() == host.current.getString(R.string.error_login_306) })
        // Failed logins leave no session token stored.
        assertEquals("", PreferencesHelper(host.app).minderToken)
    }

    @Test
    fun theSessionIsRestoredAtTheNextStartUnlessTheServerNoLongerKnowsIt() {
        val prefs = PreferencesHelper(host.app)
        host.firstRun()
        val email = host.signUpAndLogIn()
        // renamed on another device
        val json = JSONObject().put("email", email).put("username", "Taro").toString()
        ProfileHelper.getPrivivikApi().changeUserName(RequestBody.create(MediaType.parse("application/json"), json)).blockingFirst()
        host.launch()
        // The second launch restores the session and copies the server's user name into the
        // preferences.
        assertTrue(host.runUntil { host.current is MainActivity && prefs.userName == "Taro" })
        host.tap(R.id.btnCancel) // the second start's feedback question: no, and no report
        host.tap(R.id.btnCancel)
        host.tap(R.id.action_more)
        assertTrue(host.report(), "Taro" in host.texts())
        // a session that the server has ended
        prefs.minderToken = "ended-${System.nanoTime()}"
        host.launch()
        // At launch the unknown token is cleared and the user id is reset to -1.
        assertTrue(host.runUntil { host.current is MainActivity && prefs.minderToken.isEmpty() })
        assertEquals(-1, prefs.userId)
    }
}
