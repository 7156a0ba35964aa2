/*
 * Runs a practice screen: it reads the launching intent's extras into an activity-scoped
 * PracticeViewModel, sets the toolbar title and practice type, and then loads entries whenever a
 * spinner item is picked. An observer on the view model's entry list hides the progress bar. For a
 * null or empty list it shows the message view; otherwise it puts a write fragment or a
 * select/listen fragment into the container, chosen by typePickWord. The observer and the spinner
 * are set up only when extras exist, while the banner ad is set up in every case.
 */
package com.privivik.japanese.activity.practice

import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.fragment.practive.SelectListenPracticeFragment
import com.privivik.japanese.fragment.practive.WritePracticeFragment
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.model.Entry
import com.privivik.japanese.model.PRACTICE_TYPE
import kotlinx.android.synthetic.main.activity_practive.*

class PracticeActivity : BaseActivity(), AdapterView.OnItemSelectedListener {

    // viewModels() ties the instance to this activity, so the fields set in onCreate live as long
    // as the activity's view model store.
    private val viewModel : PracticeViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_practive)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val bundle = intent.extras
        if (bundle != null) {
            val type = bundle.getString("typeWord", "kanji")
            viewModel.typePickWord = bundle.getString("typePickWord", "mean")
            // "N5" is used when the level key is absent; page falls back to 1 the same way.
            viewModel.level = if (bundle.containsKey("level")) bundle.getString(
                "level",
                "N5"
            ) else "N5"
            viewModel.page = if (bundle.containsKey("page")) bundle.getInt("page", 1) else 1

            // An unrecognised type string leaves viewModel.type and the toolbar title untouched.
            when (type) {
                "myword" -> {
                    toolbar.title = bundle.getString("TITLE", "")
                    viewModel.type = PRACTICE_TYPE.ENTRY
                    // Both ids default to -1 when the extras lack them.
                    viewModel.categoryId = bundle.getLong("id", -1)
                    viewModel.idServer = bundle.getInt("id_server", -1)
                }

                "vocabulary" -> {
                    toolbar.title = getString(R.string.title_vocabulary)
                    viewModel.type = PRACTICE_TYPE.JLPT_WORD
                }

                "kanji" -> {
                    toolbar.title = getString(R.string.title_kanji)
                    viewModel.type = PRACTICE_TYPE.KANJI
                }

                "grammar" -> {
                    toolbar.title = getString(R.string.title_grammar)
                    viewModel.type = PRACTICE_TYPE.GRAMMAR
                }

                else -> {
                }
            }

            // The activity is the lifecycle owner, so updates are delivered only while it is
            // started and the observer is removed on destroy.
            viewModel.mEntries.observe(this, object : Observer<List<Entry>> {
                override fun onChanged(t: List<Entry>?) {
                    progressBar.visibility = View.GONE
                    t?.let {
                        if (t.isNotEmpty()) {
                            messageTv.visibility = View.GONE
                            container.visibility = View.VISIBLE
                            if (viewModel.typePickWord == "write") {
                                // The fragment is replaced only when the container doesn't already
                                // hold the right kind, so a later reload keeps the existing
                                // fragment. commitAllowingStateLoss lets the swap run even after
                                // state has been saved, without an exception.
                                if (supportFragmentManager.findFragmentById(R.id.container) !is WritePracticeFragment) {
                                    supportFragmentManager.beginTransaction()
                                        .replace(R.id.container, WritePracticeFragment())
                                        .commitAllowingStateLoss()
                                }
                            } else {
                                if (supportFragmentManager.findFragmentById(R.id.container) !is SelectListenPracticeFragment) {
                                    supportFragmentManager.beginTransaction()
                                        .replace(R.id.container, SelectListenPracticeFragment())
                                        .commitAllowingStateLoss()
                                }
                            }

                        } else {
                            messageTv.visibility = View.VISIBLE
                            container.visibility = View.GONE
                        }

                    } ?: kotlin.run {
                        // A null list is handled exactly like an empty one.
                        messageTv.visibility = View.VISIBLE
                        container.visibility = View.GONE
                    }
                }
            })
            // The spinner is wired after the observer is registered, so the first load, usually
            // fired by the spinner's initial selection, already has a listener.
            setSpinner()
        }

        // This runs whether or not extras were present.
        val adBanner = AdBanner(this, preferencesHelper)
        adBanner.banner(adView, null)
    }

    private fun setSpinner() {
        val adapter: ArrayAdapter<String> = object : ArrayAdapter<String>(
            this,
            R.layout.item_spinner,
            resources.getStringArray(R.array.spinner_flashcard)
        ) {
            // The closed spinner shows its item at 18sp (the textSize setter uses sp), while
            // dropdown rows are centred instead.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v1 = super.getView(position, convertView, parent)
                (v1 as TextView).textSize = 18f
                return v1
            }

            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                val v2 = super.getDropDownView(position, convertView, parent)
                (v2 as TextView).gravity = Gravity.CENTER
                return v2
            }
        }
        spinner.adapter = adapter
        spinner.onItemSelectedListener = this
    }

    // The spinner position maps to the loadEntries argument: 0 gives 0, 1 gives 1, and 2 gives -1.
    // Any other position loads nothing, so the progress bar stays visible.
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        progressBar.visibility = View.VISIBLE
        messageTv.visibility = View.GONE
        when (position) {
            0 -> viewModel.loadEntries(this, 0)
            1 -> viewModel.loadEntries(this, 1)
            2 -> viewModel.loadEntries(this, -1)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    // The toolbar's up arrow behaves like the back button; other items go to the default handling.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
