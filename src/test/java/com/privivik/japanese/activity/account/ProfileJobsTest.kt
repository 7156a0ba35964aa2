/*
 * Drives one signed-up user through the profile screen end to end and checks each change against
 * the server's own API rather than only the screen. The test posts a contribution, renames the
 * user, saves a job, uploads a gallery avatar, reads the activity tab, changes the password, logs
 * out and logs back in. Each step waits with host.runUntil, because the app's network calls finish
 * after the tap. The steps must run in this order: the logout at the end clears the token that the
 * profile check and the password change rely on.
 */
package com.privivik.japanese.activity.account

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.TextView
import com.privivik.japanese.R
import com.privivik.japanese.activity.MainActivity
import com.privivik.japanese.start.AppHost
import com.privivik.japanese.start.AppHostRunner
import com.privivik.japanese.start.signUpAndLogIn
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.account.ProfileHelper
import com.privivik.japanese.utils.search.GetContributeHelper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** The profile, from the More tab's account row. */
@RunWith(AppHostRunner::class)
class ProfileJobsTest {
    /**
     * Created on first use, so the runner has set up the application before AppHost is built.
     */
    private val host by lazy { AppHost() }
    /**
     * Lazy for the same reason: it needs host.app, which exists only once the host does.
     */
    private val prefs by lazy { PreferencesHelper(host.app) }

    @Test
    fun theProfileRenamesTheUserTakesAGalleryAvatarShowsTheActivityChangesThePasswordAndLogsOut() {
        host.firstRun()
        val email = host.signUpAndLogIn()
        // a meaning that this user contributed earlier, on another device
        val earlier = JSONObject().put("userId", prefs.userId).put("mean", "the language of Japan").put("wordId", 1)
            .put("word", "日本語").put("type", "word").put("dict", "jaen").toString()
        // The contribution is posted and awaited with blockingFirst before the profile opens, so
        // the activity tab has something to list.
        GetContributeHelper.privivikApi.addContribute(RequestBody.create(MediaType.parse("application/json"), earlier)).blockingFirst()
        host.tap(R.id.action_more)
        // The account row is found by the part of the email before "@".
        host.tap(text = email.substringBefore("@"))
        // host.report() is the failure message, so a timeout says what was on screen.
        assertTrue(host.report(), host.runUntil { host.current is ProfileActivity })
        host.tap(R.id.textUserName)
        host.type("Hanako")
        host.tap(android.R.id.button1)
        assertTrue(host.report(), host.runUntil { "Hanako" in host.texts() })
        // the information tab's details, edited and saved, are the server's
        host.tap(R.id.textEdit)
        host.type(R.id.inputJob, "Teacher")
        host.tap(R.id.btnSave)
        // The profile request sends the same token and user id that the logged-in app holds in
        // preferences.
        val profile = JSONObject().put("tokenId", prefs.minderToken).put("userId", prefs.userId).toString()
        // The save is asynchronous, so the server is polled. A missing result or total reads as
        // null, not "Teacher", and the poll goes on.
        assertTrue(host.runUntil { ProfileHelper.getPrivivikApi().getProfile(RequestBody.create(MediaType.parse("application/json"), profile))
            .blockingFirst().result?.total?.job == "Teacher" })
        // a picture picked in the gallery becomes the avatar that the server keeps
        val picture = File(host.app.cacheDir, "picture.png")
        // Writes a 64 by 64 solid blue PNG into the cache folder, so the gallery reply points at a
        // real, decodable file.
        picture.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The reply to ACTION_PICK is registered before the avatar tap. Without it, the pick
        // started at the next line would get no picture back.
        host.answer(Intent.ACTION_PICK) { Intent().setData(Uri.fromFile(picture)) }
        host.tap(R.id.imageAvatar)
        // The avatar's URL appears in preferences only after the upload succeeds.
        assertTrue(host.runUntil { prefs.imageProfile.isNotBlank() })
        // The stored URL must point at an image that the server actually serves (HTTP 200).
        assertEquals(200, (URL(prefs.imageProfile).openConnection() as HttpURLConnection).responseCode)
        host.tap(text = host.current.getString(R.string.activity))

        // The contribution's meaning is shown as its own text, prefixed with " : ".
        assertTrue(host.report(), host.runUntil { host.texts().containsAll(listOf("日本語", " : the language of Japan")) })
        host.tap(text = host.current.getString(R.string.security))
        // The current password typed is secret1, so the change succeeds only if the account was
        // created with that password.
        host.type(R.id.inputPassword, "secret1")
        host.type(R.id.inputNewPassword, "secret2")
        host.type(R.id.inputConfirmPassword, "secret2")
        host.tap(R.id.btnSave)
        // An emptied current-password field is the sign on screen that the change was accepted.
        assertTrue(host.runUntil { host.current.findViewById<TextView>(R.id.inputPassword).text.isEmpty() })
        // The logout is a link inside a text, so tapLink is used rather than a plain tap.
        host.tapLink(host.current.getString(R.string.logout_all))
        assertTrue(host.runUntil { host.current is MainActivity })
        // An empty token is what the app keeps once the user is logged out.
        assertEquals("", prefs.minderToken)
        // logged out, the account row offers the login again, where the new password is the one that works
        host.tap(text = host.current.getString(R.string.action_login))
        assertTrue(host.runUntil { host.current is LoginActivity })
        host.type(R.id.inputEmail, email)
        host.type(R.id.inputPassword, "secret2")
        host.tap(R.id.btnLogin)
        // A login with secret2 reaching "Sync complete" shows that the server now accepts the new
        // password.
        assertTrue(host.report(), host.runUntil { ShadowToast.getTextOfLatestToast() == "Sync complete" })
    }
}
