/*
 * Reacts to example kanji list updates on the fragment: the first non-empty list builds an
 * ExampleKanjiAdapter and attaches it to the example RecyclerView, later ones swap the adapter's
 * items in place.
 */
package com.privivik.japanese.fragment.search

import android.view.View
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.adapter.ExampleKanjiAdapter
import com.privivik.japanese.model.json.ExampleKanji

/**
 * Fills the example list once, then stops observing.
 */
internal class KanjiFragmentObserveExampleKanjisObserver(private val lambda: KanjiFragmentObserveExampleKanjisLambda): Observer<List<ExampleKanji>> {
    override fun onChanged(examples: List<ExampleKanji>) {
        val fragment = lambda.fragment
        // An empty list changes nothing on screen but still reaches the observer removal below.
        if (examples.isNotEmpty()) {
            if (fragment.exampleAdapter == null) {
                fragment.exampleAdapter = ExampleKanjiAdapter(
                    fragment.preferencesHelper,
                    examples,
                    fragment.itemExampleClick
                )
                // view!! throws if the fragment's view is gone when the update arrives.
                val recyclerView =
                    fragment.view!!.findViewById<RecyclerView>(
                        R.id.recyclerViewExample
                    )
                recyclerView.setHasFixedSize(true)
                fragment.view!!.findViewById<RecyclerView>(R.id.recyclerViewExample).adapter =
                    fragment.exampleAdapter
            } else {
                // Reuses the existing adapter; notifyDataSetChanged then redraws every row.
                fragment.exampleAdapter!!.items.clear()
                fragment.exampleAdapter!!.items.addAll(examples)
                fragment.exampleAdapter!!.notifyDataSetChanged()
            }
            fragment.view!!.findViewById<CardView>(R.id.cardViewExample).visibility =
                View.VISIBLE
        }
        // Detaches this observer only if fragment.observeExampleKanjis is this same instance; the
        // ?. skips removal when mExampleKanjis is null.
        fragment.viewModel.mExampleKanjis?.removeObserver(fragment.observeExampleKanjis)
    }
}
