/*
 * Runs a kanji handwriting practice screen in which a SearchView drives a SearchViewModel, and two
 * LiveData observers turn its output into on-screen lists and a drawing canvas. A blank query
 * fills the example list. Any other query fills the result list and loads the first match's image
 * into canvasView. The suggestion list is shown while the search field has focus, and it is
 * cleared whenever a query is submitted or focus is lost. The flag isSuggestion decides whether a
 * text change asks for new suggestions. The flag isHide follows the sample-toggle button.
 */
package com.privivik.japanese.activity.practice

import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.adapter.KanjiAdapter
import com.privivik.japanese.adapter.SuggestionAdapter
import com.privivik.japanese.fragment.search.SearchViewModel
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.listener.SuggestionCallback
import com.privivik.japanese.model.data.Kanji
import com.privivik.japanese.model.data.Suggestion
import com.privivik.japanese.utils.hideSoftKeyboard

import kotlinx.android.synthetic.main.activity_practice_handwritten.*

import java.util.Random

class PracticeHandwrittenActivity : BaseActivity(), SearchView.OnQueryTextListener,
    View.OnClickListener, View.OnFocusChangeListener {

    private val viewModel: SearchViewModel by viewModels()

    /**
     * Both adapters are created on the first non-empty list and afterwards reused by swapping
     * their items.
     */
    var resultsAdapter: KanjiAdapter? = null
    var exampleAdapter: KanjiAdapter? = null
    private var suggestionAdapter: SuggestionAdapter? = null

    /**
     * True while the sample is hidden. The same hideSample call is used both to hide and to show
     * it, so this flag and the button label must change together.
     */
    private var isHide = false
    /**
     * Starts false, so the first text change after start or after a suggestion click asks for no
     * suggestions and only re-arms the flag.
     */
    private var isSuggestion = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_practice_handwritten)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        initView()
        val adBanner = AdBanner(this, preferencesHelper)
        adBanner.banner(adView, null)
        trackScreen("write", "PracticeWritingActivity")
    }

    private fun initView() {
        (searchView.findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete).setTextColor(
            Color.WHITE
        )
        val searchEditText: EditText? =
            searchView.findViewById(R.id.search_src_text) as? EditText //change hint color and font
        searchEditText?.setHintTextColor(ContextCompat.getColor(this, R.color.search_hint))
        searchEditText?.run {
            typeface = ResourcesCompat.getFont(this@PracticeHandwrittenActivity, R.font.roboto_light)
        }
        btnReplay.setOnClickListener(this)
        btnHide.setOnClickListener(this)
        btnClear.setOnClickListener(this)
        exampleRv.setHasFixedSize(true)
        resultRv.setHasFixedSize(true)
        otherTv.setOnClickListener(this)

        searchView.setIconifiedByDefault(false)
        searchView.setOnQueryTextListener(this)
        searchView.setOnQueryTextFocusChangeListener(this)
        // mQuery is blanked before the first load so that getKanjis sends the result to the
        // example list. The observers are attached after the request, and LiveData still delivers
        // the latest value on observe.
        viewModel.mQuery = ""
        viewModel.searchKanjis("", false)
        getKanjis()
        getSuggestions()
    }

    private fun getSuggestions() {
        // Any scroll of the suggestion list hides the soft keyboard so that more items can be
        // seen.
        suggestionRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                hideSoftKeyboard(this@PracticeHandwrittenActivity)
            }
        })
        // A non-empty list refills the existing adapter in place, while a null or empty list hides
        // the view. Scrolling to position 0 puts each new list back at its top.
        viewModel.mSuggestions.observe(this, Observer { list ->
            if (!list.isNullOrEmpty()) {
                if (suggestionAdapter == null) {
                    suggestionAdapter = SuggestionAdapter(list, itemSuggestionClick)
                    suggestionRv.adapter = suggestionAdapter
                    suggestionRv.setHasFixedSize(true)
                } else {
                    suggestionAdapter?.run {
                        items.clear()
                        items.addAll(list)
                        notifyDataSetChanged()
                    }
                }
                if (suggestionRv.visibility != View.VISIBLE) {
                    suggestionRv.visibility = View.VISIBLE
                }
                suggestionRv.scrollToPosition(0)
            } else {
                if (suggestionRv.visibility != View.GONE) {
                    suggestionRv.visibility = View.GONE
                }
            }
        })

    }

    /**
     * Clearing isSuggestion first keeps the onQueryTextChange that setQuery fires from asking for
     * suggestions again. Passing true also submits the word through onQueryTextSubmit.
     */
    private val itemSuggestionClick = object : SuggestionCallback {
        override fun execute(suggestion: Suggestion) {
            isSuggestion = false
            searchView.setQuery(suggestion.word, true)
        }
    }

    /**
     * The position is checked against itemCount before indexing. A Kanji with a null mImg loads
     * the canvas with an empty string.
     */
    private val itemResultsClick by lazy {
        object : IntegerCallback {
            override fun execute(position: Int) {
                resultsAdapter?.run {
                    if (itemCount > position) {
                        canvasView.init((items[position] as Kanji).mImg ?: "")
                    }
                }
            }
        }
    }

    /**
     * Submits the tapped example as the query. isSuggestion is left unchanged here, so the text
     * change may still request suggestions before the submit clears them.
     */
    private val itemExampleClick by lazy {
        object : IntegerCallback {
            override fun execute(position: Int) {
                exampleAdapter?.run {
                    if (itemCount > position) {
                        searchView.setQuery((items[position] as Kanji).mKanji, true)
                    }
                }
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnHide -> {
                // The toggle does nothing unless canvasView.isStop is true.
                if (canvasView.isStop) {
                    if (!isHide) {
                        canvasView.hideSample()
                        isHide = true
                        btnHide.setText(R.string.show_sample)
                    } else {
                        canvasView.hideSample()
                        isHide = false
                        btnHide.setText(R.string.hide_sample)
                    }
                }
            }
            // After a replay the sample is shown again. If it was hidden, hideSample is called
            // once more to undo that, and the label is reset.
            R.id.btnReplay -> {
                canvasView.rePaint()
                if (isHide) {
                    canvasView.hideSample()
                    isHide = false
                    btnHide.setText(R.string.hide_sample)
                }
            }
            R.id.btnClear -> {
                canvasView.clearCanvas()
            }
            // Shows the progress bar and reloads the examples with a blank query. It then tints
            // the text with a random entry of arr_color_progress. nextInt returns 0 to size−1, and
            // an empty array would make it throw.
            R.id.otherTv -> {
                pb.visibility = View.VISIBLE
                viewModel.mQuery = ""
                viewModel.searchKanjis("", false)
                val random = Random()
                val colors = resources.getStringArray(R.array.arr_color_progress)
                val rdNumber: Int = random.nextInt(colors.size)
                if (rdNumber < colors.size) {
                    otherTv.setTextColor(Color.parseColor(colors[rdNumber]))
                }
            }
        }
    }

    /**
     * Every emission hides the progress bar. The target list is chosen from viewModel.mQuery at
     * the time of emission, not from the query that was submitted. An empty result with a
     * non-blank query shows a no-result toast, while an empty result with a blank query changes
     * nothing.
     */
    private fun getKanjis() {
        viewModel.mKanjis.observe(this, Observer { list ->
            pb.visibility = View.GONE
            if (!list.isNullOrEmpty()) {
                if (viewModel.mQuery.isNullOrEmpty()) {
                    if (exampleAdapter == null) {
                        exampleAdapter = KanjiAdapter(list, true, itemExampleClick)
                        exampleRv.adapter = exampleAdapter
                    } else {
                        exampleAdapter?.run {
                            setItems(list)
                            notifyDataSetChanged()
                        }
                    }
                    layoutExample.visibility = View.VISIBLE
                    layoutResult.visibility = View.GONE
                } else {
                    if (resultsAdapter == null) {
                        resultsAdapter = KanjiAdapter(list, false, itemResultsClick)
                        resultRv.adapter = resultsAdapter
                    } else {
                        resultsAdapter?.run {
                            setItems(list)
                            notifyDataSetChanged()
                        }
                    }
                    // The first result is loaded into the canvas straight away, so the user can
                    // begin practising without a tap.
                    canvasView.init(list?.get(0)?.mImg ?: "")
                    layoutExample.visibility = View.GONE
                    layoutResult.visibility = View.VISIBLE
                }
            } else {
                if (!viewModel.mQuery.isNullOrEmpty()) {
                    Toast.makeText(
                        this@PracticeHandwrittenActivity,
                        R.string.no_result,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        hideSuggestion()
        // Runs of whitespace are collapsed and the ends trimmed, so "  日   本 " becomes "日 本". A
        // query that is blank after this is ignored, and the progress bar stays hidden.
        val sQuery = query?.replace(Regex("\\s+"), " ")?.trim()
        if (!sQuery.isNullOrEmpty()) {
            pb.visibility = View.VISIBLE
            viewModel.searchKanjis(sQuery)
        }
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // mQuery follows every keystroke, which is what getKanjis uses to route its results.
        // Clearing the text switches the screen back to the examples without a new search.
        viewModel.mQuery = newText
        if (newText == null || newText.trim().isEmpty()) {
            layoutExample.visibility = View.VISIBLE
            layoutResult.visibility = View.GONE
        }
        if (isSuggestion) {
            viewModel.getSuggestions(newText, 1)
        } else {
            isSuggestion = true
        }
        return true
    }

    /**
     * clearFocus fires onFocusChange(false), which calls this method again. On that second pass
     * findFocus is already null, so the recursion stops there.
     */
    private fun hideSuggestion() {
        if (suggestionRv != null && suggestionRv.visibility == View.VISIBLE) {
            suggestionRv?.visibility = View.GONE
        }
        if (searchView.findFocus() != null) {
            searchView.clearFocus()
        }
        viewModel.clearSuggestion()
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Gaining focus with an empty field asks for suggestions with an empty string.
        if (hasFocus) {
            if (searchView.query.isNullOrEmpty()) {
                viewModel.getSuggestions("", 1)
            }
        } else {
            hideSuggestion()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow acts like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
