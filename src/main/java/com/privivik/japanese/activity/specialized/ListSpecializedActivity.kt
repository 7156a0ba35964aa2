/*
 * Shows a screen listing word categories and opens the matching word list when one is tapped.
 * onCreate sets up the toolbar, builds the list through init, then adds an ad banner and logs the
 * screen. The labels from getList fill the adapter, and a tap reports back only a position. That
 * position is resolved against a freshly built getList, and getSql turns the label into a short
 * code. So the order in getList and the keys in getSql must stay in step.
 */
package com.privivik.japanese.activity.specialized

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.adapter.SpecializedAdapter
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.view.stickerheader.StickyHeaderAdapter
import com.privivik.japanese.view.stickerheader.StickyHeaderDecoration

class ListSpecializedActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_specialized)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val actionBar = supportActionBar
        // The non-null assertion throws if the layout's toolbar was not installed as the support
        // action bar.
        actionBar!!.setDisplayHomeAsUpEnabled(true)

        init()
        val adBanner = AdBanner(this, preferencesHelper)
        adBanner.banner(findViewById<FrameLayout>(R.id.adView), null)
        trackScreen("list-special-term", "ListSpecializedActivity")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves like the system back button and closes this screen.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun init() {
        // param is the tapped position in getList(). For example, 0 opens the antonym screen and 5
        // maps to the computer label.
        val mAdapter = SpecializedAdapter(this@ListSpecializedActivity, getList(), object : IntegerCallback {
            override fun execute(param: Int) {
                if (param == 0) {
                    startActivity(Intent(this@ListSpecializedActivity, OppositeWordActivity::class.java))
                } else {
                    // Only the database named "javn3" gets category lists; any other database
                    // shows a coming-soon toast instead.
                    if (MyDatabase.getDatabaseName() == "javn3") {
                        val className = getList()[param] as String
                        // getSql looks up by the label text, not by the position, so the label
                        // read here must match a key built in getSql.
                        val sql = getSql(className)
                        val intent = Intent(this@ListSpecializedActivity, SpecializedActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString("sql", sql)
                        bundle.putString("title", className)
                        // Positions 1 to 3 are intransitive verb, transitive verb and preposition,
                        // so they get isKind true. From position 4 (engineering) on, the
                        // subject-field categories get false. Reordering getList changes which
                        // entries get this flag.
                        bundle.putBoolean("isKind", param < 4)
                        // The extras are nested in a Bundle under this activity's name, so
                        // SpecializedActivity must read them from that key.
                        intent.putExtra("ListSpecializedActivity", bundle)
                        startActivity(intent)
                    } else {
                        Toast.makeText(this@ListSpecializedActivity, R.string.coming_soon, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })

        @Suppress("UNCHECKED_CAST")
        val headersDecor = StickyHeaderDecoration(mAdapter as StickyHeaderAdapter<*>)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        // Index 0 places the header decoration first among the RecyclerView's decorations.
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(headersDecor, 0)
    }

    /**
     * Holds 29 labels, and their order fixes each position's meaning: 0 is the antonyms label, and
     * 1 to 3 are the entries that get isKind true.
     */
    private fun getList(): ArrayList<String> {
        val list = ArrayList<String>()
        list.add(getString(R.string.antonyms))
        list.add(getString(R.string.intransitive_verb))
        list.add(getString(R.string.transitive_verb))
        list.add(getString(R.string.preposition))
        list.add(getString(R.string.engineering))
        list.add(getString(R.string.computer))
        list.add(getString(R.string.business))
        list.add(getString(R.string.economic))
        list.add(getString(R.string.finance))
        list.add(getString(R.string.medical))
        list.add(getString(R.string.anatomize))
        list.add(getString(R.string.food))
        list.add(getString(R.string.chemistry))
        list.add(getString(R.string.geometry))
        list.add(getString(R.string.math))
        list.add(getString(R.string.physical))
        list.add(getString(R.string.astronomy))
        list.add(getString(R.string.biological))
        list.add(getString(R.string.botany))
        list.add(getString(R.string.geology))
        list.add(getString(R.string.architecture))
        list.add(getString(R.string.zoology))
        list.add(getString(R.string.law))
        list.add(getString(R.string.buddhism))
        list.add(getString(R.string.military))
        list.add(getString(R.string.baseball))
        list.add(getString(R.string.music))
        list.add(getString(R.string.sports))
        list.add(getString(R.string.sumo))
        return list

    }

    /**
     * Keys are the same localized strings that getList uses, so lookups match in any locale. If
     * two resources resolve to identical text, the later entry overwrites the earlier one.
     */
    private fun getSql(key: String): String {
        val map = HashMap<String, String>()
        map[getString(R.string.antonyms)] = "apposite_word"

        map[getString(R.string.intransitive_verb)] = "vi"
        map[getString(R.string.transitive_verb)] = "vt"
        map[getString(R.string.preposition)] = "prt"

        map[getString(R.string.engineering)] = "engr"
        map[getString(R.string.computer)] = "comp"

        map[getString(R.string.business)] = "bus"
        map[getString(R.string.economic)] = "econ"
        map[getString(R.string.finance)] = "finc"

        map[getString(R.string.medical)] = "med"
        map[getString(R.string.anatomize)] = "anat"
        map[getString(R.string.food)] = "food"
        map[getString(R.string.chemistry)] = "chem"
        map[getString(R.string.geometry)] = "geom"
        map[getString(R.string.math)] = "math"
        map[getString(R.string.physical)] = "physics"
        map[getString(R.string.astronomy)] = "astron"
        map[getString(R.string.biological)] = "biol"
        map[getString(R.string.botany)] = "bot"
        map[getString(R.string.geology)] = "geol"
        map[getString(R.string.architecture)] = "archit"
        map[getString(R.string.zoology)] = "zool"

        map[getString(R.string.law)] = "law"

        map[getString(R.string.buddhism)] = "Buddh"
        map[getString(R.string.military)] = "mil"
        map[getString(R.string.baseball)] = "baseb"
        map[getString(R.string.music)] = "music"
        map[getString(R.string.sports)] = "sports"
        map[getString(R.string.sumo)] = "sumo"


        // A key with no entry gives null, and the cast to String then throws.
        return map[key] as String
    }
}
