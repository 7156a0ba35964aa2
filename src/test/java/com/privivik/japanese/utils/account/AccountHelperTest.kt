package com.privivik.japanese.utils.account

import android.app.Application
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Against the stand-in server (see README: the build starts it and points the host names at it).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountHelperTest {
    private fun json(text: String) = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), text)

    @Test
    fun aRegisteredAccountLogsInWithItsPasswordOnly() {
        val email = "reader${System.nanoTime()}@example.com"
        val api = AccountHelper.privivikApi
        val registered = api.register(json("""{"email":"$email","password":"secret1","introEmail":""}""")).blockingFirst()
        assertEquals(200, registered.status)

        val login = api.loginWithEmail(json("""{"email":"$email","password":"secret1","deviceId":"d1"}""")).blockingFirst()
        assertEquals(200, login.status)
        assertEquals(registered.result!!.userId, login.result!!.userId)
        assertEquals(email, login.result!!.email)
        assertEquals(false, login.result!!.premium)

        // wrong password: 304 and no account; the same e-mail cannot register twice: 304
        val wrong = api.loginWithEmail(json("""{"email":"$email","password":"other","deviceId":"d1"}""")).blockingFirst()
        assertEquals(304, wrong.status)
        assertNull(wrong.result)
        assertEquals(304, api.register(json("""{"email":"$email","password":"x","introEmail":""}""")).blockingFirst().status)
    }
}
