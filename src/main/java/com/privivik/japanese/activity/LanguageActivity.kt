/*
 * Lists languages with sticky headers and a search filter, and returns the one the user picks.
 * Recently chosen languages are kept in a companion list shared across instances. initUi loads
 * that list from preferences as JSON, picking a language adds to it, and onStop writes it back.
 * The TYPE extra decides whether the pick is saved as the translate-from or translate-to position,
 * and the screen then closes with RESULT_OK.
 */
package com.privivik.japanese.activity

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.widget.SearchView

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.privivik.japanese.R
import com.privivik.japanese.adapter.LanguageAdapter
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.listener.AdsCallback
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.LanguageItem
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.view.stickerheader.StickyHeaderDecoration
import kotlinx.android.synthetic.main.activity_language.*

class LanguageActivity : BaseActivity(), SearchView.OnQueryTextListener {

    // Picks a language: remembers it among the recent ones, saves it and closes the screen
    private val itemClickListener by lazy {
        object : IntegerCallback {
            override fun execute(data: Int) {
                // data is an index into the adapter's list; an out-of-range index is ignored.
                if (data < adapter.languages.size) {
                    val language = adapter.languages[data]
                    // A language not already recent goes to the front of both lists. The recent
                    // list is then trimmed to five: with five stored, a new pick makes six and the
                    // one at index 5 is dropped. The adapter's list is not trimmed.
                    if (!recentIsContain(language.code)) {
                        RECENT_LANGUAGES.add(0, language)
                        adapter.languages.add(0, language)
                        if (RECENT_LANGUAGES.size > 5) {
                            RECENT_LANGUAGES.removeAt(5)
                        }
                    }
                    adapter.currentLanguageCode = language.code
                    adapter.notifyDataSetChanged()

                    // TYPE 1 saves the position as the source language, 2 as the target. Any other
                    // value saves nothing, but the screen still closes with RESULT_OK.
                    when (intent.getIntExtra("TYPE", 0)) {
                        1 -> preferencesHelper.setPositionTranslateFrom(language.position)
                        2 -> preferencesHelper.setPositionTranslateTo(language.position)
                    }
                    setResult(Activity.RESULT_OK, null)
                    finish()
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                }
            }
        }
    }

    private lateinit var adapter: LanguageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Entry animation; leaving plays left_to_right and right_to_left.
        overridePendingTransition(
            R.anim.enter,
            R.anim.exit
        )
        setContentView(R.layout.activity_language)
        initUi()
        AdBanner(
            this,
            preferencesHelper
        ).banner(adView, object : AdsCallback {
            override fun updateLayoutWithBanner(height: Int) {
                if (!isFinishing) {
                    rv_language.setPadding(
                        rv_language.paddingLeft, rv_language.paddingTop,
                        rv_language.paddingRight, rv_language.paddingTop + height
                    )
                }
            }

        })
    }

    private fun initUi() {
        setSupportActionBar(tool_bar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        tool_bar.title = intent.getStringExtra("TITLE")
        val json = preferencesHelper.getRecentLanguages()
        // With empty JSON, whatever the companion list already holds is kept. Malformed JSON
        // resets it to empty.
        if (json.isNotEmpty()) {
            RECENT_LANGUAGES = try {
                Gson().fromJson(json, object : TypeToken<ArrayList<LanguageItem>>() {}.type)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                arrayListOf()
            }
        }
        // The POSITION_LANGUAGE extra, or the default position, is turned into the code the
        // adapter marks as current.
        val language =
            LanguageHelper.getLanguageCode(
                intent.getIntExtra(
                    "POSITION_LANGUAGE",
                    LanguageHelper.getDefaultPositionLanguage()
                )
            )
        adapter = LanguageAdapter(
            this,
            LanguageHelper.getListLanguage(true),
            language,
            itemClickListener
        )
        rv_language.adapter = adapter
        // Inserted at index 0 so the sticky headers are drawn ahead of any other decorations.
        rv_language.addItemDecoration(StickyHeaderDecoration(adapter), 0)
    }

    // Matches by language code with a linear scan over the recent list.
    fun recentIsContain(code: String): Boolean {
        for (language in RECENT_LANGUAGES) {
            if (code == language.code) return true
        }
        return false
    }

    companion object {
        /**
         * Lives as long as the process, so all LanguageActivity instances read and change the same
         * list.
         */
        var RECENT_LANGUAGES = arrayListOf<LanguageItem>()
    }

    // Filters on every keystroke. Returning false leaves the SearchView's default handling in
    // place.
    override fun onQueryTextChange(newText: String?): Boolean {
        adapter.filter.filter(newText)
        return false
    }

    // Submitting does nothing extra, because filtering already follows each text change.
    override fun onQueryTextSubmit(query: String?) = false

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_language, menu)
        val myActionMenuItem = menu?.findItem(R.id.action_search)
        // Assumes menu_language has an action_search item whose action view is a SearchView;
        // otherwise this throws.
        val searchView = myActionMenuItem!!.actionView as SearchView
        searchView.setOnQueryTextListener(this)
        searchView.queryHint = intent.getStringExtra("TITLE")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    // Saves the recent list each time the screen stops, including after finish(), so a pick made
    // just before closing is kept.
    override fun onStop() {
        super.onStop()
        val json = Gson().toJson(RECENT_LANGUAGES)
        preferencesHelper.setRecentLanguages(json)
    }

}
