/*
 * Shows a word with its reading and meaning and lets the user write, save or delete a note for it,
 * then reports the outcome to the calling screen. onCreate reads the "AddNoteActivity" bundle
 * extra, fills the views and keeps id and type, which the menu handlers later pass to
 * MyWordDatabase. On success, both save and delete finish with RESULT_OK and "NOTE" and "ID"
 * extras; on failure they show a toast. Native ads load only for users who are not premium.
 */
package com.privivik.japanese.activity.word

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.cardview.widget.CardView

import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.google.ads.AdNativeMedium
import kotlinx.android.synthetic.main.activity_add_note.*

class AddNoteActivity : BaseActivity() {
    // Stays -1 when the bundle has no "id"; it is passed unchanged, with type, to every database
    // call.
    var id: Int = -1
    var type: Int = 0
    private var adNativeMedium: AdNativeMedium? = null
    var adsCv: CardView? = null
    var unifiedNativeAdView: UnifiedNativeAdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_note)
        setupToolbar()

        val bundle = intent.getBundleExtra("AddNoteActivity")
        // With no bundle the screen leaves at once, and the return keeps the views from being
        // filled with missing data.
        if (bundle == null) {
            onBackPressed()
            return
        }
        val word = bundle.getString("word")
        val mean = bundle.getString("mean")
        val phonetic = bundle.getString("phonetic")
        val note = bundle.getString("note")
        // Only a non-blank note fills the editor, so a blank stored note opens the screen with an
        // empty field.
        if (!note.isNullOrBlank())
            this.editTextNote.setText(note)
        type = bundle.getInt("type", 0)
        id = bundle.getInt("id", -1)

        phonetic_tv.text = phonetic

        word_tv.text = word

        mean_tv.text = " • $mean"

        setupAds()

    }

    // Binds each asset view inside the native ad layout so the loader can fill headline, media,
    // icon and the rest; premium users skip this, so adNativeMedium stays null.
    private fun setupAds() {
        if (!preferencesHelper.isPremium()) {
            unifiedNativeAdView = adNative
            adsCv = adNativeCardView
            unifiedNativeAdView!!.apply {
                mediaView = findViewById(R.id.ad_media)
                headlineView = findViewById(R.id.ad_headline)
                bodyView = findViewById(R.id.ad_body)
                callToActionView = findViewById(R.id.ad_call_to_action)
                iconView = findViewById(R.id.ad_icon)
                priceView = findViewById(R.id.ad_price)
                starRatingView = findViewById(R.id.ad_stars)
                storeView = findViewById(R.id.ad_store)
                advertiserView = findViewById(R.id.ad_advertiser)
            }
            adNativeMedium = AdNativeMedium(this, preferencesHelper)
            adNativeMedium?.loadNativeAds(adsCv, unifiedNativeAdView)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        adNativeMedium = null
    }

    private fun setupToolbar() {
        setSupportActionBar(tool_bar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_close)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_note, menu)
        val bundle = intent.getBundleExtra("AddNoteActivity")
        // The delete action is made visible only when a non-blank note was passed in, that is,
        // when there is an existing note to remove.
        if (bundle?.getString("note") != null) {
            if (bundle.getString("note")?.isNotBlank() == true && menu != null)
                menu.findItem(R.id.action_delete)?.isVisible = true
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_delete -> {
                // Stays false if getInstance returns null, so a missing database leads to the
                // failure toast rather than a crash.
                var result = false
                MyWordDatabase.getInstance(this@AddNoteActivity)?.let {
                    result = it.removeNote(id, type)
                }

                if (result) {
                    val data = Intent()
                    // An empty "NOTE" tells the caller that the note for this ID was removed.
                    data.putExtra("NOTE", "")
                    data.putExtra("ID", id)
                    setResult(Activity.RESULT_OK, data)
                    finish()
                } else
                    Toast.makeText(this@AddNoteActivity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
            }
            R.id.action_save -> {
                val note = editTextNote.text.toString()
                // Strips every character in the class before saving; for example, "it's (ok)!" is
                // stored and returned as "its ok".
                var resultStr = note.replace(Regex("[$&+=\\\\?@#|/'<>^*()%!-\"]"), "")
                var result = false
                MyWordDatabase.getInstance(this@AddNoteActivity)?.let {
                    result = it.insertOrUpdateNote(id, type, resultStr)
                }
                // The caller receives the stripped text, not the raw input, so its copy matches
                // what was written to the database.
                if (result) {
                    val data = Intent()
                    data.putExtra("NOTE", resultStr)
                    data.putExtra("ID", id)
                    setResult(Activity.RESULT_OK, data)
                    finish()
                } else
                    Toast.makeText(this@AddNoteActivity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
