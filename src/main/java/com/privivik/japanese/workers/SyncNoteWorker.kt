/*
 * Runs a two-way sync between the local word database and a remote HTTP API, first for categories
 * and then for entries. startScheduleSync enqueues one unique job that needs a network and carries
 * the user id, token and a delete flag. doWork then runs four blocking steps in order: pull
 * categories, push categories, pull entries, push entries. Each push step sorts local rows into
 * insert, update or delete batches and records each batch's rows in a list field. The matching
 * request method hands that list to the database only when the server answers, then clears it, and
 * doWork's delete check reads what is left. A push reply carrying sync_timestamp is stored in
 * PreferencesHelper and feeds the next pull's URL.
 */
package com.privivik.japanese.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.model.Category
import com.privivik.japanese.model.CategoryServer
import com.privivik.japanese.model.Entry
import com.privivik.japanese.model.EntryServer
import com.privivik.japanese.utils.PreferencesHelper
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * WorkManager calls doWork on a background thread, so the HTTP calls below use blocking execute()
 * and every step runs synchronously, one after another.
 */
class SyncNoteWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {
        /**
         * Keys under which startScheduleSync stores its arguments in the job's input Data and
         * doWork reads them back.
         */
        const val ARGUMENT_USER_ID = "ARGUMENT_USER_ID"
        const val ARGUMENT_TOKEN = "ARGUMENT_TOKEN"
        const val ARGUMENT_DELETE_NOTE = "ARGUMENT_DELETE_NOTE"

        /**
         * Unique work name, so at most one sync job of this kind is queued at a time.
         */
        const val WORK_NAME = "Sync note"
        /**
         * Sent as the User-Agent header on every request in this class.
         */
        const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) coc_coc_browser/53.2.123 Chrome/47.2.2526.123 Safari/537.36"

        /**
         * Builds and enqueues the sync job and returns its request id, which callers can use to
         * observe the job through WorkManager. With ExistingWorkPolicy.REPLACE, a call made while
         * an earlier sync is pending or running cancels that job and queues this one instead, so
         * only the latest arguments take effect.
         */
        fun startScheduleSync(
            context: Context,
            userID: Int,
            token: String,
            isDeleteNote: Boolean = false
        ): UUID {
            val data = Data.Builder()
                .putInt(ARGUMENT_USER_ID, userID)
                .putString(ARGUMENT_TOKEN, token)
                .putBoolean(ARGUMENT_DELETE_NOTE, isDeleteNote)
                .build()
            // doWork does not start until a connected network is available.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val worker = OneTimeWorkRequest.Builder(SyncNoteWorker::class.java)
                .setInputData(data)
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    worker
                )
            return worker.id
        }
    }

    private lateinit var myWordDatabase: MyWordDatabase

    private lateinit var preferencesHelper: PreferencesHelper

    /**
     * Categories with no server key that went into the insert batch; pushCategoriesLocal fills it
     * and insertCategoriesToServer marks and clears it.
     */
    private lateinit var categoriesLocalCreate: ArrayList<Category>

    /**
     * Categories sent in the PUT batch, marked and cleared by updateCategoriesToServer on a
     * successful, non-empty reply.
     */
    private lateinit var categoriesLocalUpdate: ArrayList<Category>

    /**
     * Categories whose server keys went into the delete query, cleared by deleteCategoriesToServer
     * once the reply holds sync_timestamp.
     */
    private lateinit var categoriesLocalDelete: ArrayList<Category>

    /**
     * Entries sent in the insert batch, marked and cleared by insertEntriesToServer.
     */
    private lateinit var entriesLocalSend: ArrayList<Entry>

    /**
     * Entries whose server keys went into the delete query, marked and cleared by
     * deleteEntriesToServer.
     */
    private lateinit var entriesLocalDeleted: ArrayList<Entry>

    /**
     * Each later step sees the database as the earlier steps left it, including rows a pull
     * inserted and rows a push marked.
     */
    override fun doWork(): Result {
        val userID = inputData.getInt(ARGUMENT_USER_ID, -1)
        val token = inputData.getString(ARGUMENT_TOKEN)
        // -1 is the default when the key is absent, so a job built without its arguments fails
        // here, as does one with a null or empty token, before any request is sent.
        if (userID == -1 || token.isNullOrEmpty()) return Result.failure()
        // These lists are refilled on every run. Each success callback marks exactly the rows that
        // went into its request, so they must start empty, and empties its list once they are marked.
        categoriesLocalCreate = ArrayList()
        categoriesLocalUpdate = ArrayList()
        categoriesLocalDelete = ArrayList()
        entriesLocalSend = ArrayList()
        entriesLocalDeleted = ArrayList()
        preferencesHelper = PreferencesHelper(applicationContext)
        myWordDatabase = MyWordDatabase.getInstance(applicationContext)
        // Starts from the timestamp stored by the last category push that returned sync_timestamp.
        var lastTimeSyncCategory = preferencesHelper.timestampCategory

        // pull category from server
        val maxTimestampCategoryLocal = myWordDatabase.getMaxTimestamp("category")
        // The pull uses the larger of the stored and local values: stored 100 and local 150 give a
        // URL ending in /150, while stored 200 and local 150 keep /200.
        if (maxTimestampCategoryLocal > lastTimeSyncCategory) {
            lastTimeSyncCategory = maxTimestampCategoryLocal
        }
        pullCategoriesServer(
            "https://sync.notes.example/sync/category/$userID/$lastTimeSyncCategory",
            token
        )
        // push category to server
        pushCategoriesLocal(userID, token)
        // Only the entry push methods write timestampEntry, so the category steps above do not
        // change this value.
        var lastTimeSyncEntry = preferencesHelper.timestampEntry
        // pull entry from server
        val maxTimestampEntryLocal = myWordDatabase.getMaxTimestamp("entry")
        // Same choice as for categories: the larger of the stored and local timestamps.
        if (maxTimestampEntryLocal > lastTimeSyncEntry) {
            lastTimeSyncEntry = maxTimestampEntryLocal
        }
        pullEntriesServer(
            "https://sync.notes.example/sync/note/$userID/$lastTimeSyncEntry",
            token
        )
        // push entry to server
        pushEntriesLocal(userID, token)
        // Read only after all four steps, so a delete run still syncs first and clears the tables
        // only once every push has been confirmed.
        val isDeleteNote = inputData.getBoolean(ARGUMENT_DELETE_NOTE, false)
        if (isDeleteNote) {
            // A list that still holds rows belongs to a push that failed: the tables are kept, so
            // a later sync sends those changes.
            if (listOf(categoriesLocalCreate, categoriesLocalUpdate, categoriesLocalDelete, entriesLocalSend, entriesLocalDeleted)
                    .any { it.isNotEmpty() }) return Result.failure()
            var numberRetry = 0
            // Each loop calls deleteAllRecordFromTable before testing the counter, so a table gets
            // at most four attempts: failures raise the counter to 1, 2 and 3, and the fourth
            // failure stops at 3. A table still not cleared after that does not change the result.
            while (!myWordDatabase.deleteAllRecordFromTable("category") && numberRetry != 3) numberRetry++
            numberRetry = 0
            while (!myWordDatabase.deleteAllRecordFromTable("entry") && numberRetry != 3) numberRetry++
        }
        // Network and JSON failures are caught inside each step and only printed. The job
        // therefore reports success whenever the user id and token were present, unless a delete
        // run kept the tables above.
        return Result.success()
    }

    /**
     * Fetches categories changed on the server since the timestamp in the URL and merges them.
     * Known server ids are updated or deleted in place, and new ids with status 0 are inserted in
     * one batch at the end. Only IOException and JsonSyntaxException are caught; updates and
     * deletes already applied stay, while the collected inserts are dropped, since they are
     * written only after the loop.
     */
    private fun pullCategoriesServer(url: String, token: String) {
        val request = Request.Builder().url(url)
            .header("User-Agent", USER_AGENT)
            .addHeader("Authorization", token)
            .build()
        val client = OkHttpClient()
        try {
            val response = client.newCall(request).execute()
            if (response.body() != null) {
                val dataSyncsR: MutableList<CategoryServer> = ArrayList()
                val gsonResponse = Gson()
                val type = object : TypeToken<List<CategoryServer>>() {}.type
                // An empty body or JSON null parses to null, and the method returns without
                // touching the database.
                val categoriesServer: List<CategoryServer> =
                    gsonResponse.fromJson<List<CategoryServer>?>(response.body()?.string(), type) ?: return
                // The date comes from createTimestamp in seconds, multiplied by 1000 to get
                // milliseconds, so 1500 becomes 1 500 000 ms; without a createTimestamp the
                // current time is used. Day and month names follow the device's default locale.
                val formatDate = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault())
                for (categoryServer in categoriesServer) {
                    categoryServer.date = try {
                        if (categoryServer.createTimestamp != null) {
                            formatDate.format(categoryServer.createTimestamp!! * 1000)
                        } else formatDate.format(System.currentTimeMillis())
                    } catch (e: ParseException) {
                        e.printStackTrace()
                        ""
                    }
                    // Looks up the local category that holds this server id; null means this
                    // device does not yet know the id.
                    val category = myWordDatabase.checkIfServerKey(categoryServer.id)
                    if (category != null) {
                        // Status 0 may update the local row, -1 deletes it locally, and any other
                        // status is ignored.
                        when (categoryServer.status) {
                            0 -> {
                                // With dirty 0, the server copy wins only if its syncTimestamp is
                                // newer than both local timestamps. Against update 150 and sync
                                // 180, a server value of 200 updates, but against a local sync of
                                // 250 it is skipped. In both branches a row with deleted 0 is
                                // never overwritten.
                                if (category.dirty == 0) {
                                    if (categoryServer.syncTimestamp > category.update_timestamp && categoryServer.syncTimestamp > category.sync_timestamp) {
                                        if (category.deleted != 0) {
                                            myWordDatabase.updateCategoryServer(categoryServer)
                                        }
                                    }
                                } else {
                                    if (category.deleted != 0) {
                                        myWordDatabase.updateCategoryServer(categoryServer)
                                    }
                                }
                            }
                            -1 -> myWordDatabase.deleteCategoryServer(categoryServer.id)
                            else -> {

                            }
                        }
                    } else {
                        // An unknown id with any status other than 0 is skipped.
                        if (categoryServer.status == 0) dataSyncsR.add(categoryServer)
                    }
                }
                // Written once after the loop, so the batch may be empty when no new ids arrived.
                myWordDatabase.insertCategoryServer(dataSyncsR)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
    }

    /**
     * Splits the local categories into three batches and sends them in the order insert, update,
     * delete, each only when it holds at least one row. Every row is also added to the list for
     * its batch, so the request method marks exactly the rows it sent.
     */
    private fun pushCategoriesLocal(userID: Int, token: String) {
        val categories = myWordDatabase.getCategory(false, -1)
        if (categories.isEmpty()) return
        val cDelete = StringBuilder()
        val cUpdate = StringBuilder()
        val cInsert = ArrayList<String>()
        for (category in categories) {
            // With dirty 0, a server key of -1 means insert; otherwise deleted != 0 means update
            // and deleted 0 means delete. With any other dirty value only rows with deleted 0 are
            // sent, as deletes, and the rest are left alone.
            if (category.dirty == 0) {
                if (category.server_key != -1) {
                    if (category.deleted != 0) {
                        // Each update is a two-element JSON array of server key and name, and
                        // JSONObject.quote adds the quotes and escapes the name. A null name
                        // becomes the text null. Keys 7 and 9 with names a and b give [7, "a"],
                        // [9, "b"] apart from whitespace, since the separator goes before every
                        // element but the first.
                        var content = ("["
                                + "\n      " + category.server_key + ","
                                + "\n      " + JSONObject.quote(category.name.toString())
                                + "\n    ]")
                        if (cUpdate.isNotEmpty()) content = ", \n$content"
                        cUpdate.append(content)
                        categoriesLocalUpdate.add(category)
                    } else /* delete */ {
                        // Each delete appends &id=<key>, so keys 3 and 5 give &id=3&id=5.
                        cDelete.append("&id=").append(category.server_key)
                        categoriesLocalDelete.add(category)
                    }
                } else /* insert */ {
                    // A null name is sent as "note".
                    cInsert.add(category.name ?: "note")
                    categoriesLocalCreate.add(category)
                }
            } else {
                if (category.deleted == 0) {
                    cDelete.append("&id=").append(category.server_key)
                    categoriesLocalDelete.add(category)
                }
            }
        }
        if (cInsert.isNotEmpty()) {
            val data = CategorySend()
            data.user_id = userID
            data.data = cInsert
            // Gson turns CategorySend into {"user_id":42,"data":["a","b"]} for user 42 and names a
            // and b.
            val json = Gson().toJson(data)
            insertCategoriesToServer(token, json)
        }
        if (cUpdate.isNotEmpty()) {
            // The body is assembled as text around the joined arrays, giving {"user_id": 42,
            // "data": [[7, "a"], [9, "b"]]} apart from layout.
            val json = """{
  "user_id": $userID,
  "data": [
${cUpdate.toString()}  ]
}"""
            updateCategoriesToServer(token, json)
        }
        if (cDelete.isNotEmpty()) {
            // For user 42 and keys 3 and 5 this is user_id=42&id=3&id=5, which
            // deleteCategoriesToServer appends after the ? of its URL.
            var url = "user_id=$userID$cDelete"
            deleteCategoriesToServer(token, url)
        }
    }

    /**
     * POSTs the insert batch with a 2.5 second connect timeout. Only a successful status with a
     * non-empty body counts, and any other outcome leaves categoriesLocalCreate full, which makes
     * a delete run in doWork return failure.
     */
    private fun insertCategoriesToServer(token: String, json: String) {
        val client = OkHttpClient.Builder().connectTimeout(2500, TimeUnit.MILLISECONDS).build()
        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            json
        )
        val request: Request = Request.Builder()
            .url("https://sync.notes.example/sync/category/")
            .header("User-Agent", USER_AGENT)
            .addHeader("Authorization", token)
            .post(body)
            .build()
        try {
            val response = client.newCall(request).execute()
            if (response.isSuccessful && response.body() != null) {
                val content = response.body()!!.string()
                if (content.isNotEmpty()) {
                    val object1 = JSONObject(content)
                    // A single id is read from the reply and passed once, together with the whole
                    // list, to pushCategorySuccess.
                    var id_category_server = -1
                    var timestamp = 0L
                    if (object1.has("id")) id_category_server = object1.getInt("id")
                    // Stored only when present; otherwise 0 goes to the database and the
                    // preference keeps its old value.
                    if (object1.has("sync_timestamp")) {
                        timestamp = object1.getLong("sync_timestamp")
                        preferencesHelper.timestampCategory = timestamp
                    }
                    myWordDatabase.pushCategorySuccess(
                        id_category_server.toLong(),
                        timestamp,
                        categoriesLocalCreate
                    )
                    categoriesLocalCreate.clear()
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
    }

    /**
     * PUTs the update batch. As with inserts, a successful, non-empty reply marks
     * categoriesLocalUpdate with its sync_timestamp, or 0 when absent, and then clears the list.
     */
    private fun updateCategoriesToServer(token: String, json: String) {
        val client = OkHttpClient.Builder().connectTimeout(
            2500,
            TimeUnit.MILLISECONDS
        ).build()
        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            json
        )
        val request = Request.Builder()
            .url("https://sync.notes.example/sync/category/")
            .header("User-Agent", USER_AGENT)
            .addHeader("Authorization", token)
            .put(body)
            .build()
        try {
            val response = client.newCall(request).execute()
            if (response.isSuccessful && response.body() != null) {
                val content = response.body()!!.string()
                if (content.isNotEmpty()) {
                    val object1 = JSONObject(content)
                    var timestamp = 0L
                    if (object1.has("sync_timestamp")) {
                        timestamp = object1.getLong("sync_timestamp")
                        preferencesHelper.timestampCategory = timestamp
                    }
                    myWordDatabase.updateCategorySuccess(timestamp, categoriesLocalUpdate)
                    categoriesLocalUpdate.clear()
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
    }

    /**
     * Sends a DELETE with the ids in the query string and no body. Unlike the POST and PUT calls,
     * the HTTP status is not checked here: the rows count as deleted exactly when the body is a
     * JSON object holding sync_timestamp.
     */
    private fun deleteCategoriesToServer(token: String, url: String) {
        val client = OkHttpClient.Builder().connectTimeout(
            2500,
            TimeUnit.MILLISECONDS
        ).build()
        val request: Request = Request.Builder()
            .url("https://sync.notes.example/sync/category?$url")
            .header("User-Agent", USER_AGENT)
            .addHeader("Authorization", token)
            .delete(null)
            .build()
        try {
            val response = client.newCall(request).execute()
            if (response.body() != null) {
                val content = response.body()!!.string()
                if (content.isNotEmpty()) {
                    // A body that is not a JSON object throws JSONException, which is caught below
                    // and leaves categoriesLocalDelete full.
                    val object1 = JSONObject(content)
                    if (object1.has("sync_timestamp")) {
                        val timestamp = object1.getLong("sync_timestamp")
                        preferencesHelper.timestampCategory = timestamp
                        myWordDatabase.deletedCategorySuccess(categoriesLocalDelete)
                        categoriesLocalDelete.clear()
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the same request and parsing as pullCategoriesServer, but acts on a known server id
     * only when its status is -1, by deleting the local entry; a status-0 change to a known entry
     * does not update the local copy. New status-0 ids are inserted in one batch, which is skipped
     * when there are none.
     */
    private fun pullEntriesServer(url: String, token: String) {
        // Build URL request
        val request = Request.Builder().url(url)
            .header("User-Agent", USER_AGENT)
            .addHeader("Authorization", token)
            .build()
        val client = OkHttpClient()
        try {
            val response = client.newCall(request).execute()

            if (response.body() != null) {
                val dataSyncsR: MutableList<EntryServer> = ArrayList()
                val gsonResponse = Gson()
                val type = object : TypeToken<List<EntryServer>>() {}.type
                val entriesServer: List<EntryServer> =
                    gsonResponse.fromJson<List<EntryServer>?>(response.body()?.string(), type) ?: return
                val formatDate = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault())
                for (entryServer in entriesServer) {
                    // Same date rule as for categories: seconds times 1000, formatted in the
                    // default locale.
                    entryServer.date = try {
                        if (entryServer.createTimestamp != null) {
                            formatDate.format(entryServer.createTimestamp!! * 1000)
                        } else formatDate.format(System.currentTimeMillis())
                    } catch (e: ParseException) {
                        e.printStackTrace()
                        ""
                    }
                    val entry = myWordDatabase.checkIfServerKeyEntry(entryServer.id)
                    if (entry != null) {
                        if (entryServer.status == -1) {
                            myWordDatabase.deleteEntryServer(entryServer.id.toString())
                        }
                    } else {
                        if (entryServer.status == 0) dataSyncsR.add(entryServer)
                    }
                }
                if (dataSyncsR.isNotEmpty()) myWordDatabase.insertEntryServer(dataSyncsR)
            }

        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
    }

    /**
     * Sends only entries with dirty 0. Those without a server key are inserted as one batch, and
     * those with a key and deleted 0 are deleted. An entry with a key and deleted != 0 is not
     * sent, as entries have no update request. Insert goes before delete.
     */
    private fun pushEntriesLocal(userID: Int, token: String) {
        val combined = myWordDatabase.entrySync
        val cDelete = StringBuilder()
        // entries to add to server
        val entryInsert: ArrayList<ArrayList<String>> = ArrayList()
        for (entry in combined.filter { data -> data.dirty == 0 }) {
            if (entry.server_key != -1) {
                if (entry.deleted == 0) {
                    cDelete.append("&id=").append(entry.server_key)
                    entriesLocalDeleted.add(entry)
                }
            } else /* insert */ {
                // javi and vija entries are sent as type "word"
                val type = if (entry.type == "javi" || entry.type == "vija") {
                    "word"
                } else {
                    // Entries reaching this branch must have a non-null type and mean, since !!
                    // throws NullPointerException otherwise and no catch in this class handles it.
                    entry.type!!
                }
                // Each entry becomes four strings in a fixed order: word (empty when null),
                // meaning with newlines removed, category server key, type. A meaning of a,
                // newline, b with category key 12 and type javi gives [word, "ab", "12", "word"].
                val item = ArrayList<String>()
                item.add(entry.word ?: "")
                item.add(entry.mean!!.replace("\n", ""))
                item.add(entry.server_key_category.toString())
                item.add(type)
                entryInsert.add(item)
                entriesLocalSend.add(entry)
            }
        }
        if (entryInsert.isNotEmpty()) {
            val data = EntrySend()
            data.user_id = userID
            data.data = entryInsert
            val json = Gson().toJson(data)
            insertEntriesToServer(token, json)
        }
        if (cDelete.isNotEmpty()) /*delete*/ {
            // Unlike the category delete, the full URL is built here; user 42 with keys 3 and 5
            // gives ?user_id=42&id=3&id=5 after the path.
            val url = "https://sync.notes.example/sync/note?user_id=$userID$cDelete"
            deleteEntriesToServer(token, url)
        }

    }

    /**
     * Mirrors insertCategoriesToServer for entries. A successful, non-empty reply gives one id and
     * a sync_timestamp, which go with the whole entriesLocalSend list to pushEntrySuccess; the
     * timestamp, when present, is also stored as timestampEntry.
     */
    private fun insertEntriesToServer(token: String, json: String) {
        val client = OkHttpClient.Builder().connectTimeout(2500, TimeUnit.MILLISECONDS).build()
        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            json
        )
        val request = Request.Builder()
            .url("https://sync.notes.example/sync/note/")
            .header("User-Agent", USER_AGENT)
            .addHeader("Authorization", token)
            .post(body)
            .build()
        try {
            val response = client.newCall(request).execute()
            if (response.isSuccessful && response.body() != null) {
                val content = response.body()!!.string()
                if (content.isNotEmpty()) {
                    val object1 = JSONObject(content)
                    var id_entry_server = -1
                    var timestamp = 0L
                    if (object1.has("id")) id_entry_server = object1.getInt("id")
                    if (object1.has("sync_timestamp")) {
                        timestamp = object1.getLong("sync_timestamp")
                        preferencesHelper.timestampEntry = timestamp
                    }
                    myWordDatabase.pushEntrySuccess(
                        id_entry_server.toLong(),
                        timestamp,
                        entriesLocalSend
                    )
                    entriesLocalSend.clear()
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
    }

    /**
     * Needs a successful status and a non-empty JSON object body. Unlike the category delete, the
     * entries are marked even when the reply has no sync_timestamp, and the stored entry timestamp
     * then stays as it was.
     */
    private fun deleteEntriesToServer(token: String, url: String) {
        val client = OkHttpClient.Builder().connectTimeout(2500, TimeUnit.MILLISECONDS).build()
        val request: Request = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .addHeader("Authorization", token)
            .delete(null)
            .build()
        try {
            val response = client.newCall(request).execute()
            if (response.isSuccessful && response.body() != null) {
                val content = response.body()!!.string()
                if (content != "") {
                    val object1 = JSONObject(content)
                    var timestamp = 0L
                    if (object1.has("sync_timestamp")) {
                        timestamp = object1.getLong("sync_timestamp")
                        preferencesHelper.timestampEntry = timestamp
                    }
                    myWordDatabase.deletedEntrySuccess(entriesLocalDeleted)
                    entriesLocalDeleted.clear()
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
    }

    /**
     * Gson serializes the two fields under their own names as JSON keys; data stays null until
     * pushCategoriesLocal fills it with category names.
     */
    private inner class CategorySend {
        var user_id = 0
        var data: ArrayList<String>? = null
    }

    /**
     * Same shape for entries, with data holding one four-string array per entry, as built in
     * pushEntriesLocal.
     */
    private inner class EntrySend {
        var user_id = 0
        var data: ArrayList<ArrayList<String>>? = null
    }
}
