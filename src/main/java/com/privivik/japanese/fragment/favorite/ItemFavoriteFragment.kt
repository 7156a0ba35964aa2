/*
 * Shows one tab of favorites (words, kanji or grammar), chosen by an integer "POSITION" argument.
 * It observes the matching list in a FavoriteViewModel shared with the host activity and builds a
 * fresh adapter each time that list is emitted. Remove requests from the adapters go to the host
 * activity, but only when it implements RemoveFavoriteCallback; remove-all first asks for
 * confirmation in a dialog. Tapping an item starts SearchWordActivity with that adapter's query
 * list. newInstance stores the argument that onViewCreated reads.
 */
package com.privivik.japanese.fragment.favorite

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.activity.search.SearchWordActivity
import com.privivik.japanese.adapter.GrammarFavoriteAdapter
import com.privivik.japanese.adapter.KanjiFavoriteAdapter
import com.privivik.japanese.adapter.WordFavoriteAdapter
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.listener.RemoveFavoriteCallback

class ItemFavoriteFragment : BaseFragment() {

    /**
     * Tab selector, read in onViewCreated: 0 words, 1 kanji, 2 grammar. It stays 0, the word tab,
     * when no argument is set; any other value observes nothing, so the progress bar is never
     * hidden.
     */
    private var position = 0
    private var recyclerView: RecyclerView? = null
    private var pb: ProgressBar? = null
    private var textMessage: TextView? = null
    /**
     * Scoped to the activity, so every tab and the activity itself work with one FavoriteViewModel
     * instance.
     */
    private val viewModel: FavoriteViewModel by activityViewModels()
    private val removeFavoriteCallback: RemoveFavoriteCallback = object : RemoveFavoriteCallback {
        // If the host activity is not a RemoveFavoriteCallback, the safe cast yields null and the
        // removal is silently dropped.
        override fun onRemove(id: Int, word: String, table: String, position: Int) {
            (activity as? RemoveFavoriteCallback)?.onRemove(id, word, table, position)
        }

        override fun onRemoveAll(table: String) {
            // Without a callback-implementing activity no dialog is shown at all.
            if (activity is RemoveFavoriteCallback) {
                val dialog = AlertDialog.Builder(requireContext())
                dialog.setTitle(getString(R.string.title_remove_favorite))
                        .setMessage(getString(R.string.message_remove_all_favorite))
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.action_delete)) { _, _ ->
                            (activity as RemoveFavoriteCallback).onRemoveAll(table)
                            // The placeholder is shown at once rather than waiting for the view
                            // model to emit an empty list.
                            showHideEmptyPlaceHolder(true)
                            // No parameter of onRemoveAll is called position, so this is the
                            // fragment's tab field. For example, tab 1 formats the kanji title
                            // into the success toast, and any value other than 1 or 2 falls back
                            // to the word title.
                            val word: String = when (position) {
                                1 -> {
                                    getString(R.string.title_kanji)
                                }
                                2 -> {
                                    getString(R.string.title_grammar)
                                }
                                else -> {
                                    getString(R.string.word)
                                }
                            }
                            Toast.makeText(context, getString(R.string.message_remove_all_favorite_success, word),
                                    Toast.LENGTH_SHORT).show()
                        }
                        .setPositiveButton(getString(R.string.cancel)) { dialog1, _ -> dialog1.dismiss() }
                val alert = dialog.create()
                alert.show()
            }
        }
    }

    /**
     * Created lazily and handed to all three adapters. It branches on the tab position to pick the
     * adapter type to cast to and the "TYPE_WORD" extra.
     */
    private val itemClickCallback: IntegerCallback by lazy {
        object : IntegerCallback {
            override fun execute(value: Int) {
                when (position) {
                    0 -> {//word
                        // The safe cast gives null when no adapter is set yet or when the adapter
                        // type does not match the tab, and the tap is then ignored.
                        val adapter = recyclerView?.adapter as? WordFavoriteAdapter
                        // value is an adapter index. With itemCount 3, value 3 fails this check
                        // and nothing happens.
                        if (adapter != null && adapter.itemCount > value) {
                            val listQuery = adapter.getListQuery(value)
                            // An empty query list starts no activity.
                            if (listQuery.isNotEmpty()) {
                                val intent = Intent(context, SearchWordActivity::class.java)
                                intent.putExtra("POSITION", adapter.currentPos)
                                intent.putExtra("TYPE_WORD", "javi")
                                intent.putExtra("Type", "LIST")
                                intent.putStringArrayListExtra("WORDS", listQuery)
                                startActivity(intent)
                            }
                        }
                    }
                    1 -> {//kanji
                        // Same flow as the word branch, with the kanji adapter and the "kanji"
                        // type.
                        val adapter = recyclerView?.adapter as? KanjiFavoriteAdapter
                        if (adapter != null && adapter.itemCount > value) {
                            val listQuery = adapter.getListQuery(value)
                            if (listQuery.isNotEmpty()) {
                                val intent = Intent(context, SearchWordActivity::class.java)
                                intent.putExtra("POSITION", adapter.currentPos)
                                intent.putExtra("TYPE_WORD", "kanji")
                                intent.putExtra("Type", "LIST")
                                intent.putStringArrayListExtra("WORDS", listQuery)
                                startActivity(intent)
                            }
                        }
                    }
                    2 -> {//grammar
                        // Same flow again, with the grammar adapter and the "grammar" type.
                        val adapter = recyclerView?.adapter as? GrammarFavoriteAdapter
                        if (adapter != null && adapter.itemCount > value) {
                            val listQuery = adapter.getListQuery(value)
                            if (listQuery.isNotEmpty()) {
                                val intent = Intent(context, SearchWordActivity::class.java)
                                intent.putExtra("POSITION", adapter.currentPos)
                                intent.putExtra("TYPE_WORD", "grammar")
                                intent.putExtra("Type", "LIST")
                                intent.putStringArrayListExtra("WORDS", listQuery)
                                startActivity(intent)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_item_favorite, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            // getInt returns 0 when the key is absent, which selects the word tab.
            position = it.getInt("POSITION")
        }
        initUi(view)
    }

    private fun initUi(view: View) {
        // The views are held in nullable fields, so later callbacks use safe calls instead of
        // failing when a view is missing.
        recyclerView = view.findViewById(R.id.recycler_view)
        pb = view.findViewById(R.id.pb_loading)
        textMessage = view.findViewById(R.id.message)
        // Declares that adapter content changes do not resize the RecyclerView itself, which lets
        // it skip re-layout of its own bounds.
        recyclerView?.setHasFixedSize(true)
        when (position) {
            0 -> {
                getListWord()
            }
            1 -> {
                getListKanji()
            }
            2 -> {
                getListGrammar()
            }
        }
    }

    private fun getListGrammar() {
        // Tied to viewLifecycleOwner, so the observer is removed when the view is destroyed and is
        // not duplicated when the view is recreated. Each emission replaces the whole adapter.
        viewModel.mGrammars.observe(viewLifecycleOwner, Observer {
            pb?.visibility = View.GONE
            // Both null and an empty list hide the list and show the message.
            if (it != null && it.isNotEmpty()) {
                val adapter = GrammarFavoriteAdapter(it, removeFavoriteCallback, itemClickCallback)
                recyclerView?.adapter = adapter
                showHideEmptyPlaceHolder(false)
            } else {
                showHideEmptyPlaceHolder(true)
            }
        })
    }

    private fun getListKanji() {
        // Same pattern as the grammar tab, backed by the kanji list.
        viewModel.mKanjis.observe(viewLifecycleOwner, Observer {
            pb?.visibility = View.GONE
            if (it != null && it.isNotEmpty()) {
                val adapter = KanjiFavoriteAdapter(it, removeFavoriteCallback, itemClickCallback)
                recyclerView?.adapter = adapter
                showHideEmptyPlaceHolder(false)
            } else {
                showHideEmptyPlaceHolder(true)
            }
        })
    }

    private fun getListWord() {
        // Same pattern again, backed by the word list.
        viewModel.mWords.observe(viewLifecycleOwner, Observer {
            pb?.visibility = View.GONE
            if (it != null && it.isNotEmpty()) {
                val adapter = WordFavoriteAdapter(it, removeFavoriteCallback, itemClickCallback)
                recyclerView?.adapter = adapter
                showHideEmptyPlaceHolder(false)
            } else {
                showHideEmptyPlaceHolder(true)
            }
        })
    }

    /**
     * true shows the empty message and hides the list; false does the reverse, so exactly one of
     * the two is visible.
     */
    fun showHideEmptyPlaceHolder(isShow: Boolean) {
        recyclerView?.visibility = if (isShow) View.GONE else View.VISIBLE
        textMessage?.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * Stores the tab index under "POSITION", the same key onViewCreated reads. A fragment
         * created without this method shows the word tab.
         */
        fun newInstance(position: Int): ItemFavoriteFragment {
            val args = Bundle()
            args.putInt("POSITION", position)
            val fragment = ItemFavoriteFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
