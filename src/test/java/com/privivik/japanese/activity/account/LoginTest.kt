package com.privivik.japanese.activity.account

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.privivik.japanese.R
import com.privivik.japanese.start.AppHost
import com.privivik.japanese.start.AppHostRunner
import com.privivik.japanese.utils.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Signing up and logging in with e-mail, from the community tab's login link. */
@RunWith(AppHostRunner::class)
class LoginTest {
    private val host by lazy { AppHost() }

    private fun openLogin() {
        host.firstRun()
        host.tap(R.id.action_social)
        assertTrue(host.runUntil { host.texts().any { it.endsWith("Log in") } })
        host.tapLink("Log in")
        assertTrue(host.runUntil { host.current is LoginActivity })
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
        assertTrue(host.report(), host.runUntil { host.current.getString(R.string.sign_up_success) in host.texts() })
        host.tap(R.id.btnOk)
        // the sign-up screen hands its e-mail and password back to the login screen
        assertTrue(host.runUntil { host.current is LoginActivity && email in host.texts() })
        host.tap(R.id.btnLogin)
        assertTrue(host.report(), host.runUntil { ShadowToast.getTextOfLatestToast() == "Sync complete" })
        assertTrue(host.runUntil { host.current !is LoginActivity })
        assertEquals(email, PreferencesHelper(host.app).email)
    }

    @Test
    fun googleButtonOpensTheSignIn() {
        openLogin()
        host.tap(R.id.btn_login_with_google)
        host.runUntil { host.opened.isNotEmpty() }
        assertEquals(SignInHubActivity::class.java.name, host.opened.last().component?.className)
    }
}
