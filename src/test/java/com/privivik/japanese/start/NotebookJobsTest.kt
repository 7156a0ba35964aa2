/*
 * Exercises the notebook jobs end to end. These are creating, renaming, deleting and filling
 * notebooks, studying and exporting one to PDF, sharing it by code, getting it back through an
 * account after a reinstall, notes, favourites, the widget, daily reminders and the lock screen.
 * Helpers set up state directly: notebook writes a category and its entries into MyWordDatabase,
 * mostly before firstRun, and account registers a user through AccountHelper's API. Each test then
 * drives the screens through AppHost and checks what is shown as well as what the databases,
 * files, notifications or WorkManager hold afterwards. logIn expects the login screen to be
 * showing already, so it follows either a menu link or openLogin.
 */
package com.privivik.japanese.start

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.provider.Settings
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfReader
import com.itextpdf.kernel.pdf.canvas.parser.PdfTextExtractor
import com.privivik.japanese.R
import com.privivik.japanese.activity.MainActivity
import com.privivik.japanese.activity.SettingsActivity
import com.privivik.japanese.activity.account.LoginActivity
import com.privivik.japanese.activity.flashcard.FlashCardActivity
import com.privivik.japanese.activity.lockscreen.LockScreenActivity
import com.privivik.japanese.activity.search.LookupActivity
import com.privivik.japanese.activity.word.AddNoteActivity
import com.privivik.japanese.activity.word.EntryActivity
import com.privivik.japanese.activity.word.FavoriteActivity
import com.privivik.japanese.activity.word.NoteBookActivity
import com.privivik.japanese.activity.word.PlusActivity
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.model.Category
import com.privivik.japanese.model.Entry
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.account.AccountHelper
import com.privivik.japanese.widget.WidgetProvider
import com.privivik.japanese.widget.WidgetService
import com.privivik.japanese.workers.RemindWorker
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The notebook jobs, each from the launcher through the first run. */
@RunWith(AppHostRunner::class)
class NotebookJobsTest {
    private val host by lazy { AppHost() }
    /**
     * A getter, so each access calls getInstance again instead of keeping one instance for the
     * whole test.
     */
    private val words get() = MyWordDatabase.getInstance(host.app)

    /**
     * Formats a string resource through the app, so expected toasts and labels are built the same
     * way the app builds them.
     */
    private fun string(id: Int, vararg args: Any) = host.app.getString(id, *args)

    /**
     * Expects the search tab to be showing. It succeeds once the lookup screen shows some text
     * containing "Japan", which the only query used here, 日本, yields.
     */
    private fun lookUp(query: String) {
        host.type(R.id.search_src_text, query)
        host.enter(R.id.search_src_text)
        assertTrue(host.report(), host.runUntil { host.current is LookupActivity && host.texts().any { "Japan" in it } })
    }

    /** A notebook [name] holding [entries] (word to meaning), as saving words from the dictionary leaves it. */
    private fun notebook(name: String, vararg entries: Pair<String, String>): Long {
        // Formatted once, so the category and all its entries carry the same date string.
        val today = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(Date())
        // insertCategory gives the new row id, which each entry takes as its idCategory.
        val id = words.insertCategory(Category().apply { this.name = name; date = today })
        // Every seeded entry gets idEntry "1" and type "word", whatever its word.
        entries.forEach { (word, mean) -> words.insertEntry(Entry(idCategory = id, idEntry = "1", word = word, type = "word", mean = mean, date = today)) }
        return id
    }

    /** An account on the server that the user signed up for earlier: (e-mail, password). */
    private fun account(): Pair<String, String> {
        // nanoTime gives a fresh address on each call, so each run registers a new account.
        val email = "user${System.nanoTime()}@example.com"
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
            """{"email":"$email","password":"secret1","introEmail":""}""")
        // blockingFirst waits for the server's reply, so the account exists before the test goes
        // on.
        AccountHelper.privivikApi.register(body).blockingFirst()
        return email to "secret1"
    }

    /** Logs in on the login screen, which syncs the notebooks. */
    private fun logIn(account: Pair<String, String>) {
        assertTrue(host.runUntil { host.current is LoginActivity })
        host.type(R.id.inputEmail, account.first)
        host.type(R.id.inputPassword, account.second)
        host.tap(R.id.btnLogin)
        // Login counts as done only when the sync-success toast has shown and the login screen has
        // closed.
        assertTrue(host.report(), host.runUntil { ShadowToast.getTextOfLatestToast() == string(R.string.sync_success) && host.current !is LoginActivity })
    }

    private fun logInFromTheSocialTab(account: Pair<String, String>) {
        host.openLogin()
        logIn(account)
    }

    @Test
    fun notebooksAreCreatedRenamedAndDeleted() {
        host.firstRun()
        host.drawer(R.string.title_note)
        assertTrue(host.runUntil { host.current is NoteBookActivity })
        host.tapMenu(R.id.action_add)
        host.type(R.id.et_add, "Trip")
        host.tap(R.id.btn_tao)
        // Checked without waiting: the new notebook is listed as soon as the tap returns.
        assertTrue(host.report(), "Trip" in host.texts())
        host.tapMenu(R.id.action_add)
        host.type(R.id.et_add, "Work")
        host.tap(R.id.btn_tao)

        // the name of another notebook is refused, and the dialog stays for another name
        host.tapNear("Trip", R.id.btn_edit)
        host.type(R.id.et_add, "Work")
        host.tap(R.id.btn_tao)
        // Renaming to an existing name shows the failure toast and leaves the dialog open, so the
        // next type goes into the same field.
        assertEquals(string(R.string.edit_group_fail), ShadowToast.getTextOfLatestToast())
        host.type(R.id.et_add, "Travel")
        host.tap(R.id.btn_tao)
        assertTrue(host.report(), "Travel" in host.texts() && "Trip" !in host.texts())
        // Sorted, so the check does not depend on the order getCategory returns.
        assertEquals(listOf("Travel", "Work"), words.getCategory(true, 0).map { it.name }.sortedBy { it })

        host.tapNear("Travel", R.id.btn_delete)
        host.tap(text = string(R.string.action_delete))
        // Polled, because the delete is confirmed in a dialog and may reach the database after the
        // tap returns.
        assertTrue(host.runUntil { words.getCategory(false, -1).map { it.name } == listOf("Work") })
        assertTrue(host.report(), "Travel" !in host.texts())
    }

    @Test
    fun aLookedUpWordIsSavedToANewNotebook() {
        host.firstRun()
        lookUp("日本")
        host.tap(R.id.btn_add_word)
        assertTrue(host.runUntil { host.current is PlusActivity })
        host.tapMenu(R.id.action_add)
        host.type(R.id.et_add, "Trip")
        host.tap(R.id.btn_tao)
        // Creating the notebook from the lookup screen also saves the word into it, and the toast
        // names that notebook.
        assertEquals(string(R.string.add_word_success, "Trip"), ShadowToast.getTextOfLatestToast())
        val trip = words.getCategory(true, 0).single { it.name == "Trip" }
        // The new notebook holds only the looked-up word.
        assertEquals(listOf("日本"), words.getEntries(trip.id, -1, 0).map { it.word })
    }

    @Test
    fun aNotebookIsStudiedSortedTrimmedAndExported() {
        // Seeded before firstRun, so the notebook list already has it when it first opens.
        notebook("Trip", "水" to "water", "日本" to "Japan", "大きい" to "big")
        host.firstRun()
        host.drawer(R.string.title_note)
        host.runUntil { "Trip" in host.texts() }
        host.tap(text = "Trip")
        assertTrue(host.runUntil { host.current is EntryActivity && "water" in host.texts().map { it.lowercase() } })

        host.choose(R.id.sp, 2) // A to Z
        // Only the three word cells are kept, so the order check ignores the meanings and any
        // other text.
        assertTrue(host.report(), host.runUntil { host.texts().filter { it in listOf("水", "日本", "大きい") } == listOf("大きい", "日本", "水") })
        host.tap(R.id.btn_delete) // the first row
        // After the first row, 大きい, is removed, 日本 and 水 are left.
        assertTrue(host.runUntil { words.getEntries(-1, -1, 2).map { it.word } == listOf("日本", "水") })

        host.tapMenu(R.id.action_download)
        // The export goes to the app's external Downloads directory and is named after the
        // notebook.
        val pdf = File(host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Trip (Privivik).pdf")
        var text = ""
        // Polled, because the file may be written after the tap; runCatching turns a file that is
        // missing or not yet readable into empty text, which means not ready.
        assertTrue(host.runUntil {
            text = runCatching { PdfDocument(PdfReader(pdf)).use { PdfTextExtractor.getTextFromPage(it.firstPage) } }.getOrDefault("")
            text.isNotEmpty()
        })
        // The deleted word must not be in the PDF, so the export reads the current entries.
        assertTrue(text, "日本" in text && "水" in text && "大きい" !in text)

        host.tap(text = string(R.string.chon_)) // practice is premium
        assertTrue(host.report(), string(R.string.premium_only_) in host.texts())
        host.tap(text = string(R.string.ok))
        // Flash cards open without premium, unlike practice.
        host.tap(text = "Flash card")
        assertTrue(host.runUntil { host.current is FlashCardActivity })
    }

    @Test
    fun aNotebookSharedAfterLoggingInIsOpenedByItsCodeOnAnotherPhone() {
        val account = account()
        notebook("Trip", "日本" to "Japan", "水" to "water")
        host.firstRun()
        host.drawer(R.string.title_note)
        host.runUntil { "Trip" in host.texts() }
        host.tap(text = "Trip")
        assertTrue(host.runUntil { host.current is EntryActivity && "Japan" in host.texts() })
        host.tapMenu(R.id.action_share_category) // not logged in yet
        // Logging in from the share prompt returns to the same notebook screen, as the next line
        // checks.
        host.tap(text = string(R.string.action_login))
        logIn(account)
        assertTrue(host.current is EntryActivity)
        host.tapMenu(R.id.action_share_category)
        // The pattern is built from the same resource, with a capture group where the code goes,
        // so the code can be read back whatever the wording around it.
        val shown = Regex(string(R.string.share_my_word_with_hash, "(\\w+)"))
        // The first share may ask for sharing to be turned on; the wait stops at either that
        // button or the code, and the button is tapped only if it is there.
        host.runUntil { string(R.string.turn_on_sharing) in host.texts() || host.texts().any { shown.matches(it) } }
        if (string(R.string.turn_on_sharing) in host.texts()) host.tap(text = string(R.string.turn_on_sharing))
        assertTrue(host.report(), host.runUntil { host.texts().any { shown.matches(it) } })
        // Takes the code from the first shown text that matches the whole pattern.
        val code = host.texts().firstNotNullOf { shown.matchEntire(it)?.groupValues?.get(1) }
        host.tap(text = string(R.string.send_code))
        // Sending the code opens a chooser, which AppHost records in opened.
        assertTrue(host.runUntil { host.opened.any { it.action == Intent.ACTION_CHOOSER } })

        host.reinstall() // the friend's phone
        host.firstRun()
        host.drawer(R.string.title_note)
        assertTrue(host.runUntil { host.current is NoteBookActivity })
        // The open-shared dialog uses the same field and button as creating a notebook.
        host.tapMenu(R.id.action_open_shared)
        host.type(R.id.et_add, code)
        host.tap(R.id.btn_tao)
        assertTrue(host.report(), host.runUntil { "Trip" in host.texts() })
        host.tap(text = "Trip")
        // The friend's copy holds the notebook and both of its words.
        assertTrue(host.report(), host.runUntil { host.current is EntryActivity && listOf("日本", "水").all { it in host.texts() } })
    }

    @Test
    fun theNotebookComesBackOnAFreshInstallAndOldHistoryIsKept() {
        val account = account()
        host.firstRun()
        // an older version of the app kept the history in the dictionary database
        SQLiteDatabase.openDatabase(host.app.getDatabasePath("jaen.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            // The table is added after firstRun, so the next launch is the first start that finds
            // it.
            it.execSQL("CREATE TABLE h_word (word TEXT, date INTEGER)")
            it.execSQL("INSERT INTO h_word VALUES ('学生', 1600000000000)")
        }
        host.launch()
        assertTrue(host.runUntil { host.current is MainActivity && "Do you enjoy this app?" in host.texts() })
        host.tap(text = "No") // the second start asks once
        host.tap(text = "Cancel")
        // After the restart, the old entry appears in the word database's history.
        assertTrue(host.runUntil { words.getHistory(1).any { it.word == "学生" } })

        // Made after the first start, so the login that follows syncs it to the account.
        notebook("Trip", "日本" to "Japan")
        logInFromTheSocialTab(account)
        // After the reinstall, the local notebook is gone, so finding it again proves it came back
        // from the account.
        host.reinstall()
        host.firstRun()
        logInFromTheSocialTab(account)
        // Returns to the search tab, whose drawer holds the notebook row.
        host.tap(R.id.action_search)
        host.drawer(R.string.title_note)
        assertTrue(host.report(), host.runUntil { "Trip" in host.texts() })
        host.tap(text = "Trip")
        assertTrue(host.report(), host.runUntil { host.current is EntryActivity && "日本" in host.texts() })
    }

    @Test
    fun aNoteOnAWordIsKept() {
        host.firstRun()
        lookUp("日本")
        host.tap(R.id.btn_add_note)
        assertTrue(host.runUntil { host.current is AddNoteActivity })
        host.type(R.id.editTextNote, "country of the rising sun")
        host.tapMenu(R.id.action_save)
        assertTrue(host.report(), host.runUntil { host.current is LookupActivity && "country of the rising sun" in host.texts() })
        // Besides being shown, the note is stored in the word database.
        assertEquals("country of the rising sun", words.getNote(1, 0))
    }

    @Test
    fun favouritesAreListedAndRemoved() {
        host.firstRun()
        host.drawer(R.string.title_favorite)
        // Relies on the sample data already holding favourites, with 大きい among them.
        assertTrue(host.report(), host.runUntil { host.current is FavoriteActivity && "大きい" in host.texts() })
        val word = host.current.findViewById<TextView>(R.id.word_tv).text.toString() // the first word row
        host.tap(R.id.btn_delete)
        // The toast names the removed word.
        assertEquals(string(R.string.deleted_from_favorite, word), ShadowToast.getTextOfLatestToast())
        assertTrue(host.runUntil { MyDatabase.getInstance(host.app).getWordFavorite().none { it.word == word } })

        // Switches to the Grammar tab of the favourites screen.
        host.tapIn("FavoriteActivity", string(R.string.title_grammar))
        assertTrue(host.report(), host.runUntil { "てもいい" in host.texts() })
        // the grammar row's buttons are labelled by what they do
        val row = host.current.findViewById<TextView>(R.id.text_struct).parent.parent.parent.parent as android.view.View
        assertEquals("Delete", row.findViewById<TextView>(R.id.btn_delete).text.toString())
        assertEquals("Delete all", row.findViewById<TextView>(R.id.btn_delete_all).text.toString())
        host.tap(R.id.btn_delete_all)
        // android.R.id.button2 is the alert dialog's negative button; the wait below expects the
        // tab to end up empty.
        host.tap(android.R.id.button2)
        // the emptied tab says so
        assertTrue(host.report(), host.runUntil { string(R.string.empty_list_favorite) in host.texts() })
    }

    @Test
    fun theHomeScreenWidgetShowsTheNotebookChosenInSettings() {
        notebook("Trip", "日本" to "Japan", "水" to "water")
        host.firstRun()
        host.drawer(R.string.title_customize)
        assertTrue(host.runUntil { host.current is SettingsActivity && "Trip" in host.texts() })
        // Picks the notebook that the widget shows.
        host.tap(R.id.tv_select_category)
        host.tapRow("Trip")
        // Rows as the widget's remote views service renders them, each given as its list of texts.
        val rows = host.widgetRows(WidgetProvider::class.java, R.layout.layout_widget, WidgetService::class.java)
        // The first text of each row is the word.
        assertEquals(setOf("日本", "水"), rows.map { it.first() }.toSet())
        // Every row also shows a meaning, compared ignoring case.
        assertTrue(rows.toString(), rows.all { row -> row.any { it.equals("Japan", true) || it.equals("water", true) } })
    }

    @Test
    fun aDailyReminderShowsAWordAndTheDailyScheduleStays() {
        // Kept so that the finally block can restore the JVM's default zone for later tests.
        val zone = TimeZone.getDefault()
        // the phone's clock reads ten o'clock, inside the reminders' hours (up to 23:00)
        val offset = (10 - ZonedDateTime.now(ZoneOffset.UTC).hour).let { if (it < -12) it + 24 else it }
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)))
        try {
            host.firstRun()
            host.drawer(R.string.title_customize)
            assertTrue(host.runUntil { host.current is SettingsActivity })
            // Read after the zone change, so this is local time at about ten o'clock.
            val now = Calendar.getInstance()
            host.tap(R.id.btn_time_start) // the reminders start now
            // Picking the current time makes the reminder due at once.
            host.pickTime(now[Calendar.HOUR_OF_DAY], now[Calendar.MINUTE])
            val works = WorkManager.getInstance(host.app)
            // single() also checks that exactly one unique daily work exists.
            val daily = works.getWorkInfosForUniqueWork(RemindWorker.WORK_NAME).get().single().id
            val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))
            assertTrue(host.runUntil { notifications.allNotifications.any { it.channelId == RemindWorker.CHANNEL_ID } })
            val reminder = notifications.allNotifications.first { it.channelId == RemindWorker.CHANNEL_ID }
            // The reminder's title holds a word set in the 「 bracket.
            assertTrue(reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("「"))
            // After the reminder fires, the daily work is enqueued again instead of ending.
            assertTrue(host.runUntil { works.getWorkInfoById(daily).get().state == WorkInfo.State.ENQUEUED })
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun theLockScreenShowsAWordForPremiumDays() {
        host.firstRun()
        host.drawer(R.string.title_customize)
        assertTrue(host.runUntil { host.current is SettingsActivity })
        host.tap(R.id.switchLockScreen)
        // Without premium, the switch only shows the premium prompt.
        assertTrue(host.report(), string(R.string.premium_only) in host.texts())
        host.tap(text = string(R.string.no))

        PreferencesHelper(host.app).timeEnd = System.currentTimeMillis() + 3_600_000 // a premium day
        host.answer(Settings.ACTION_MANAGE_OVERLAY_PERMISSION) { ShadowSettings.setCanDrawOverlays(true); null } // the user allows it
        host.tap(R.id.switchLockScreen)
        host.tap(text = string(R.string.action_allow))
        val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        // A notification on any channel other than the reminder's is taken as the lock-screen
        // service's.
        assertTrue(host.runUntil { notifications.allNotifications.any { it.channelId != RemindWorker.CHANNEL_ID } }) // the service's
        host.screenOff()
        // Turning the screen off brings up the lock screen, and it must show a word.
        assertTrue(host.report(), host.runUntil { host.current is LockScreenActivity && host.current.findViewById<TextView>(R.id.tv_lock_word).text.isNotBlank() })
    }
}
