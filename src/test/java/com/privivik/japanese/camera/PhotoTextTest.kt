package com.privivik.japanese.camera

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.privivik.japanese.R
import com.privivik.japanese.activity.search.SearchWordActivity
import com.privivik.japanese.start.AppHost
import com.privivik.japanese.start.AppHostRunner
import com.privivik.japanese.utils.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Calendar

/** Text in a photo, from the search tab's camera button, and its daily scan allowance. */
@RunWith(AppHostRunner::class)
class PhotoTextTest {
    private val host by lazy { AppHost() }

    /** A photo of 日本語 printed across a white page (the proportions of the screen's picture area). */
    private fun photo(): Bitmap {
        val bitmap = Bitmap.createBitmap(960, 990, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 192f }
        Canvas(bitmap).apply { drawColor(Color.WHITE) }.drawText("日本語", 96f, 495f, paint)
        return bitmap
    }

    private fun openCamera() {
        host.firstRun()
        host.tap(R.id.btnCamera)
        host.allow()
        assertTrue(host.report(), host.runUntil { "CameraFragment" in host.fragments() })
    }

    /** The user picks [photo] in the gallery, marks its printed line and looks it up. */
    private fun pickMarkAndLookUp() {
        host.answer(Intent.ACTION_PICK) { Intent().setData(host.galleryPicture(photo())) }
        host.tap(R.id.btn_gallery)
        host.allow()
        assertTrue(host.report(), host.runUntil { "DetectFragment" in host.fragments() })
        // the user runs a finger along the printed line (at 42% of the picture's height) until it is marked
        val marked = host.runUntil {
            val picture = host.view(R.id.mark_view)
            host.drag(R.id.mark_view, *(1..15).map { picture.width * it / 20f to picture.height * 0.42f }.toTypedArray())
            host.texts().any { it.trim() == "日本語" }
        }
        assertTrue(host.report(), marked)
        host.tap(R.id.chat_action_btn)
        assertTrue(host.report(), host.runUntil {
            host.current is SearchWordActivity && host.texts().any { "Japanese (language)" in it }
        })
        // one of the day's three scans is used
        assertEquals(2, PreferencesHelper(host.app).numDetectImage)
    }

    @Test
    fun printedTextFromTheGalleryIsMarkedAndLookedUp() {
        openCamera()
        pickMarkAndLookUp()
    }

    @Test
    fun printedTextFromTheGalleryIsMarkedAndLookedUpOffline() {
        openCamera()
        // the recogniser's data is downloaded while the phone is online; then the network is gone
        val downloadShown = { host.shownViews().any { it.id == R.id.btn_download_ocr } }
        assertTrue(host.report(), host.runUntil(downloadShown))
        host.tap(R.id.btn_download_ocr)
        assertTrue(host.report(), host.runUntil { !downloadShown() })
        host.offline()
        pickMarkAndLookUp()
    }

    @Test
    fun withNoScanLeftTheGalleryOffersTheUpgrade() {
        openCamera()
        // the day's three scans are used
        PreferencesHelper(host.app).numDetectImage -= 3
        host.tap(R.id.btn_gallery)
        host.allow()
        assertTrue(host.report(), host.texts().contains(host.app.getString(R.string.title_no_scans_image, 3)))
    }

    @Test
    fun aNewDayRefillsTheScansToTheLimitOfThatDay() {
        val prefs = PreferencesHelper(host.app)
        prefs.limitImage = 5
        prefs.lastDayVisit = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) % 28 + 1
        assertEquals(5, prefs.numDetectImage)
        // within the day the count is what was left, whatever the limit becomes
        prefs.numDetectImage = 1
        prefs.limitImage = 7
        assertEquals(1, prefs.numDetectImage)
    }
}
