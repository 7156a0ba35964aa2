/*
 * Shows a swipeable flash-card deck whose source depends on which bundle extra started the
 * activity: JLPT, MY_WORD or HISTORY. onCreate copies that bundle into the fields and the view
 * model's type, then sets up the toolbar, the sort spinner and an observer on the view model's
 * entries. loadEntries is called only from onItemSelected, so the spinner's selection drives every
 * load and the observer redraws the pager. Card fragments call back through FlashCardCallback to
 * store remember state in the database matching the practice type, or to open a word detail
 * screen.
 */
package com.privivik.japanese.activity.flashcard

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatSpinner
import androidx.viewpager.widget.ViewPager
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.activity.search.SearchWordActivity
import com.privivik.japanese.adapter.FlashCardVPAdapter
import com.privivik.japanese.database.JLPTDatabase
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.listener.FlashCardCallback
import com.privivik.japanese.model.PRACTICE_TYPE

class FlashCardActivity : BaseActivity(), AdapterView.OnItemSelectedListener, FlashCardCallback {

    private val viewModel: FlashCardViewModel by viewModels()
    private lateinit var adapter: FlashCardVPAdapter
    /**
     * Defaults used when the matching extra is absent; categoryId and idServer stay -1 unless the
     * activity was opened with MY_WORD.
     */
    private var level: String = "N5"
    private var page: Int = 1
    private var categoryId: Long = -1
    private var idServer: Int = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flash_card)
        if (intent.hasExtra("JLPT")) {
            val bundle = intent.getBundleExtra("JLPT")
            level = bundle?.getString("LEVEL", "N5") ?: "N5"
            // Bundle.getInt returns 0 for a missing key, so the 1 fallback applies only when the
            // bundle itself is null.
            page = bundle?.getInt("PAGE") ?: 1
            val typeId = bundle?.getInt("TYPE")
            // The int is compared with enum ordinals; any other value, or null from a missing
            // bundle, selects JLPT_WORD.
            viewModel.type = when (typeId){
                PRACTICE_TYPE.KANJI.ordinal -> PRACTICE_TYPE.KANJI
                PRACTICE_TYPE.GRAMMAR.ordinal -> PRACTICE_TYPE.GRAMMAR
                else -> PRACTICE_TYPE.JLPT_WORD
            }
            val title =
                bundle?.getString("TITLE") ?: getString(R.string.title_flashcard)
            this.title = title
        } else if (intent.hasExtra("MY_WORD")) {
            val bundle = intent.getBundleExtra("MY_WORD")
            // getLong yields 0 for a missing key; -1 is kept only when the bundle is null.
            categoryId = bundle?.getLong("CATEGORY_ID") ?: -1L
            idServer = bundle?.getInt("SERVER_ID") ?: -1
            viewModel.type = PRACTICE_TYPE.ENTRY
            val title =
                bundle?.getString("TITLE") ?: getString(R.string.title_flashcard)
            this.title = title
        } else if (intent.hasExtra("HISTORY")) {
            val bundle = intent.getBundleExtra("HISTORY")
            viewModel.type = PRACTICE_TYPE.HISTORY
            title =
                bundle?.getString("TITLE") ?: getString(
                    R.string.history
                )
            // A null bundle passes -1 as the limit.
            viewModel.setLimitHistory(bundle?.getInt("LIMIT") ?: -1)
            // The spinner is only hidden, not detached, so setSpinner still attaches the listener
            // and loading still goes through onItemSelected.
            findViewById<AppCompatSpinner>(R.id.spinner).visibility = View.INVISIBLE
        }
        setSupportActionBar(findViewById(R.id.tool_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        setSpinner()
        loadData()
        val ad = AdBanner(this, preferencesHelper)
        ad.banner(findViewById(R.id.adView), null)
    }

    private fun loadData() {
        // Each emission builds a new pager adapter sized to the list, replacing the previous one;
        // only the item count is passed to it.
        viewModel.mEntries.observe(this, { items ->
            if (items.isNotEmpty()) {
                findViewById<TextView>(R.id.text_message).visibility = View.GONE
                findViewById<ViewPager>(R.id.view_pager).visibility = View.VISIBLE
                adapter = FlashCardVPAdapter(items.size, supportFragmentManager)
                findViewById<ViewPager>(R.id.view_pager).adapter = adapter
            } else {
                findViewById<TextView>(R.id.text_message).visibility = View.VISIBLE
                findViewById<ViewPager>(R.id.view_pager).visibility = View.GONE
            }
        })
    }

    /**
     * KANJI and GRAMMAR write through myDatabase, GRAMMAR with the extra argument 1; ENTRY goes to
     * MyWordDatabase; JLPT_WORD and HISTORY both fall through to JLPTDatabase.
     */
    override fun onRemember(id: Int, remember: Int) {
        when (viewModel.type) {
            PRACTICE_TYPE.KANJI ->
                myDatabase.setRemember(id, remember)
            PRACTICE_TYPE.GRAMMAR ->
                myDatabase.setRemember(id, remember, 1)
            PRACTICE_TYPE.ENTRY ->
                MyWordDatabase.getInstance(this).setRemember(id, remember)
            else ->
                JLPTDatabase.getInstance(this).setRemember(id, remember)
        }
    }

    /**
     * The caller's type is used only for ENTRY and HISTORY decks, falling back to "word" when
     * null; the three fixed types always override it.
     */
    override fun showDetail(word: String, type: String?) {
        val intent = Intent(this, SearchWordActivity::class.java)
        when (viewModel.type) {
            PRACTICE_TYPE.KANJI -> intent.putExtra("TYPE_WORD", "kanji")
            PRACTICE_TYPE.GRAMMAR -> intent.putExtra("TYPE_WORD", "grammar")
            PRACTICE_TYPE.JLPT_WORD -> intent.putExtra("TYPE_WORD", "javi")
            else -> intent.putExtra("TYPE_WORD", type ?: "word")
        }
        intent.putExtra("Type", "WORD")
        intent.putExtra("WORD", word)
        startActivity(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow behaves like back, yet the super result is still returned rather than
        // true.
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    private fun setSpinner() {
        val arrSort = resources.getStringArray(R.array.spinner_flashcard)
        val adapterSpinner = object : ArrayAdapter<String>(
            this,
            R.layout.item_spinner,
            arrSort
        ) {
            // Enlarges the text of the item shown in the closed spinner; the cast requires
            // item_spinner's root view to be a TextView.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getView(position, convertView, parent)
                val tv = v as TextView
                tv.textSize = 18f
                return v
            }

            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                val v = super.getDropDownView(position, convertView, parent)
                val tv = v as TextView
                // Centers the rows of the open drop-down list, using the same TextView cast.
                tv.gravity = Gravity.CENTER
                return v
            }
        }

        findViewById<AppCompatSpinner>(R.id.spinner).apply {
            //Setting the ArrayAdapter data on the Spinner
            adapter = adapterSpinner
            //Set listener
            onItemSelectedListener = this@FlashCardActivity
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The spinner position becomes loadEntries' second argument: 0 and 1 pass through,
        // position 2 sends -1, and any other position loads nothing. With JLPT defaults, picking
        // the third row calls loadEntries(this, -1, "N5", 1, -1, -1).
        when (position) {
            0 -> viewModel.loadEntries(this, 0, level, page, categoryId, idServer)
            1 -> viewModel.loadEntries(this, 1, level, page, categoryId, idServer)
            2 -> viewModel.loadEntries(this, -1, level, page, categoryId, idServer)
        }
    }

    /**
     * Left empty, so the pager keeps whatever entries were last loaded.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {

    }
}
