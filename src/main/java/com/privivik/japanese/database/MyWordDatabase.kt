/*
 * Stores the user's word lists (categories and their entries), search history, JLPT test progress,
 * offline news and per-item notes in one SQLite database opened through SQLiteOpenHelper, with one
 * shared instance handed out by getInstance. Categories and entries carry sync columns: a local
 * change sets dirty = 0 (and deleted = 0 for a removal), entrySync reads pending entries, and the
 * push*Success and *Success methods then store server keys, set dirty = -1 or drop the rows. Rows
 * that come from the server arrive through insertCategoryServer and insertEntryServer, which link
 * entries to local categories by server key. Listing queries treat deleted = -1 as a live row.
 * Many methods catch SQLite errors, print them and return an empty or default value instead of
 * throwing.
 */
package com.privivik.japanese.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.privivik.japanese.jlpttest.model.DataTest
import com.privivik.japanese.model.Category
import com.privivik.japanese.model.CategoryServer
import com.privivik.japanese.model.Entry
import com.privivik.japanese.model.EntryServer
import com.privivik.japanese.model.data.History
import com.privivik.japanese.model.data.NewsItem
import com.privivik.japanese.model.data.Suggestion
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.model.news.NewsContentJSONObject
import com.privivik.japanese.utils.myword.CategoryShareHelper
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The file name and schema version passed to the helper come from the companion object; a version
 * higher than the one on disk makes the helper call onUpgrade before the database is first handed
 * out.
 */
class MyWordDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Creates the tables on the database the helper passes in, because reaching for
     * writableDatabase from inside onCreate would make the helper open itself recursively, which
     * it refuses with an IllegalStateException.
     */
    override fun onCreate(db: SQLiteDatabase) {
        createTable(db)
    }

    // Without a database argument the tables are created on the helper's own writable database.
    fun createTable(db: SQLiteDatabase? = null) {
        try {
            // Both branches run the same six CREATE TABLE IF NOT EXISTS statements, so createTable
            // can be called again on an existing database to add any table that is missing without
            // touching the tables already there; a schema change has to be made in both branches.
            if (db != null) {
                // name is UNIQUE, so a second category with the same name cannot be inserted;
                // dirty defaults to 0 (pending push), deleted to -1 (live) and server_key to -1
                // (no server row yet).
                db.execSQL("CREATE TABLE IF NOT EXISTS \"category\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"name\" TEXT UNIQUE NOT NULL , \"date\" DATETIME DEFAULT CURRENT_DATE , share_status INTEGER DEFAULT 1, share_hash TEXT, \"dirty\" BOOL DEFAULT 0, \"deleted\" BOOL DEFAULT -1, \"sync_timestamp\" DOUBLE DEFAULT 0, \"update_timestamp\" DOUBLE DEFAULT 0, \"server_key\" INTEGER DEFAULT -1)")
                // id_category holds the local category id and server_key_category the category's
                // server key; an entry can be found through either, which is why the count and
                // list queries below match both; remember stays NULL until setRemember writes it.
                db.execSQL("CREATE TABLE IF NOT EXISTS \"entry\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"id_category\" INTEGER NOT NULL , \"id_entry\" INTEGER NOT NULL , \"type\" TEXT, \"word\" TEXT ,\"phonetic\" TEXT, \"mean\" TEXT , \"date\" DATETIME DEFAULT CURRENT_DATE , remember BOOLEAN, \"dirty\" BOOL DEFAULT 0, \"deleted\" BOOL DEFAULT -1, \"sync_timestamp\" DOUBLE DEFAULT 0, \"update_timestamp\" DOUBLE DEFAULT 0, \"server_key\" INTEGER DEFAULT -1, \"server_key_category\" INTEGER DEFAULT -1)")
                // passed, point and time start at -1 until savePointAndPassed or saveStateTest
                // writes them; save_state holds the saved progress text.
                db.execSQL("CREATE TABLE IF NOT EXISTS \"jlpt_test\" (\"id\" TEXT PRIMARY KEY NOT NULL ,\"passed\" BOOL DEFAULT (-1) ,\"point\" INTEGER DEFAULT (-1) ,\"save_state\" TEXT,\"time\" DOUBLE DEFAULT (-1) )")
                // date is written by addHistory as epoch milliseconds and read back with getLong,
                // so ordering by date is newest-first by time of lookup.
                db.execSQL("CREATE TABLE IF NOT EXISTS \"history\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \"word\" TEXT, \"type\" TEXT, \"dict\" TEXT, \"date\" DATETIME, \"userId\" INTEGER)")
                // json keeps the whole article as text and is parsed with Gson each time it is
                // read; id is the primary key, so insertNews checks for an existing row before
                // inserting.
                db.execSQL("CREATE TABLE IF NOT EXISTS \"news_offline\"(\"id\" TEXT PRIMARY KEY, \"json\" TEXT, \"isSeen\" BOOL DEFAULT (-1), \"favorite\" BOOL DEFAULT (-1), \"isEasy\" BOOL DEFAULT (-1), \"pubdate\" LONG)")
                // A note is tied to an item by the _id and type pair; the schema does not make
                // that pair unique, so insertOrUpdateNote updates an existing row instead of
                // adding a second one.
                db.execSQL("CREATE TABLE IF NOT EXISTS \"note\"(" +
                        "\"id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "\"_id\" INTEGER NOT NULL, " +
                        "\"type\" INTEGER NOT NULL, " +
                        "\"note\" TEXT NOT NULL, " +
                        "\"date\" DATETIME DEFAULT CURRENT_DATE)")
            } else {
                // writableDatabase opens or creates the file, and runs onCreate or onUpgrade first
                // if needed; write-ahead logging is switched on before the tables are created so
                // readers can keep going while a write is in progress.
                val enable = writableDatabase
                enable.enableWriteAheadLogging()
                enable.execSQL("CREATE TABLE IF NOT EXISTS \"category\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"name\" TEXT UNIQUE NOT NULL , \"date\" DATETIME DEFAULT CURRENT_DATE , share_status INTEGER DEFAULT 1, share_hash TEXT, \"dirty\" BOOL DEFAULT 0, \"deleted\" BOOL DEFAULT -1, \"sync_timestamp\" DOUBLE DEFAULT 0, \"update_timestamp\" DOUBLE DEFAULT 0, \"server_key\" INTEGER DEFAULT -1)")
                enable.execSQL("CREATE TABLE IF NOT EXISTS \"entry\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"id_category\" INTEGER NOT NULL , \"id_entry\" INTEGER NOT NULL , \"type\" TEXT, \"word\" TEXT ,\"phonetic\" TEXT, \"mean\" TEXT , \"date\" DATETIME DEFAULT CURRENT_DATE , remember BOOLEAN, \"dirty\" BOOL DEFAULT 0, \"deleted\" BOOL DEFAULT -1, \"sync_timestamp\" DOUBLE DEFAULT 0, \"update_timestamp\" DOUBLE DEFAULT 0, \"server_key\" INTEGER DEFAULT -1, \"server_key_category\" INTEGER DEFAULT -1)")
                enable.execSQL("CREATE TABLE IF NOT EXISTS \"jlpt_test\" (\"id\" TEXT PRIMARY KEY NOT NULL ,\"passed\" BOOL DEFAULT (-1) ,\"point\" INTEGER DEFAULT (-1) ,\"save_state\" TEXT,\"time\" DOUBLE DEFAULT (-1) )")
                enable.execSQL("CREATE TABLE IF NOT EXISTS \"history\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \"word\" TEXT, \"type\" TEXT, \"dict\" TEXT, \"date\" DATETIME, \"userId\" INTEGER)")
                enable.execSQL("CREATE TABLE IF NOT EXISTS \"news_offline\"(\"id\" TEXT PRIMARY KEY, \"json\" TEXT, \"isSeen\" BOOL DEFAULT (-1), \"favorite\" BOOL DEFAULT (-1), \"isEasy\" BOOL DEFAULT (-1), \"pubdate\" LONG)")
                enable.execSQL("CREATE TABLE IF NOT EXISTS \"note\"(" +
                        "\"id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "\"_id\" INTEGER NOT NULL, " +
                        "\"type\" INTEGER NOT NULL, " +
                        "\"note\" TEXT NOT NULL, " +
                        "\"date\" DATETIME DEFAULT CURRENT_DATE)")
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * The version blocks are cumulative: a database at version 2 runs both the < 3 and the < 4
     * block, and one at version 3 runs only the < 4 block. Each ALTER sits in its own try so that
     * a column that already exists, which SQLite reports as a duplicate column error, does not
     * stop the columns after it from being added.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 3) {
            try {
                // SQLite adds only one column per ALTER TABLE statement, hence one statement per
                // column.
                db.execSQL("ALTER TABLE category ADD COLUMN share_status INTEGER DEFAULT 1")
            } catch (e: SQLiteException) {
                e.printStackTrace()
            }
            try {
                db.execSQL("ALTER TABLE category ADD COLUMN share_hash TEXT")
            } catch (e: SQLiteException) {
                e.printStackTrace()
            }
        }
        if (oldVersion < 4) {
            try {
                // The "main" qualifier names the primary database of the connection, so this is
                // the same category table the unqualified statements use.
                db.execSQL("ALTER TABLE \"main\".\"category\" ADD COLUMN \"dirty\" BOOL DEFAULT 0")
            } catch (e: SQLiteException) {
                e.printStackTrace()
            }
            try {
                db.execSQL("ALTER TABLE \"main\".\"category\" ADD COLUMN \"deleted\" BOOL DEFAULT -1")
            } catch (e: SQLiteException) {
                e.printStackTrace()
            }
            try {
                db.execSQL("ALTER TABLE \"main\".\"category\" ADD COLUMN \"sync_timestamp\" DOUBLE DEFAULT 0")
            } catch (e: SQLiteException) {
                e.printStackTrace()
            }
            try {
                db.execSQL("ALTER TABLE \"main\".\"category\" ADD COLUMN \"update_timestamp\" DOUBLE DEFAULT 0")
            } catch (e: SQLiteException) {
                e.printStackTrace()
            }
            try {
                db.execSQL("ALTER TABLE \"main\".\"category\" ADD COLUMN \"server_key\" INTEGER DEFAULT -1")
            } catch (e: SQLiteException) {
                e.printStackTrace()
            }
            try {
                db.execSQL("ALTER TABLE \"main\".\"entry\" ADD COLUMN \"dirty\" BOOL DEFAULT 0")
            } catch (e: SQLiteException) {
                e.printStackTrace()
            }
            try {
                db.execSQL("ALTER TABLE \"main\".\"entry\" ADD COLUMN \"deleted\" BOOL DEFAULT -1")
            } catch (e: SQLiteException) {
                e.printStackTrace()
            }
            try {
                db.execSQL("ALTER TABLE \"main\".\"entry\" ADD COLUMN \"sync_timestamp\" DOUBLE DEFAULT 0")
            } catch (e: SQLiteException) {
                e.printStackTrace()
            }
            try {
                db.execSQL("ALTER TABLE \"main\".\"entry\" ADD COLUMN \"update_timestamp\" DOUBLE DEFAULT 0")
            } catch (e: SQLiteException) {
                e.printStackTrace()
            }
            try {
                db.execSQL("ALTER TABLE \"main\".\"entry\" ADD COLUMN \"server_key\" INTEGER DEFAULT -1")
            } catch (e: SQLiteException) {
                e.printStackTrace()
            }
            try {
                db.execSQL("ALTER TABLE \"main\".\"entry\" ADD COLUMN \"server_key_category\" INTEGER DEFAULT -1")
            } catch (e: SQLiteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns true only when a new row was written; it returns false when a live entry with the
     * same word already exists in that local category, when insert fails or on an SQLite error.
     * The new row gets the column defaults dirty 0 and deleted -1, so it counts as a pending
     * change that entrySync can pick up.
     */
    fun insertEntry(entry: Entry): Boolean {
        var insert = true
        var cursor: Cursor? = null
        try {
            val database = writableDatabase
            // The category id is written into the SQL text as a number while the word is bound as
            // an argument; the word must match exactly, and soft-deleted entries (deleted 0) do
            // not block a re-insert.
            cursor = database!!.rawQuery(
                "select id from entry where id_category = " + entry.idCategory + " and word = ? and deleted = -1",
                arrayOf(entry.word.toString())
            )
            if (cursor!!.count != 0) {
                insert = false
            } else {
                val values = ContentValues()
                // Copies the category's server key onto the entry when the category is already
                // synced, because entrySync skips entries whose server_key_category is -1; for an
                // unsynced category the column keeps its default -1 until pushCategorySuccess
                // fills it in.
                val server_key_category = getServerKeyCategory(entry.idCategory, database!!)
                if (server_key_category != -1) {
                    values.put("server_key_category", server_key_category)
                }
                values.put("id_category", entry.idCategory)
                values.put("id_entry", entry.idEntry)
                // Without a date the column default CURRENT_DATE applies instead of the caller's
                // formatted text.
                if (entry.date != null && !entry.date!!.isEmpty()) {
                    values.put("date", entry.date)
                }
                // A null or empty type, word, phonetic or meaning is stored as an empty string
                // rather than NULL.
                values.put("type", if (TextUtils.isEmpty(entry.type)) "" else entry.type)
                values.put("word", if (TextUtils.isEmpty(entry.word)) "" else entry.word)
                values.put(
                    "phonetic",
                    if (TextUtils.isEmpty(entry.phonetic)) "" else entry.phonetic
                )
                values.put(
                    "mean",
                    if (TextUtils.isEmpty(entry.mean)) "" else entry.mean
                )
                // SQLiteDatabase.insert returns -1 when the row could not be written, for instance
                // on a constraint failure.
                if (database.insert("entry", null, values) < 0) {
                    insert = false
                }
            }
            return insert
        } catch (err: SQLiteException) {
            err.printStackTrace()
            return false
        } finally {
            cursor?.close()
        }
    }

    /**
     * Returns the new row id, or -1 when any row, soft-deleted or not, already has this name or
     * when insert fails. The name check and the insert are two separate steps outside a
     * transaction, and errors from either are not caught here.
     */
    fun insertCategory(category: Category): Long {
        var c = -1L
        val database = readableDatabase
        val cursor = database.rawQuery(
            "select id from category where name = ?",
            arrayOf("${category.name}")
        )
        val numberCategory = cursor.count
        cursor.close()
        if (numberCategory <= 0) {
            val values = ContentValues()
            values.put("name", category.name)
            values.put("date", category.date)
            c = writableDatabase.insert("category", null, values)
        }
        return c
    }

    /**
     * Writes the server's categories in one transaction so either all of them are committed or
     * none are. Each row is stored with its server key and dirty = -1, so entrySync and the other
     * pending-change checks do not send it back. Categories without a name are skipped.
     */
    fun insertCategoryServer(categories: List<CategoryServer>) {
        if (categories.isEmpty()) {
            return
        }
        val db = writableDatabase
        db!!.beginTransaction()
        try {
            // One ContentValues is reused; every key is set again on each pass, so nothing from
            // the previous category carries over.
            val values = ContentValues()
            for (cs in categories) {
                if (cs.name != null) {
                    values.put("server_key", cs.id)
                    values.put("name", cs.name)
                    values.put("date", cs.date)
                    values.put("sync_timestamp", cs.syncTimestamp)
                    values.put("dirty", -1)
                    values.put("deleted", -1)
                    // A name that already exists locally breaks the UNIQUE constraint; insert then
                    // returns -1 and the loop goes on with the next category rather than aborting
                    // the transaction.
                    db.insert("category", null, values)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db!!.endTransaction()
        }
    }

    /**
     * Writes the server's entries in one transaction, marked as synced with dirty = -1. Each
     * entry's local category id is found from its category server key, so insertCategoryServer has
     * to run first; an entry whose category is not stored yet gets id_category -1 and is still
     * reachable through server_key_category. Entries without a word are skipped.
     */
    fun insertEntryServer(entries: List<EntryServer>) {
        if (entries.isEmpty()) {
            return
        }
        val db = writableDatabase
        db!!.beginTransaction()
        try {
            val values = ContentValues()
            for (entry in entries) {
                if (entry.word != null) {
                    values.put("server_key", entry.id)
                    // The lookup runs on the helper's database while the insert transaction is
                    // open.
                    values.put("id_category", getIdCategoryByServerKey(entry.categoryId))
                    values.put("id_entry", -1)
                    values.put("server_key_category", entry.categoryId)
                    values.put("word", entry.word)
                    values.put("mean", entry.mean)
                    values.put("sync_timestamp", entry.syncTimestamp)
                    values.put("dirty", -1)
                    values.put("deleted", -1)
                    values.put("type", entry.type)
                    // The ContentValues object is reused across entries, so the date has to be
                    // removed when missing; otherwise the previous entry's date would be copied
                    // onto this one.
                    if (entry.date != null && entry.date != "") {
                        values.put("date", entry.date)
                    } else {
                        values.remove("date")
                    }
                    db.insert("entry", null, values)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db!!.endTransaction()
        }
    }

    /**
     * isDeleted true returns only live categories (deleted = -1); false returns every row,
     * soft-deleted ones included. orderBy 2 and 3 sort by name ascending and descending in SQL; 0
     * and 1 sort in memory by parsed date, newest first and oldest first; any other value leaves
     * SQLite's row order. Each category also gets its entry count through one extra getNumEntry
     * query per row.
     */
    fun getCategory(isDeleted: Boolean, orderBy: Int): List<Category> {
        var query: String
        var cursor: Cursor? = null
        val categories = ArrayList<Category>()
        try {
            query = ""
            when (orderBy) {
                2 -> query = "order by name asc"
                3 -> query = "order by name desc"
            }
            query = if (isDeleted) {
                "select * from category where deleted = -1 $query"
            } else {
                "select * from category $query"
            }
            cursor = readableDatabase.rawQuery(query, null)
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // below does not run and an empty list is returned.
            cursor.moveToFirst()
            // Dates are parsed with the same pattern insertListNote writes, in the device locale;
            // text in another form, such as the yyyy-MM-dd of the CURRENT_DATE default, throws
            // ParseException, which is logged and leaves dateTime unset.
            val sdf = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault())

            // Column positions are looked up once before the loop rather than for each row.
            val idIndex = cursor.getColumnIndex("id")
            val nameIndex = cursor.getColumnIndex("name")
            val dateIndex = cursor.getColumnIndex("date")
            val dirtyIndex = cursor.getColumnIndex("dirty")
            val deleteIndex = cursor.getColumnIndex("deleted")
            val syncTimestampIndex = cursor.getColumnIndex("sync_timestamp")
            val updateTimestampIndex = cursor.getColumnIndex("update_timestamp")
            val serverKeyIndex = cursor.getColumnIndex("server_key")

            while (!cursor.isAfterLast) {
                val category = Category()
                category.id = cursor.getLong(idIndex)
                category.name = cursor.getString(nameIndex)
                category.date = cursor.getString(dateIndex)
                category.dirty = cursor.getInt(dirtyIndex)
                category.deleted = cursor.getInt(deleteIndex)
                category.sync_timestamp = cursor.getLong(syncTimestampIndex)
                category.update_timestamp = cursor.getLong(updateTimestampIndex)
                category.server_key = cursor.getInt(serverKeyIndex)
                category.numEntry = getNumEntry(category.id, category.server_key)
                // Dates are parsed only when they are needed for the in-memory date sort.
                if (category.date != null && (orderBy == 0 || orderBy == 1)) {
                    try {
                        var date = sdf.parse(category.date!!)
                        if (date == null) {
                            date = Date()
                        }
                        category.dateTime = date
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }
                if (category.name != null) {
                    // Double quotes, single quotes and backslashes are stripped from the name that
                    // is returned, not from the stored row; for example a name of a'b"c comes back
                    // as abc.
                    category.name = category.name!!.replace("\"", "").replace("'", "").replace("\\", "")
                }
                categories.add(category)
                cursor.moveToNext()
            }
        } catch (err: SQLiteException) {
            err.printStackTrace()
        } catch (err: IllegalStateException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
        // The sort is stable and treats a null dateTime as smallest, so categories whose date
        // could not be parsed come first when oldest-first and last when newest-first.
        if (orderBy == 1) {
            categories.sortBy { it.dateTime }
        } else if (orderBy == 0) {
            categories.sortByDescending { it.dateTime }
        }
        return categories
    }

    /**
     * Counts live entries of one category. With both keys known it matches either; for categoryId
     * 5 and id_server 12 it counts entries where id_category = 5 or server_key_category = 12. With
     * only the server key it matches that, and with id_server -1 it matches the local id only. It
     * returns 0 on a null cursor or an error.
     */
    fun getNumEntry(categoryId: Long, id_server: Int): Int {
        val queryString: String
        queryString =
            if (id_server != -1) if (categoryId != -1L) "select * from entry where (id_category = " + categoryId + " or server_key_category = " + id_server + ") and deleted = -1" else "select * from entry where server_key_category = $id_server and deleted = -1" else "select id from entry where id_category = $categoryId and deleted = -1"
        var cursor: Cursor? = null
        return try {
            cursor = readableDatabase.rawQuery(queryString, null) ?: return 0
            cursor.count
        } catch (err: SQLiteException) {
            err.printStackTrace()
            0
        } catch (err: IllegalStateException) {
            err.printStackTrace()
            0
        } finally {
            cursor?.close()
        }
    }

    /**
     * Selects entries with the same key rules as getNumEntry, except that categoryId -1 with
     * id_server -1 returns every entry, soft-deleted ones included. remember -1 applies no filter,
     * 0 keeps entries not marked remembered and any other value keeps remember = 1. orderBy works
     * as in getCategory, on word instead of name.
     */
    fun getEntries(
        categoryId: Long,
        id_server: Int,
        orderBy: Int = 0,
        remember: Int = -1
    ): MutableList<Entry> {
        val entries = ArrayList<Entry>()
        var querySql: String
        querySql = ""
        when (orderBy) {
            2 -> querySql = "order by word asc"
            3 -> querySql = "order by word desc"
        }
        querySql = if (remember == -1) {
            if (categoryId == -1L && id_server == -1) {
                "select * from entry $querySql"
            } else if (id_server != -1) {
                "select * from entry where (id_category = " + categoryId + " or server_key_category = " + id_server + ") and deleted = -1 " + querySql
            } else if (categoryId != -1L) {
                "select * from entry where id_category = $categoryId and deleted = -1 $querySql"
            } else {
                "select * from entry where server_key_category = $id_server and deleted = -1 $querySql"
            }
        } else {
            // Rows inserted without a remember value hold NULL, so "not remembered" has to match
            // both 0 and NULL; with remember 0 and categoryId 7 alone the query reads where
            // id_category = 7 and deleted = -1 and (remember = 0 or remember is null).
            val selection =
                if (remember == 0) "(remember = 0 or remember is null)" else "remember = 1"
            if (categoryId == -1L && id_server == -1) {
                "select * from entry where " + selection + " " + querySql
            } else if (id_server != -1) {
                "select * from entry where (id_category = " + categoryId + " or server_key_category = " + id_server + ") and deleted = -1 and " + selection + " " + querySql
            } else if (categoryId != -1L) {
                "select * from entry where id_category = $categoryId and deleted = -1 and $selection $querySql"
            } else {
                "select * from entry where server_key_category = $id_server and deleted = -1 and $selection $querySql"
            }
        }
        var cursor: Cursor? = null
        try {
            cursor = readableDatabase.rawQuery(querySql, null)
            if (cursor == null) {
                return entries
            }
            cursor.moveToFirst()
            val sdf = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault())

            // getColumnIndex returns -1 for a column the result does not have, which is what the
            // >= 0 checks further down guard against.
            val idIndex = cursor.getColumnIndex("id")
            val idCategoryIndex = cursor.getColumnIndex("id_category")
            val idEntryIndex = cursor.getColumnIndex("id_entry")
            val typeIndex = cursor.getColumnIndex("type")
            val wordIndex = cursor.getColumnIndex("word")
            val phoneticIndex = cursor.getColumnIndex("phonetic")
            val meanIndex = cursor.getColumnIndex("mean")
            val dateIndex = cursor.getColumnIndex("date")
            val rememberIndex = cursor.getColumnIndex("remember")
            val serverKeyIndex = cursor.getColumnIndex("server_key")
            val serverKeyCategoryIndex = cursor.getColumnIndex("server_key_category")

            while (!cursor.isAfterLast) {
                val entry = Entry()
                entry.id = cursor.getInt(idIndex)
                entry.idCategory = cursor.getLong(idCategoryIndex)
                // id_entry is read as text, so the model keeps it as a string even though the
                // column is declared INTEGER.
                entry.idEntry = cursor.getString(idEntryIndex)
                entry.type = cursor.getString(typeIndex)
                entry.word = cursor.getString(wordIndex)
                entry.phonetic = cursor.getString(phoneticIndex)
                entry.mean = cursor.getString(meanIndex)
                entry.date = cursor.getString(dateIndex)
                if (entry.date != null && (orderBy == 0 || orderBy == 1)) {
                    try {
                        var date = sdf.parse(entry.date!!)
                        if (date == null) {
                            date = Date()
                        }
                        entry.dateTime = date
                    } catch (err: ParseException) {
                        err.printStackTrace()
                    }
                }
                // server_key and server_key_category only exist once onUpgrade or createTable has
                // added them, hence the index checks before reading them.
                if (serverKeyIndex >= 0) {
                    entry.server_key = cursor.getInt(serverKeyIndex)
                }
                if (serverKeyCategoryIndex >= 0) {
                    entry.server_key_category = cursor.getInt(serverKeyCategoryIndex)
                }
                if (rememberIndex >= 0) {
                    entry.remember = cursor.getInt(rememberIndex)
                }
                entries.add(entry)
                cursor.moveToNext()
            }

        } catch (err: SQLiteException) {
            err.printStackTrace()
        } catch (err: IllegalStateException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
        // Date ordering is applied after the cursor is closed, using the dateTime values parsed in
        // the loop; 2 and 3 were already ordered by SQL.
        when (orderBy) {
            1 -> entries.sortBy { it.dateTime }
            0 -> entries.sortByDescending { it.dateTime }
        }
        return entries
    }

    /**
     * Reads up to 100 entries with dirty = 0, meaning created or changed locally and not yet
     * pushed. Entries whose category has no server key yet (server_key_category -1) are left out
     * of the result but still count toward the limit of 100, so fewer rows than are pending can
     * come back; soft-deleted entries are included so that their deletion can be sent too.
     */
    val entrySync: List<Entry> get() {
        val queryString = "select * from entry where dirty = 0 limit 100"
        var cursor: Cursor? = null
        val entries: MutableList<Entry> = ArrayList()
        try {
            cursor = readableDatabase.rawQuery(queryString, null)
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val entry = Entry()
                entry.server_key_category =
                    cursor.getInt(cursor.getColumnIndex("server_key_category"))
                if (entry.server_key_category != -1) {
                    entry.id = cursor.getInt(cursor.getColumnIndex("id"))
                    entry.idCategory = cursor.getLong(cursor.getColumnIndex("id_category"))
                    entry.idEntry = cursor.getString(cursor.getColumnIndex("id_entry"))
                    entry.type = cursor.getString(cursor.getColumnIndex("type"))
                    entry.word = cursor.getString(cursor.getColumnIndex("word"))
                    entry.phonetic = cursor.getString(cursor.getColumnIndex("phonetic"))
                    entry.mean = cursor.getString(cursor.getColumnIndex("mean"))
                    entry.date = cursor.getString(cursor.getColumnIndex("date"))
                    entry.remember = cursor.getInt(cursor.getColumnIndex("remember"))
                    entry.dirty = cursor.getInt(cursor.getColumnIndex("dirty"))
                    entry.deleted = cursor.getInt(cursor.getColumnIndex("deleted"))
                    entry.sync_timestamp = cursor.getLong(cursor.getColumnIndex("sync_timestamp"))
                    entry.update_timestamp =
                        cursor.getLong(cursor.getColumnIndex("update_timestamp"))
                    entry.server_key = cursor.getInt(cursor.getColumnIndex("server_key"))
                    // Quotes and backslashes are stripped from word and meaning in the returned
                    // copy only; the stored row keeps them.
                    if (entry.word != null) entry.word =
                        entry.word!!.replace("\"", "").replace("'", "").replace("\\", "")
                    if (entry.mean != null) entry.mean =
                        entry.mean!!.replace("\"", "").replace("'", "").replace("\\", "")
                    entries.add(entry)
                }
                cursor.moveToNext()
            }
        } catch (err: SQLiteException) {
            err.printStackTrace()
        } catch (err: IllegalStateException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
        return entries
    }

    /**
     * Returns false for an empty name, an unknown id or a failed update, such as a name that
     * another category already has.
     */
    fun renameCategory(newName: String, idCategory: Long): Boolean {
        if (TextUtils.isEmpty(newName)) return false
        var update = 0
        val values = ContentValues()
        var isSynced = false
        var cursor: Cursor? = null
        try {
            // Any row with this id counts, so isSynced is true for every existing category; a
            // failed query is ignored and leaves it false.
            cursor = writableDatabase.rawQuery(
                "SELECT update_timestamp FROM category WHERE id = $idCategory",
                null
            )
                ?: throw NullPointerException()
            if (cursor.count > 0) {
                isSynced = true
            }
        } catch (err: Exception) {

        } finally {
            cursor?.close()
        }
        values.put("name", newName)
        // Marking the category dirty with a fresh update_timestamp makes the rename a pending
        // change for the next sync.
        if (isSynced) {
            values.put("dirty", 0)
            values.put(
                "update_timestamp",
                System.currentTimeMillis() / 1000
            )
        }
        try {
            update = writableDatabase.update(
                "category",
                values,
                "id=?",
                arrayOf(idCategory.toString())
            )
        } catch (err: Exception) {
        }
        return update > 0
    }

    /**
     * Returns true when a row with this local id was updated; remember is stored as given, while
     * getEntries treats only 1 as remembered and 0 or NULL as not.
     */
    fun setRemember(id: Int, remember: Int): Boolean {
        return try {
            val values = ContentValues()
            values.put("remember", remember)
            writableDatabase.update("entry", values, "id = ?", arrayOf(id.toString())) > 0
        } catch (err: SQLiteException) {
            err.printStackTrace()
            false
        }
    }

    /**
     * Called after the server accepted new categories. The categories receive consecutive server
     * keys starting at serverKey in list order, so the list must be in the order the server
     * assigned them: with serverKey 40 and three categories they get 40, 41 and 42. Each is marked
     * synced with dirty = -1 and the sync timestamp, and all of its entries get the same key in
     * server_key_category, which lets entrySync push them afterwards.
     */
    fun pushCategorySuccess(serverKey: Long, timeStamp: Long, categories: List<Category>) {
        var serverKey = serverKey
        val values = ContentValues()
        val values_entry = ContentValues()
        for (category in categories) {
            values.put("dirty", -1)
            values.put("server_key", serverKey)
            values.put("sync_timestamp", timeStamp)
            try {
                writableDatabase.update(
                    "category",
                    values,
                    "id=?",
                    arrayOf(category.id.toString())
                )
            } catch (err: Exception) {
                err.printStackTrace()
            }
            // The post-increment stores the current key on the entries and then moves on to the
            // next number, so the category and its entries get the same value.
            values_entry.put("server_key_category", serverKey++)
            try {
                writableDatabase.update(
                    "entry",
                    values_entry,
                    "id_category=?",
                    arrayOf(category.id.toString())
                )
            } catch (err: Exception) {
                err.printStackTrace()
            }
        }
    }

    /**
     * Gives the pushed entries consecutive server keys from serverKey in list order, the same way
     * pushCategorySuccess numbers categories: serverKey 100 with two entries stores 100 and 101.
     * Each entry is marked synced with dirty = -1; its deleted flag is not changed here.
     */
    fun pushEntrySuccess(serverKey: Long, timeStamp: Long, entries: List<Entry>) {
        var serverKey = serverKey
        val values = ContentValues()
        for (entry in entries) {
            values.put("dirty", -1)
            values.put("server_key", serverKey++)
            values.put("sync_timestamp", timeStamp)
            try {
                writableDatabase.update("entry", values, "id=?", arrayOf(entry.id.toString()))
            } catch (err: Exception) {
                err.printStackTrace()
            }
        }
    }

    /**
     * Returns the largest sync_timestamp in the table, or 0 when the table is empty or the query
     * fails. The table name is placed straight into the SQL text, so it has to be one of the
     * tables that has a sync_timestamp column, category or entry.
     */
    fun getMaxTimestamp(table: String): Long {
        var sync_timestamp: Long = 0
        var cursor: Cursor? = null
        try {
            val queryString = "SELECT sync_timestamp FROM $table ORDER BY sync_timestamp DESC LIMIT 1"
            cursor = readableDatabase.rawQuery(queryString, null)
            cursor.moveToFirst()
            if (cursor.count > 0) {
                sync_timestamp = cursor.getLong(0)
            }
        } catch (err: SQLiteException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
        return sync_timestamp
    }

    /**
     * Returns the category's server key, -1 when the category has not been synced, when no row has
     * that id or on an error. It takes the database from the caller so it runs on the same handle
     * insertEntry is using.
     */
    private fun getServerKeyCategory(idCategory: Long, db: SQLiteDatabase): Int {
        var server_key = -1
        var cursor: Cursor? = null
        try {
            cursor =
                db.rawQuery("SELECT server_key FROM category WHERE id = " + idCategory, null)
            if (cursor.count > 0) {
                cursor.moveToFirst()
                server_key = cursor.getInt(0)
            }
        } catch (err: SQLiteException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
        return server_key
    }

    /**
     * Returns the first category with this server key, soft-deleted ones included, or null when
     * none exists; share fields and entry counts are not filled in.
     */
    fun checkIfServerKey(server_key: Int): Category? {
        var category: Category? = null
        val queryString = "select * from category where server_key = $server_key"
        var cursor: Cursor? = null
        try {
            cursor = readableDatabase.rawQuery(queryString, null)
            cursor.moveToFirst()
            if (cursor.count > 0) {
                category = Category()
                category.id = cursor.getLong(cursor.getColumnIndex("id"))
                category.name = cursor.getString(cursor.getColumnIndex("name"))
                category.date = cursor.getString(cursor.getColumnIndex("date"))
                category.dirty = cursor.getInt(cursor.getColumnIndex("dirty"))
                category.deleted = cursor.getInt(cursor.getColumnIndex("deleted"))
                category.sync_timestamp =
                    cursor.getLong(cursor.getColumnIndex("sync_timestamp"))
                category.update_timestamp =
                    cursor.getLong(cursor.getColumnIndex("update_timestamp"))
                category.server_key = cursor.getInt(cursor.getColumnIndex("server_key"))
            }
        } catch (err: SQLiteException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
        return category
    }

    /**
     * Returns the first entry with this server key, soft-deleted ones included, or null; because
     * unsynced entries all hold server key -1, a call with -1 returns one of them.
     */
    fun checkIfServerKeyEntry(server_key: Int): Entry? {
        var entry: Entry? = null
        val queryString = "select * from entry where server_key = $server_key"
        var cursor: Cursor? = null
        try {
            cursor = readableDatabase.rawQuery(queryString, null)
            cursor.moveToFirst()
            if (cursor.count > 0) {
                entry = Entry()
                entry.id = cursor.getInt(cursor.getColumnIndex("id"))
                entry.idCategory = cursor.getLong(cursor.getColumnIndex("id_category"))
                entry.idEntry = cursor.getString(cursor.getColumnIndex("id_entry"))
                entry.type = cursor.getString(cursor.getColumnIndex("type"))
                entry.word = cursor.getString(cursor.getColumnIndex("word"))
                entry.phonetic = cursor.getString(cursor.getColumnIndex("phonetic"))
                entry.mean = cursor.getString(cursor.getColumnIndex("mean"))
                entry.date = cursor.getString(cursor.getColumnIndex("date"))
                entry.dirty = cursor.getInt(cursor.getColumnIndex("dirty"))
                entry.deleted = cursor.getInt(cursor.getColumnIndex("deleted"))
                entry.remember = cursor.getInt(cursor.getColumnIndex("remember"))
                entry.sync_timestamp = cursor.getLong(cursor.getColumnIndex("sync_timestamp"))
                entry.update_timestamp = cursor.getLong(cursor.getColumnIndex("update_timestamp"))
                entry.server_key = cursor.getInt(cursor.getColumnIndex("server_key"))
                entry.server_key_category =
                    cursor.getInt(cursor.getColumnIndex("server_key_category"))
            }
        } catch (err: SQLiteException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
        return entry
    }

    /**
     * Removes the category row outright by server key; its entries are not touched.
     */
    fun deleteCategoryServer(id: Int) {
        try {
            val db = writableDatabase
            db!!.delete("category", "server_key =?", arrayOf(id.toString()))
        } catch (err: SQLiteException) {
            err.printStackTrace()
        }
    }

    /**
     * No exception is caught here, so an SQLite error reaches the caller.
     */
    fun deleteEntryServer(id: String) {
        val db = writableDatabase
        db!!.delete("entry", "server_key =?", arrayOf(id))
    }

    /**
     * Applies a rename that came from the server: name, both timestamps set to the server's sync
     * time and dirty = -1 so the change is not pushed back. A name already used by another
     * category fails the UNIQUE constraint, which is caught and logged, leaving the row unchanged.
     */
    fun updateCategoryServer(categoryServer: CategoryServer) {
        val db = writableDatabase
        val values = ContentValues()
        values.put("name", categoryServer.name)
        values.put("sync_timestamp", categoryServer.syncTimestamp)
        values.put("update_timestamp", categoryServer.syncTimestamp)
        values.put("dirty", -1)
        try {
            db!!.update(
                "category",
                values,
                "server_key=?",
                arrayOf(categoryServer.id.toString())
            )
        } catch (err: SQLiteException) {
            err.printStackTrace()
        } catch (err: IllegalStateException) {
            err.printStackTrace()
        }
    }

    /**
     * Records the server's sync timestamp on each pushed category, matched by server key; dirty is
     * not changed here. A null timestamp is stored as NULL.
     */
    fun updateCategorySuccess(timestamp: Long?, categoriesLocal: List<Category>) {
        val db = writableDatabase
        val values = ContentValues()
        for (category in categoriesLocal) {
            values.put("sync_timestamp", timestamp)
            try {
                db!!.update(
                    "category",
                    values,
                    "server_key=?",
                    arrayOf(category.server_key.toString())
                )
            } catch (err: SQLiteException) {
                err.printStackTrace()
            } catch (err: IllegalStateException) {
                err.printStackTrace()
            }
        }
    }

    /**
     * Removes categories outright, matched by server key, once the server has accepted their
     * deletion; entries are handled separately by deletedEntrySuccess.
     */
    fun deletedCategorySuccess(categoriesLocal: List<Category>) {
        val db = writableDatabase
        for (category in categoriesLocal) {
            try {
                db!!.delete(
                    "category",
                    "server_key=?",
                    arrayOf(category.server_key.toString())
                )
            } catch (err: SQLiteException) {
                err.printStackTrace()
            } catch (err: IllegalStateException) {
                err.printStackTrace()
            }
        }
    }

    /**
     * Removes entries outright, matched by server key, after the server confirmed their deletion;
     * an entry still holding server key -1 would match every unsynced entry.
     */
    fun deletedEntrySuccess(entries: List<Entry>) {
        val db = writableDatabase
        for (entry in entries) {
            try {
                db!!.delete("entry", "server_key=?", arrayOf(entry.server_key.toString()))
            } catch (err: SQLiteException) {
                err.printStackTrace()
            } catch (err: IllegalStateException) {
                err.printStackTrace()
            }
        }
    }

    /**
     * Changes an entry's meaning, choosing the key by its value: a server key of 0 or more updates
     * the row with that server key, and -1 falls back to the local id, so server_key -1 with id 9
     * updates the row whose id is 9.
     */
    fun setMeanNotes(mean: String, server_key: Int, id: Int) {
        val db = writableDatabase
        val values = ContentValues()
        values.put("mean", mean)
        try {
            if (server_key >= 0) {
                db!!.update("entry", values, "server_key=?", arrayOf(server_key.toString()))
            } else {
                db!!.update("entry", values, "id=?", arrayOf(id.toString()))
            }
        } catch (err: SQLiteException) {
            err.printStackTrace()
        }
    }

    /**
     * Returns the server key of a local category, or -1 when the category is missing, not synced
     * or the query fails.
     */
    fun getIdServer(id: Long): Int {
        var id_server = -1
        var cursor: Cursor? = null
        try {
            val database = readableDatabase
            cursor = database!!.rawQuery(
                "select server_key from category Where id = $id",
                null
            ) ?: throw NullPointerException()
            if (cursor.count > 0) {
                cursor.moveToFirst()
                id_server = cursor.getInt(cursor.getColumnIndex("server_key"))
            }
        } catch (err: SQLException) {
            err.printStackTrace()
        } catch (err: IllegalStateException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
        return id_server
    }

    /**
     * Maps a category server key to the local category id, or -1 when no local category has that
     * key; insertEntryServer relies on it to attach entries.
     */
    private fun getIdCategoryByServerKey(server_key: Int): Int {
        var id = -1
        var cursor: Cursor? = null
        try {
            val database = readableDatabase
            cursor = database!!.rawQuery(
                "select id from category Where server_key = $server_key",
                null
            ) ?: throw NullPointerException()
            if (cursor.count > 0) {
                cursor.moveToFirst()
                id = cursor.getInt(cursor.getColumnIndex("id"))
            }
        } catch (err: SQLException) {
            err.printStackTrace()
        } catch (err: IllegalStateException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
        return id
    }

    /**
     * Fills the passed object in place from the stored row and returns the same object; with no
     * stored row, or on an error, its fields are left as the caller set them.
     */
    fun getDataTest(data: DataTest): DataTest {
        var cursor: Cursor? = null
        try {
            cursor = readableDatabase.rawQuery(
                "SELECT passed, point, save_state, time FROM jlpt_test WHERE id = ?",
                arrayOf(data.id.toString())
            ) ?: throw NullPointerException()

            if (cursor.count > 0) {
                cursor.moveToFirst()
                data.passed = cursor.getInt(cursor.getColumnIndex("passed"))
                data.point = cursor.getInt(cursor.getColumnIndex("point"))
                data.save_state = cursor.getString(cursor.getColumnIndex("save_state"))
                data.time = cursor.getLong(cursor.getColumnIndex("time"))
            }
        } catch (err: SQLiteException) {
            err.printStackTrace()
        } catch (err: NullPointerException) {
            err.printStackTrace()
        } catch (err: IllegalStateException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
        return data
    }

    /**
     * Saves in-progress test state: updates save_state and time on an existing row, or inserts a
     * new row whose passed and point keep the default -1. Errors from the update or insert are not
     * caught.
     */
    fun saveStateTest(
        id: String,
        param: String,
        curentTime: Long
    ) {
        val database = readableDatabase
        var isExists = false
        var cursor: Cursor? = null
        try {
            cursor = database.rawQuery(
                "SELECT * FROM jlpt_test WHERE id = ?",
                arrayOf(id)
            ) ?: throw NullPointerException()
            if (cursor.count > 0) {
                isExists = true
            }
        } catch (err: SQLiteException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
        if (isExists) {
            val values = ContentValues()
            values.put("save_state", param)
            values.put("time", curentTime)
            database.update(
                "jlpt_test", values,
                "id = ?", arrayOf(id)
            )
        } else {
            val values = ContentValues()
            values.put("id", id)
            values.put("save_state", param)
            values.put("time", curentTime)
            database.insert("jlpt_test", null, values)
        }
    }

    /**
     * Resets the saved progress to an empty save_state and time -1, leaving passed and point as
     * they are; with no row for the id nothing is written.
     */
    fun clearStateTest(id: String) {
        val database = readableDatabase
        var isExists = false
        var cursor: Cursor? = null
        try {
            cursor = database.rawQuery(
                "SELECT * FROM jlpt_test WHERE id = ?",
                arrayOf(id)
            ) ?: throw NullPointerException()
            if (cursor.count > 0) {
                isExists = true
            }
        } catch (err: SQLiteException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
        if (isExists) {
            val values = ContentValues()
            values.put("save_state", "")
            values.put("time", -1)
            database.update("jlpt_test", values, "id = ?", arrayOf(id))
        }
    }

    /**
     * Stores the score and pass flag, with passed written as 1 or -1, inserting a row when the
     * test has none yet; save_state and time are left alone. A null id makes it return without
     * writing.
     */
    fun savePointAndPassed(id: String?, isPass: Boolean, point: Int) {
        val database = readableDatabase
        database ?: return
        id ?: return
        var isExists = false
        var cursor: Cursor? = null
        try {
            cursor = database.rawQuery("SELECT * FROM jlpt_test WHERE id = ?", arrayOf(id))
                ?: throw NullPointerException()
            if (cursor.count > 0) {
                isExists = true
            }
        } catch (err: SQLiteException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
        if (isExists) {
            val values = ContentValues()
            values.put("point", point)
            values.put("passed", if (isPass) 1 else -1)
            database.update(
                "jlpt_test", values,
                "id = ?", arrayOf(id)
            )
        } else {
            val values = ContentValues()
            values.put("id", id)
            values.put("point", point)
            values.put("passed", if (isPass) 1 else -1)
            database.insert("jlpt_test", null, values)
        }
    }

    /**
     * Deletes every row of the named table and returns true when the statement ran; the name goes
     * straight into the SQL text.
     */
    fun deleteAllRecordFromTable(tableName: String): Boolean {
        val db = writableDatabase
        if (db != null) {
            try {
                db.execSQL("delete from $tableName")
            } catch (e: SQLiteException) {
                e.printStackTrace()
                return false
            }
            return true
        }
        return false
    }

    /**
     * Returns null only on an SQLite error; when no row has this id it returns a new Category with
     * its default field values rather than null, so callers have to check the returned fields.
     * Only id, share hash, name, share status, dirty and server key are filled.
     */
    fun getCategoryById(id: Long): Category? {
        val queryString = "select * from category where id = $id limit 1"
        var cursor: Cursor? = null
        return try {
            cursor = readableDatabase.rawQuery(queryString, null)
            val category = Category()
            if (cursor.count > 0) {
                cursor.moveToFirst()
                category.id = id
                category.share_hash =
                        cursor.getString(cursor.getColumnIndex("share_hash"))
                category.name = cursor.getString(cursor.getColumnIndex("name"))
                category.share_status =
                        cursor.getInt(cursor.getColumnIndex("share_status"))
                category.dirty = cursor.getInt(cursor.getColumnIndex("dirty"))
                category.server_key = cursor.getInt(cursor.getColumnIndex("server_key"))
            }
            category
        } catch (err: SQLiteException) {
            err.printStackTrace()
            null
        } finally {
            cursor?.close()
        }
    }

    /**
     * True when any entry in the local category is waiting to be pushed, either changed (dirty =
     * 0) or soft-deleted (deleted = 0); id -1 returns false without a query.
     */
    fun checkIsChangeByIdCategory(id: Long): Boolean {
        if (id == -1L) return false
        val sql = "select * from entry where id_category = " + id + " and (dirty = 0 or deleted = 0) limit 1"
        var cursor: Cursor? = null
        return try {
            cursor = readableDatabase.rawQuery(sql, null)
            val count = cursor.count
            count > 0
        } catch (err: SQLiteException) {
            err.printStackTrace()
            false
        } finally {
            cursor?.close()
        }
    }

    /**
     * Matches the category by server key, not by local id; the hash is bound as an argument while
     * the key is written into the SQL text.
     */
    fun setShareHash(id: Int, share_hash: String) {
        val myWritableDb = readableDatabase
        val queryString = "UPDATE category SET share_hash = ? WHERE server_key = $id "
        try {
            myWritableDb.execSQL(queryString, arrayOf<Any>(share_hash))
        } catch (err: SQLiteException) {
            err.printStackTrace()
        }
    }

    /**
     * Matches the category by server key, like setShareHash; the status is written into the SQL
     * text as a number.
     */
    fun setShareStatus(id: Int, share_status: Int) {
        val myWritableDb = readableDatabase
        val queryString = "UPDATE category SET share_status = $share_status WHERE server_key = $id "
        try {
            myWritableDb.execSQL(queryString)
        } catch (err: SQLiteException) {
            err.printStackTrace()
        }
    }

    /**
     * Imports shared notes as new entries of a local category in one transaction, so a failure
     * rolls back every entry of the batch before the exception reaches the caller. Entries are
     * written with dirty = 0 so they count as pending changes, and with server_key_category -1 so
     * entrySync skips them until the category gets a server key. All entries get today's date in
     * the pattern getEntries parses.
     */
    fun insertListNote(context: Context, idCategory: Long, notes: List<CategoryShareHelper.Note>): Boolean {
        val db = writableDatabase
        db!!.beginTransaction()
        var myDb: MyDatabase? = null
        val date = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault())
        val finalDate = date.format(Date(System.currentTimeMillis()))
        try {
            val values = ContentValues()
            for (note in notes) {
                val word = note.noteName
                if (word != null) {
                    values.put("server_key_category", -1)
                    values.put("server_key", -1)
                    values.put("id_category", idCategory)
                    values.put("id_entry", -1)
                    // A note without a type is stored as a plain word entry.
                    val type = note.type ?: "word"
                    values.put("type", type)
                    values.put("word", word)
                    values.put("dirty", 0)
                    values.put("deleted", -1)
                    // A meaning that is empty or the literal text null counts as missing.
                    if (note.noteMean.isNullOrEmpty() || note.noteMean == "null") {
                        // Notes shared without a meaning are looked up in the dictionary.
                        if (myDb == null) {
                            // The dictionary database is opened once on first need and closed in
                            // the finally block, whichever way the loop ends.
                            myDb = MyDatabase.getInstance(context)
                        }
                        val w = myDb!!.getMeanAndPhoneticEntry(context, word, type, -1, -1, false)
                        values.put("mean", w.mean ?: "")
                        values.put("phonetic", w.phonetic ?: "")
                    } else {
                        values.put("mean", note.noteMean ?: "")
                        // The ContentValues object is reused, so without this removal a phonetic
                        // looked up for an earlier note would be copied onto this one.
                        values.remove("phonetic")
                    }
                    values.put("date", finalDate)
                    db.insert("entry", null, values)
                }
            }
            db.setTransactionSuccessful()
            return true
        } finally {
            db.endTransaction()
            myDb?.close()
        }
    }

    // A synced category is only flagged as deleted so the deletion can be pushed to the server.
    suspend fun deleteCategory(userId: Int, id: Long, server_key: Int) = withContext(Dispatchers.IO) {
        // In the synced branch entries that were never pushed (server key -1) are removed
        // outright, while the rest are flagged dirty = 0 and deleted = 0 so their deletion can be
        // sent; a non-negative local id selects entries by id_category, otherwise by category
        // server key. Each step has its own try so a failed step does not stop the ones after it.
        val db = writableDatabase
        if (userId != -1 && server_key != -1) {
            try {
                db.execSQL("update category set dirty = 0, deleted = 0 where id = $id")
            } catch (err: SQLiteException) {
                err.printStackTrace()
            } catch (err: IllegalStateException) {
                err.printStackTrace()
            }
            try {
                if (id >= 0) {
                    db.execSQL("delete from entry where id_category = $id and server_key = -1")
                } else {
                    db.execSQL("delete from entry where server_key_category = $server_key and server_key = -1")
                }
            } catch (err: SQLiteException) {
                err.printStackTrace()
            } catch (err: IllegalStateException) {
                err.printStackTrace()
            }
            try {
                if (id >= 0) {
                    db.execSQL("update entry set dirty = 0, deleted = 0 where id_category = $id")
                } else {
                    db.execSQL("update entry set dirty = 0, deleted = 0 where server_key_category = $server_key")
                }
            } catch (err: SQLiteException) {
                err.printStackTrace()
            } catch (err: IllegalStateException) {
                err.printStackTrace()
            }
        } else {
            // A signed-out user or an unsynced category has nothing to report to the server, so
            // the entries and then the category are deleted outright.
            try {
                db.execSQL("DELETE FROM entry WHERE id_category = $id")
                db.execSQL("DELETE FROM category WHERE id = $id")
            } catch (err: SQLiteException) {
                err.printStackTrace()
            } catch (err: IllegalStateException) {
                err.printStackTrace()
            }
        }
    }

    /**
     * Returns before the statement has run: the work goes to a new single-thread executor, and
     * shutdown lets the queued task finish and then stops the thread, so a read made right after
     * the call may still see the old row. A signed-in user with a synced entry gets a soft delete
     * flagged for sync; otherwise the row is deleted outright.
     */
    fun deleteEntry(userId: Int, id: Int, server_key: Int) {
        val service = Executors.newSingleThreadExecutor()
        val db = writableDatabase
        if (userId != -1 && server_key != -1) {
            service.execute {
                val queryEntry = "UPDATE entry SET dirty = 0, deleted = 0  WHERE id = $id "
                try {
                    db!!.execSQL(queryEntry)
                } catch (err: SQLiteException) {
                    err.printStackTrace()
                } catch (err: IllegalStateException) {
                    err.printStackTrace()
                }
            }
        } else {
            service.execute {
                try {
                    val queryString = "DELETE FROM entry WHERE id = $id"
                    db!!.execSQL(queryString)
                } catch (err: SQLiteException) {
                    err.printStackTrace()
                } catch (err: IllegalStateException) {
                    err.printStackTrace()
                }
            }
        }
        service.shutdown()
    }

    /**
     * Takes the category's local id and server key from the entries, scanning until both are
     * found. A signed-in user gets every entry of that category flagged as a pending deletion, not
     * only the listed ones, preferring the local id; otherwise only the listed entries are deleted
     * outright by id. Like deleteEntry, the work runs on its own executor after the call returns.
     */
    fun deleteAllEntryCategory(userId: Int, entries: List<Entry>) {
        var idCategory = -1L
        var server_key = -1
        if (entries.isEmpty()) return
        for (entry in entries) {
            if (entry.idCategory != -1L) {
                idCategory = entry.idCategory
            }
            if (entry.server_key_category != -1) {
                server_key = entry.server_key_category
            }
            if (idCategory != -1L && server_key != -1) {
                break
            }
        }
        val service = Executors.newSingleThreadExecutor()
        val db = writableDatabase
        if (userId != -1) {
            service.execute {
                try {
                    if (idCategory != -1L) {
                        db!!.execSQL("update entry set dirty = 0, deleted = 0 where id_category = $idCategory")
                    } else {
                        db!!.execSQL("update entry set dirty = 0, deleted = 0 where server_key_category = $server_key")
                    }
                } catch (err: SQLiteException) {
                    err.printStackTrace()
                } catch (err: IllegalStateException) {
                    err.printStackTrace()
                }
            }
        } else {
            service.execute {
                try {
                    for (entry in entries) {
                        db!!.execSQL("DELETE FROM entry WHERE id = ${entry.id}")
                    }
                } catch (err: SQLiteException) {
                    err.printStackTrace()
                } catch (err: IllegalStateException) {
                    err.printStackTrace()
                }
            }
        }
        service.shutdown()
    }

    /**
     * Bulk-inserts history rows in one transaction, using type w and dict javi when they are
     * missing; rows without a word are skipped.
     */
    fun insertHistories(histories: List<History>) {
        if (histories.isEmpty()) {
            return
        }
        val db = writableDatabase
        db!!.beginTransaction()
        try {
            val values = ContentValues()
            for (entry in histories) {
                if (entry.word != null) {
                    values.put("word", entry.word)
                    val type = entry.type ?: "w"
                    values.put("type", type)
                    values.put("dict", entry.dict ?: "javi")
                    values.put("date", entry.date)
                    if (entry.userId != -1) {
                        values.put("userId", entry.userId)
                    } else {
                        // The ContentValues object is reused, so an unknown user (-1) needs the
                        // key removed to leave userId NULL instead of copying the previous row's
                        // user.
                        values.remove("userId")
                    }
                    db.insert("history", null, values)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db!!.endTransaction()
        }
    }

    /**
     * Returns pages of 20, newest first, with page counting from 1: page 3 gives offset 40, rows
     * 41 to 60.
     */
    fun getHistory(page: Int): List<History> {
        var cursor: Cursor? = null
        val entries = ArrayList<History>()
        try {
            val limit = 20
            val offset = (page - 1) * limit
            val queryString = "select * from history ORDER BY date DESC LIMIT $limit OFFSET $offset"
            cursor = readableDatabase.rawQuery(queryString, null)
            cursor.moveToFirst()

            while (!cursor.isAfterLast) {
                val entry = History()
                entry.id = cursor.getInt(cursor.getColumnIndex("id"))
                entry.type = cursor.getString(cursor.getColumnIndex("type"))
                entry.dict = cursor.getString(cursor.getColumnIndex("dict"))
                entry.word = cursor.getString(cursor.getColumnIndex("word"))
                entry.date = cursor.getLong(cursor.getColumnIndex("date"))
                entries.add(entry)
                cursor.moveToNext()
            }
        } catch (err: SQLiteException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
        return entries
    }

    // An existing history row for the same word and type only gets its date refreshed.
    suspend fun addHistory(word: String?, type: String?, dict: String?, userId: Int) = withContext(Dispatchers.IO) {
        var cursor: Cursor? = null
        try {
            // The word is trimmed before both the lookup and the write, so the same word with
            // different surrounding spaces maps to one row; a null type or dict is stored as the
            // text null, since toString on null gives that. userId is written into the SQL text as
            // a number.
            val myWritableDb = writableDatabase
            myWritableDb!!.enableWriteAheadLogging()
            var fullQueryString =
                "select * from history where word = ? and type = ?"
            cursor =
                readableDatabase.rawQuery(
                    fullQueryString,
                    arrayOf((word as CharSequence).trim().toString(), type.toString())
                ) ?: throw NullPointerException()
            if (cursor.count > 0) {
                fullQueryString =
                    "update history set date = " + System.currentTimeMillis() + " where word = ? and type = ?"
                myWritableDb.execSQL(
                    fullQueryString,
                    arrayOf<Any>((word as CharSequence).trim().toString(), type.toString())
                )
            } else {
                fullQueryString =
                    "INSERT INTO history (word, type, dict, date, userId)  VALUES (?, ?, ?," + System.currentTimeMillis() + ", " + userId + ")"
                myWritableDb.execSQL(
                    fullQueryString,
                    arrayOf<Any>((word as CharSequence).trim().toString(), type.toString(), dict.toString())
                )
            }
        } catch (err: SQLiteException) {
            err.printStackTrace()
        } catch (err: IllegalStateException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
    }

    /**
     * Returns the 50 most recently searched words of one history type, each wrapped as a HISTORY
     * suggestion.
     */
    fun getHistorySuggestion(type: String): List<Suggestion> {
        var queryString = "select * from history where type = ? ORDER BY date DESC LIMIT 50"
        var cursor: Cursor? = null
        val suggestionHistory = ArrayList<Suggestion>()
        try {
            cursor = readableDatabase.rawQuery(queryString, arrayOf(type))
            cursor.moveToFirst()

            while (!cursor.isAfterLast) {
                val entry = Suggestion()
                entry.word = cursor.getString(cursor.getColumnIndex("word"))
                entry.type = Suggestion.TYPE.HISTORY
                suggestionHistory.add(entry)
                cursor.moveToNext()
            }
        } catch (err: SQLiteException) {
            err.printStackTrace()
        } catch (err: IllegalStateException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
        return suggestionHistory
    }

    /**
     * Removes every history row for every user.
     */
    fun removeAllHistory() {
        val db = readableDatabase
        val queryString = "DELETE FROM history"
        try {
            db.execSQL(queryString)
        } catch (err: SQLiteException) {
            err.printStackTrace()
        }
    }

    /**
     * Removes one history row by its local id.
     */
    fun removeHistory(id: Int) {
        val db = readableDatabase
        val queryString = "DELETE FROM history WHERE id = $id"
        try {
            db.execSQL(queryString)
        } catch (err: SQLiteException) {
            err.printStackTrace()
        }
    }

    /**
     * Stores news articles for offline reading in one transaction. Items with an empty id or json
     * are skipped, and so are items already stored, so existing rows keep their seen and favorite
     * flags. ContentValues stores the booleans as 1 and 0, which is what getNews matches isEasy
     * against.
     */
    fun insertNews(news: List<NewsItem>, isEasy: Boolean) {
        if (news.isEmpty()) {
            return
        }
        val db = writableDatabase
        db!!.beginTransaction()
        try {
            val values = ContentValues()
            for (entry in news) {
                if (entry.json.isNullOrEmpty() || entry.id.isNullOrEmpty()) continue
                if (!isExistsNews(entry.id!!)) {
                    values.put("id", entry.id)
                    values.put("json", entry.json)
                    values.put("isSeen", false)
                    values.put("favorite", false)
                    values.put("isEasy", isEasy)
                    values.put("pubdate", entry.pubdate)
                    db.insert("news_offline", null, values)
                }
            }
            db.setTransactionSuccessful()
        } catch (err: SQLiteException) {
            err.printStackTrace()
        } finally {
            db!!.endTransaction()
        }
    }

    /**
     * Returns one page of stored articles, newest first, filtered by isEasy and optionally by
     * favorite; page counts from 1, so page 2 with limit 10 skips the first 10. Rows whose json
     * cannot be parsed or has no result are dropped, so a page can hold fewer than limit items.
     */
    fun getNews(page: Int, limit: Int, isEasy: Boolean, isFavorite: Boolean): List<NewsItem> {
        var sql = ""
        var cursor: Cursor? = null
        val list = arrayListOf<NewsItem>()
        try {
            val offset = (page - 1) * limit
            sql = if (isFavorite) {
                "select * from news_offline where favorite = 1 and isEasy = ${if (isEasy) 1 else 0} order by pubdate desc limit $limit offset $offset"
            } else {
                "select * from news_offline where isEasy = ${if (isEasy) 1 else 0} order by pubdate desc limit $limit offset $offset"
            }
            cursor = readableDatabase.rawQuery(sql, null)
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val newsItem = NewsItem()
                newsItem.id = cursor.getString(cursor.getColumnIndex("id"))
                newsItem.isSeen = cursor.getInt(cursor.getColumnIndex("isSeen")) == 1
                try {
                    val newsItemResponse = Gson().fromJson(
                        cursor.getString(cursor.getColumnIndex("json")),
                        NewsContentJSONObject::class.java
                    )
                    if (newsItemResponse.result != null) {
                        newsItem.date = newsItemResponse.result!!.pubDate ?: ""
                        newsItem.title = newsItemResponse.result!!.title ?: ""
                        newsItem.image = newsItemResponse.result!!.content?.image ?: ""
                        list.add(newsItem)
                    }
                } catch (err: JsonSyntaxException) {
                    err.printStackTrace()
                }
                cursor.moveToNext()
            }
        } catch (err: SQLiteException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
        return list
    }

    /**
     * Returns null when no row has the id, the json cannot be parsed or the parsed object has no
     * result.
     */
    fun getNewsById(id: String): NewsItem? {
        var sql = "select * from news_offline where id = ? limit 1"
        var cursor: Cursor? = null
        try {
            cursor = readableDatabase.rawQuery(sql, arrayOf(id))
            cursor.moveToFirst()
            if (cursor.isAfterLast) return null
            val newsItem = NewsItem()
            newsItem.id = cursor.getString(cursor.getColumnIndex("id"))
            newsItem.isSeen = cursor.getInt(cursor.getColumnIndex("isSeen")) == 1
            try {
                val newsItemResponse = Gson().fromJson(
                    cursor.getString(cursor.getColumnIndex("json")),
                    NewsContentJSONObject::class.java
                )
                if (newsItemResponse.result != null) {
                    newsItem.date = newsItemResponse.result!!.pubDate ?: ""
                    newsItem.title = newsItemResponse.result!!.title ?: ""
                    newsItem.image = newsItemResponse.result!!.content?.image ?: ""
                    return newsItem
                }
            } catch (err: JsonSyntaxException) {
                err.printStackTrace()
                return null
            }
            return null
        } catch (err: SQLiteException) {
            err.printStackTrace()
            return null
        } finally {
            cursor?.close()
        }
    }

    /**
     * Only a stored 1 counts as favorite; the default -1, the 0 written by insertNews and a
     * missing row all give false.
     */
    fun isFavoriteNews(id: String): Boolean {
        var sql = "select favorite from news_offline where id = ? limit 1"
        var cursor: Cursor? = null
        return try {
            cursor = readableDatabase.rawQuery(sql, arrayOf(id))
            cursor.moveToFirst()
            if (cursor.count <= 0) false else cursor.getInt(cursor.getColumnIndex("favorite")) == 1
        } catch (err: SQLiteException) {
            err.printStackTrace()
            false
        } finally {
            cursor?.close()
        }
    }

    /**
     * Updates the flag only for a stored article and returns false otherwise; the value is stored
     * as given, while the readers treat only 1 as favorite.
     */
    fun setFavorite(id: String, favorite: Int): Boolean {
        val isExists = isExistsNews(id)
        return if (isExists) {
            val values = ContentValues()
            values.put("favorite", favorite)
            try {
                writableDatabase.update("news_offline", values, "id = ?", arrayOf(id)) > 0
            } catch (err: SQLiteException) {
                err.printStackTrace()
                false
            }
        } else {
            false
        }
    }

    /**
     * Returns the parsed article with isFavorite filled in, or an empty object when the id is
     * missing or the query fails. Reading an unseen article also marks it seen through setSeen, so
     * a later getNews shows it as seen.
     */
    fun getNewsContent(id: String): NewsContentJSONObject {
        var sql = "select json, isSeen, favorite from news_offline where id = ? limit 1"
        var cursor: Cursor? = null
        var json = NewsContentJSONObject()
        try {
            cursor = readableDatabase.rawQuery(sql, arrayOf(id))
            cursor.moveToFirst()
            if (cursor.count > 0) {
                json = Gson().fromJson(
                    cursor.getString(cursor.getColumnIndex("json")),
                    NewsContentJSONObject::class.java
                )
                json.isFavorite = cursor.getInt(cursor.getColumnIndex("favorite")) == 1
                val isSeen = cursor.getInt(cursor.getColumnIndex("isSeen")) == 1
                if (!isSeen) {
                    setSeen(id)
                }
            }
        } catch (err: SQLiteException) {
            err.printStackTrace()
        } catch (err: JsonSyntaxException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
        return json
    }

    /**
     * Returns true when a stored article was marked; an unknown id gives false.
     */
    fun setSeen(id: String): Boolean {
        val values = ContentValues()
        values.put("isSeen", 1)
        return try {
            writableDatabase.update("news_offline", values, "id = ?", arrayOf(id)) > 0
        } catch (err: SQLiteException) {
            err.printStackTrace()
            false
        }
    }

    /**
     * True only when the stored isSeen is 1; a missing row gives false.
     */
    fun isSeen(id: String): Boolean {
        var sql = "SELECT id, isSeen FROM news_offline WHERE id = ? limit 1"
        var cursor: Cursor? = null
        return try {
            cursor = readableDatabase.rawQuery(sql, arrayOf(id))
            cursor.moveToFirst()
            if (cursor.count <= 0) false else cursor.getInt(cursor.getColumnIndex("isSeen")) == 1
        } catch (err: SQLiteException) {
            err.printStackTrace()
            false
        } finally {
            cursor?.close()
        }
    }

    /**
     * Returns false both when the article is missing and when the query fails.
     */
    fun isExistsNews(id: String): Boolean {
        var cursor: Cursor? = null
        try {
            cursor = readableDatabase.rawQuery("SELECT id FROM news_offline WHERE id = ?", arrayOf(id))
            return cursor.count > 0
        } catch (err: SQLiteException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
        return false
    }

    /**
     * Picks one random history row whose type is not translate, or null when none exists or the
     * query fails.
     */
    val randomHistory: History? get() {
        var sql = "select * from history where type != 'translate' ORDER BY RANDOM() LIMIT 1"
        var cursor: Cursor? = null
        try {
            cursor = readableDatabase.rawQuery(sql, null)
            if (cursor.count > 0) {
                cursor.moveToFirst()
                val history = History()
                history.id = cursor.getInt(cursor.getColumnIndex("id"))
                history.type = cursor.getString(cursor.getColumnIndex("type"))
                history.dict = cursor.getString(cursor.getColumnIndex("dict"))
                history.word = cursor.getString(cursor.getColumnIndex("word"))
                history.date = cursor.getLong(cursor.getColumnIndex("date"))
                return history
            }
        } catch (err: SQLiteException) {
            err.printStackTrace()
            return null
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * Picks one random live entry by local category id only, so entries linked to the category
     * just through its server key are never chosen; returns null when the category has none or on
     * an error.
     */
    fun getRandomWordByIdCategory(categoryId: Long): Word? {
        var queryString = "select * from entry where id_category = " + categoryId + " and deleted = -1 ORDER BY RANDOM() LIMIT 1"
        var cursor: Cursor? = null
        return try {
            cursor = readableDatabase.rawQuery(queryString, null)
            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                val result = Word()
                // The entry type is mapped to the search type: 0 word, 1 kanji, 3 grammar.
                result.id =
                    when (cursor.getString(cursor.getColumnIndex("type"))) {
                        "kanji" -> 1
                        "grammar", "grammar_detail", "grammarDetail" -> 3
                        else -> 0
                    }
                result.word = cursor.getString(cursor.getColumnIndex("word"))
                result.phonetic = cursor.getString(cursor.getColumnIndex("phonetic"))
                result.mean = cursor.getString(cursor.getColumnIndex("mean"))
                return result
            }
            null
        } catch (err: SQLiteException) {
            err.printStackTrace()
            null
        } catch (err: IllegalStateException) {
            err.printStackTrace()
            null
        } finally {
            cursor?.close()
        }
    }

    /**
     * Returns the note text for the item, or an empty string when there is none or the query
     * fails; with several rows for the pair the first one is used.
     */
    fun getNote(_id: Int, type: Int): String {
        var queryString = "select note from note where _id = $_id and type = $type"
        var cursor: Cursor? = null
        try {
            cursor = readableDatabase.rawQuery(queryString, null)
            cursor.moveToFirst()
            if (cursor.isAfterLast) return ""
            return cursor.getString(cursor.getColumnIndex("note")) ?: ""
        } catch (err: SQLiteException) {
            err.printStackTrace()
        } catch (err: IllegalStateException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
        return ""
    }

    /**
     * Updates the first existing note for the _id and type pair, or inserts one; the note text is
     * bound as an argument, and the method returns false only when an error is caught.
     */
    fun insertOrUpdateNote(_id: Int, type: Int, note: String): Boolean {
        var query = "select id from note where _id = $_id and type = $type"
        var cursor: Cursor? = null
        try {
            val myWritableDb = writableDatabase
            myWritableDb!!.enableWriteAheadLogging()
            cursor =
                readableDatabase.rawQuery(query, null)
            cursor.moveToFirst()
            var fullQueryString: String
            if (cursor.count > 0) {
                fullQueryString =
                    "update note set note = ? where id = " + cursor.getInt(cursor.getColumnIndex("id"))
                myWritableDb.execSQL(fullQueryString, arrayOf<Any>(note))
            } else {
                fullQueryString = "INSERT INTO note (note, _id, type)  VALUES (?, " + _id + "," + type + ")"
                myWritableDb.execSQL(fullQueryString, arrayOf<Any>(note))
            }
        } catch (err: SQLiteException) {
            err.printStackTrace()
            return false
        } catch (err: IllegalStateException) {
            err.printStackTrace()
            return false
        } finally {
            cursor?.close()
        }
        return true
    }

    /**
     * Deletes every note for the pair and returns true whenever the statement ran, even if nothing
     * matched.
     */
    fun removeNote(_id: Int, type: Int): Boolean {
        val queryString = "DELETE FROM note WHERE _id = $_id and type = $type"
        return try {
            readableDatabase.execSQL(queryString)
            true
        } catch (err: SQLiteException) {
            err.printStackTrace()
            false
        }
    }

    /**
     * A limit of 0 or less returns every row of the type; no ORDER BY is given, so rows come back
     * in the order SQLite chooses.
     */
    fun getHistoryByType(type: String, limit: Int = -1): MutableList<History> {
        var cursor: Cursor? = null
        val entries = ArrayList<History>()
        try {
            val queryString = if(limit <= 0 ){
                "select * from history where type = ?"
            } else{
                "select * from history where type = ? limit $limit"
            }
            cursor = readableDatabase.rawQuery(queryString, arrayOf(type))
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val entry = History()
                entry.id = cursor.getInt(cursor.getColumnIndex("id"))
                entry.type = cursor.getString(cursor.getColumnIndex("type"))
                entry.dict = cursor.getString(cursor.getColumnIndex("dict"))
                entry.word = cursor.getString(cursor.getColumnIndex("word"))
                entry.date = cursor.getLong(cursor.getColumnIndex("date"))
                entries.add(entry)
                cursor.moveToNext()
            }
        } catch (err: SQLiteException) {
            err.printStackTrace()
        } finally {
            cursor?.close()
        }
        return entries
    }

    companion object {
        /**
         * Raising the version makes the helper call onUpgrade on existing databases, so each new
         * version needs its own block there.
         */
        const val DATABASE_VERSION = 4
        const val DATABASE_NAME = "myWord.db"

        @Volatile
        private var myWordDatabase: MyWordDatabase? = null
        fun getInstance(context: Context): MyWordDatabase {
            if (myWordDatabase == null) {
                synchronized(this) {
                    if (myWordDatabase == null) {
                        myWordDatabase = MyWordDatabase(context.applicationContext)
                    }
                }
            }
            return if (myWordDatabase != null) {
                myWordDatabase!!
            } else {
                throw NullPointerException()
            }
        }

        /**
         * Closes the shared helper and clears it, so the next getInstance creates a fresh one;
         * cursors and database handles obtained before the call are closed with it.
         */
        fun closeInstance() {
            if (myWordDatabase != null) {
                myWordDatabase!!.close()
                myWordDatabase = null
            }
        }
    }
}
