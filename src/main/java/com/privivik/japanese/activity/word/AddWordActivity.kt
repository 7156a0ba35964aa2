/*
 * Lets a logged-in user propose a new dictionary word and send it to a server. onCreate reads the
 * user from the intent and binds the form fields, and the toolbar send action runs
 * sendAddWordRequest. That method checks login, the required fields and the network, then starts
 * SendRequestTask with the field values in a fixed order. The task posts an AddWordJson off the
 * main thread, and onPostExecute reports the result and closes the screen on success. The dict
 * field is shared state: the popup menu changes it, and its value at send time goes into the
 * request.
 */
package com.privivik.japanese.activity.word

import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar

import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.utils.hideSoftKeyboard
import com.privivik.japanese.utils.isNetWork

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class AddWordActivity : BaseActivity() {

    /**
     * Read from the intent extras in onCreate; both go into every request body.
     */
    private var userId: Int? = null
    private var username: String? = null
    /**
     * Chosen dictionary code; the popup sets it to "jaen" or "javi", and its value when send is
     * tapped is passed to the task.
     */
    private var dict: String = MyDatabase.jaViName
    private lateinit var mWordView: TextInputEditText
    private lateinit var mMeanView: TextInputEditText
    private lateinit var mPhoneticView: TextInputEditText
    private lateinit var mExampleView: TextInputEditText
    private lateinit var mExampleMeanView: TextInputEditText
    private lateinit var mBtnSelectDict: AppCompatButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_word)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        userId = intent.getIntExtra("userId", 0)
        username = intent.getStringExtra("username")
        mWordView = findViewById(R.id.word)
        mMeanView = findViewById(R.id.mean)
        mPhoneticView = findViewById(R.id.phonetic)
        mExampleView = findViewById(R.id.example)
        mExampleMeanView = findViewById(R.id.example_mean)
        mBtnSelectDict = findViewById(R.id.btn_select_dict)
        // Any value other than "javi" shows the English label, so this test and the one in the
        // popup must stay in step.
        mBtnSelectDict.text =
            if (dict == "javi") "Japanese - Vietnamese dictionary" else "Japanese - English dictionary"
        mBtnSelectDict.setOnClickListener { v -> showPopupMenu(v) }
        val adBanner = AdBanner(this, preferencesHelper)
        val FrameLayout = findViewById<FrameLayout>(R.id.adView)
        adBanner.banner(FrameLayout, null)
    }

    private fun showPopupMenu(v: View) {
        val popupMenu = PopupMenu(this, v)
        popupMenu.menuInflater.inflate(R.menu.popup_select_dict_add, popupMenu.menu)
        // An item other than the two known ids leaves dict unchanged but still refreshes the label
        // and consumes the click.
        popupMenu.setOnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                R.id.action_english -> dict = "jaen"
                R.id.action_vietnamese -> dict = "javi"
            }
            mBtnSelectDict.text =
                if (dict == "javi") "Japanese - Vietnamese dictionary" else "Japanese - English dictionary"
            true
        }
        popupMenu.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_add_word, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_send -> sendAddWordRequest()
        }
        // Both handled items still fall through to super, whose return value is what the framework
        // receives.
        return super.onOptionsItemSelected(item)
    }

    private fun sendAddWordRequest() {
        hideSoftKeyboard(this)
        // A userId of -1 or a missing username means the user has to log in first
        if (userId == -1 || username == null || username!!.isEmpty()) {
            Toast.makeText(
                this,
                getString(R.string.message_need_login_to_add_word),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Word and meaning are the only required fields; the checks run in order and stop at the
        // first failure, so only one toast shows.
        if (mWordView.text.toString().isEmpty()) {
            Toast.makeText(
                this, getString(R.string.message_enter_word_empty), Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (mMeanView.text.toString().isEmpty()) {
            Toast.makeText(
                this, getString(R.string.message_enter_mean_empty), Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (isNetWork(this)) {
            // Word and meaning are sent as typed, while the optional fields are trimmed so that
            // whitespace-only input becomes empty and the task leaves it out.
            val word = mWordView.text.toString()
            val mean = mMeanView.text.toString()
            val phonetic = mPhoneticView.text.toString().trim()
            val example = mExampleView.text.toString().trim()
            val example_mean = mExampleMeanView.text.toString().trim()
            // doInBackground reads these arguments by index 0 to 5, so reordering them here
            // without changing it there would swap fields in the JSON.
            SendRequestTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                word, mean, phonetic, example, example_mean, dict
            )
            // The task tells the user whether the server took the word.
        } else {
            Toast.makeText(
                this,
                getString(R.string.error_no_internet_connect_continue),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onBackPressed() {
        hideSoftKeyboard(this)
        super.onBackPressed()
    }

    /**
     * Runs the POST on the thread pool executor and returns true only for a successful HTTP
     * status; as an inner class it reads userId and username from the activity when it runs.
     */
    private inner class SendRequestTask : AsyncTask<String?, Void?, Boolean>() {
        protected override fun doInBackground(vararg strings: String?): Boolean {
            val json = AddWordJson()
            json.userId = userId
            json.username = username
            json.word = strings[0]
            json.mean = strings[1]
            // An empty optional field stays null, and Gson omits null fields by default, so the
            // server receives no key for it.
            if (strings[2] != null && !strings[2]!!.isEmpty()) {
                json.phonetic = strings[2]
            }
            if (strings[3] != null && !strings[3]!!.isEmpty()) {
                json.example = strings[3]
            }
            if (strings[4] != null && !strings[4]!!.isEmpty()) {
                json.example_mean = strings[4]
            }
            // If the dict argument is empty, the AddWordJson default is kept.
            if (strings[5] != null && !strings[5]!!.isEmpty()) {
                json.dict = strings[5]!!
            }
            val httpClient = OkHttpClient.Builder()
            // Only the connect phase is limited, to 2.5 seconds; read and write use the OkHttp
            // defaults.
            httpClient.connectTimeout(2500, TimeUnit.MILLISECONDS)
            val JSON = MediaType.parse("application/json; charset=utf-8")
            val body = RequestBody.create(JSON, Gson().toJson(json).toString())
            val request = Request.Builder()
                .url(URL_ADD_WORD)
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) coc_coc_browser/53.2.123 Chrome/47.2.2526.123 Safari/537.36"
                )
                .post(body)
                .build()
            try {
                // Only the status is read; the response is closed with it.
                return httpClient.build().newCall(request).execute().use { it.isSuccessful }
            } catch (e: IOException) {
                // A network failure falls through to false, which onPostExecute shows as a generic
                // error.
                e.printStackTrace()
            }
            return false
        }

        override fun onPostExecute(isSent: Boolean) {
            if (isSent) {
                Toast.makeText(this@AddWordActivity, getString(R.string.send_word_success), Toast.LENGTH_SHORT).show()
                // This is skipped if the activity is already finishing; onBackPressed hides the
                // keyboard and closes the screen.
                if (!isFinishing) onBackPressed()
            } else {
                // The form stays filled for another try.
                Toast.makeText(this@AddWordActivity, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Endpoint that SendRequestTask posts to; as an instance property it is initialised with the
     * activity, before any task can run.
     */
    private val URL_ADD_WORD = "https://api.wordbook.example/api/add-word"

    /**
     * Gson serialises these property names as JSON keys, so renaming one, example_mean included,
     * changes what the server receives.
     */
    private class AddWordJson {
        var userId: Int? = null
        var username: String? = null
        var word: String? = null
        var mean: String? = null
        var phonetic: String? = null
        var example: String? = null
        var example_mean: String? = null
        var dict: String = MyDatabase.jaViName
    }

}
