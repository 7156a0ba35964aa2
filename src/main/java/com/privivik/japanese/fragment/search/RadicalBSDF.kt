/*
 * Shows a bottom sheet for picking kanji by radical: a stroke-count list loads the radicals with
 * that count into a grid, and tapping a radical toggles it in or out of the current selection.
 * Each change to the selection runs a two-step lookup: first the radical database turns the
 * selected radical ids into a list-id string, then the main database turns that string into kanji
 * for the result list. All lookups run on the io scheduler, deliver on the main thread, and are
 * held in one disposable container that lives from onViewCreated to onDestroy. Picked kanji and
 * the keyboard, backspace and search buttons are reported through the event callback.
 */
package com.privivik.japanese.fragment.search

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.privivik.japanese.R
import com.privivik.japanese.adapter.KanjiSelectedAdapter
import com.privivik.japanese.adapter.RadicalAdapter
import com.privivik.japanese.adapter.StringAdapter
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.RadicalDatabase
import com.privivik.japanese.listener.ComponentEventCallback
import com.privivik.japanese.model.data.Radical

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class RadicalBSDF : BottomSheetDialogFragment(), View.OnClickListener,
    DialogInterface.OnDismissListener {

    private var radicalDatabase: RadicalDatabase? = null
    private var myDatabase: MyDatabase? = null
    private var componentEventCallback: ComponentEventCallback? = null
    /**
     * Selected radical strings grouped by stroke count; each list is handed to the radical grid as
     * its selection, so the grid and this map share the same list object.
     */
    private val mapKanjiSelected = HashMap<Int, MutableList<String>>()
    /**
     * Ids of every selected radical, in selection order, sent as a whole to the kanji lookup after
     * each add or remove.
     */
    private val radicalsId = ArrayList<Int>()
    /**
     * Created in onViewCreated, so any load started before that is dropped by the safe call.
     */
    private var compositeDisposable: CompositeDisposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_radical_bsd, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The back key closes the sheet directly
        dialog.setOnKeyListener { _: DialogInterface, _: Int, event: KeyEvent ->
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                // Only the key code is checked, so either the press or the release of back
                // dismisses; returning true consumes the event.
                dialog.dismiss()
                return@setOnKeyListener true
            }
            false
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        compositeDisposable = CompositeDisposable()
        // Runs once after the first layout, when the dialog's sheet view exists: the sheet is made
        // non-hideable so it cannot be dragged away, or, if that view is missing, the fragment is
        // made non-cancelable.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val dia = dialog
                val bottomSheet = dia?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                if (bottomSheet != null) {
                    val behavior = BottomSheetBehavior.from(bottomSheet)
                    behavior.isHideable = false
                } else {
                    isCancelable = false
                }
                // Removing the listener here keeps later layouts from repeating the setup.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        requireView().findViewById<ImageButton>(R.id.btn_backspace).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.btn_keyboard).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.fab_search).setOnClickListener(this)
        val kanjiResultRcv = requireView().findViewById<RecyclerView>(R.id.kanjiRv)
        kanjiResultRcv.setHasFixedSize(true)
        // This database is opened per fragment and closed in onDestroy.
        radicalDatabase = RadicalDatabase(requireContext())
        myDatabase = MyDatabase.getInstance(requireContext())
        initUi()
    }

    /**
     * Until this is set, the safe calls in onClick and the result taps do nothing.
     */
    fun setEventCallback(componentEventCallback: ComponentEventCallback) {
        this.componentEventCallback = componentEventCallback
    }

    private fun initUi() {
        requireView().findViewById<RecyclerView>(R.id.radicalRv).adapter = StringAdapter(
            requireContext(),
            8,
            ContextCompat.getColor(requireContext(), R.color.textHighlight)
        ) { strokeCount ->
            requireView().findViewById<RecyclerView>(R.id.radicalRv)
                .let { (it.adapter as StringAdapter).currentSelected = strokeCount }
            // Tapping a count marks it as current before loading, so removeSelect can tell which
            // count the grid shows.
            loadKanji(strokeCount)
        }
        requireView().findViewById<RecyclerView>(R.id.selectedRv).adapter =
            KanjiSelectedAdapter(context!!, ArrayList()) { radical, pos ->
                removeSelect(radical, pos)
            }
        // The grid starts on stroke count 1.
        loadKanji(1)
    }

    /**
     * Undoes one selection: the string leaves its stroke-count list, the first matching id leaves
     * radicalsId and the results reload. If the radical's stroke count has no list, nothing is
     * removed and no reload happens.
     */
    internal fun removeSelect(radical: Radical, position: Int) {
        val list = mapKanjiSelected[radical.stroke_count]
        list?.apply {
            remove(radical.radical)
            // Breaking right after removeAt keeps the index loop from running past the shortened
            // list.
            for (i in 0 until radicalsId.size) {
                val id = radicalsId[i]
                if (id == radical.id) {
                    radicalsId.removeAt(i)
                    loadListIdKanjiByIdRadical()
                    break
                }
            }
        }
        val adapter = requireView().findViewById<RecyclerView>(R.id.radicalRv).adapter as StringAdapter
        // The grid is refreshed only if it currently shows the removed radical's stroke count.
        if (adapter.currentSelected == radical.stroke_count) {
            (requireView().findViewById<RecyclerView>(R.id.kanjiRv).adapter as? RadicalAdapter)?.apply {
                kanjiSelected = list
                notifyDataSetChanged()
            }
        }
        val selectedAdapter =
            requireView().findViewById<RecyclerView>(R.id.selectedRv).adapter as KanjiSelectedAdapter?
        if (selectedAdapter != null) {
            // Calls from the grid pass -1, which always passes this check, so the adapter gets the
            // radical string along with the position.
            if (position < selectedAdapter.itemCount) {
                selectedAdapter.removeItem(position, radical.radical)
            }
        }
    }

    /**
     * Rebuilds the result list from a list-id string; each tap on a non-empty kanji goes to the
     * callback's onSelect.
     */
    private fun loadKanjiByListId(listId: String) {
        compositeDisposable?.add(
            getKanjiByListId(listId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    if (requireView().findViewById<RecyclerView>(R.id.resultRv).adapter == null) {
                        // Fixed size is set only the first time an adapter is attached.
                        requireView().findViewById<RecyclerView>(R.id.resultRv).setHasFixedSize(true)
                    }
                    requireView().findViewById<RecyclerView>(R.id.resultRv).adapter = StringAdapter(
                        requireContext(),
                        list,
                        ContextCompat.getColor(requireContext(), android.R.color.white)
                    ) { kanji ->
                        componentEventCallback?.run {
                            // Empty entries are ignored.
                            if (kanji.isNotEmpty()) {
                                onSelect(kanji)
                            }
                        }
                    }
                }, { t ->
                    t.printStackTrace()
                })
        )
    }

    /**
     * Loads the radicals for one stroke count into a new grid adapter, passing that count's
     * selected list, which may be null if nothing was picked there yet.
     */
    private fun loadKanji(strokeCount: Int) {
        compositeDisposable?.add(
            getRadicalByStroke(strokeCount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    requireView().findViewById<RecyclerView>(R.id.kanjiRv).adapter = RadicalAdapter(
                        context!!,
                        list,
                        mapKanjiSelected[strokeCount]
                    ) { radical, _ ->
                        val lst = mapKanjiSelected[radical.stroke_count]
                        // Example: the first radical picked with stroke count 3 takes the else
                        // branch and creates list 3; the next one with count 3 is appended here;
                        // tapping an already listed radical removes it instead.
                        if (lst != null) {
                            if (lst.contains(radical.radical).not()) {
                                lst.add(radical.radical)
                                (requireView().findViewById<RecyclerView>(R.id.kanjiRv).adapter as RadicalAdapter)
                                    .apply {
                                        kanjiSelected = lst
                                    }
                                radicalsId.add(radical.id)
                                loadListIdKanjiByIdRadical()
                                (requireView().findViewById<RecyclerView>(R.id.selectedRv).adapter as KanjiSelectedAdapter)
                                    .addData(radical)
                            } else {
                                // -1 marks a removal that starts from the grid rather than the
                                // selected row.
                                removeSelect(radical, -1)
                            }
                        } else {
                            // The new list is stored in the map and set on the grid, so later
                            // toggles with this stroke count mutate the same object.
                            val newLst = ArrayList<String>()
                            newLst.add(radical.radical)
                            mapKanjiSelected[radical.stroke_count] = newLst
                            (requireView().findViewById<RecyclerView>(R.id.kanjiRv).adapter as RadicalAdapter)
                                .apply {
                                    kanjiSelected = newLst
                                }
                            radicalsId.add(radical.id)
                            loadListIdKanjiByIdRadical()
                            (requireView().findViewById<RecyclerView>(R.id.selectedRv).adapter as KanjiSelectedAdapter)
                                .addData(radical)
                        }
                    }
                }, { t ->
                    t.printStackTrace()
                })
        )
    }

    /**
     * Reloads results from the current radicalsId; called after every add and remove.
     */
    internal fun loadListIdKanjiByIdRadical() {
        compositeDisposable?.add(
            getListIdKanjiByIdRadical()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ s ->
                    if (s?.trim()?.isNotEmpty() == true) {
                        // A non-blank id string starts the second lookup for the kanji themselves.
                        loadKanjiByListId(s)
                    } else {
                        // A null or blank result, for example after the last radical is removed,
                        // clears the result list.
                        requireView().findViewById<RecyclerView>(R.id.resultRv).adapter = null
                    }
                }, { t ->
                    t.printStackTrace()
                })
        )
    }

    /**
     * Keyboard and search dismiss the sheet before telling the callback; backspace leaves it open.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_keyboard -> {
                dismiss()
                componentEventCallback?.onShowKeyboard()
            }
            R.id.btn_backspace -> {
                componentEventCallback?.onBackspace()
            }
            R.id.fab_search -> {
                dismiss()
                componentEventCallback?.onSearch()
            }
        }
    }

    /**
     * Disposing stops pending lookups from delivering into a destroyed view; only the radical
     * database is closed here.
     */
    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable?.dispose()
        radicalDatabase?.close()
    }

    /**
     * Runs the blocking query when subscribed, so the subscribeOn scheduler decides the thread.
     */
    private fun getRadicalByStroke(strokeCount: Int): Observable<List<Radical>> {
        return Observable.fromCallable {
            radicalDatabase!!.getRadicalByStrokeCount(strokeCount)
        }
    }

    private fun getKanjiByListId(listId: String): Observable<List<String>> {
        return Observable.fromCallable {
            myDatabase!!.getKanjiByListId(listId)
        }
    }

    private fun getListIdKanjiByIdRadical(): Observable<String> {
        // The copy means selections made while the query runs do not change the ids it uses.
        val ids = ArrayList<Int>(radicalsId)
        return Observable.fromCallable {
            // A copy of radicalsId is taken on the calling thread, so the io thread reads a stable list.
            radicalDatabase!!.getListIdKanjiByIdRadical(ids)
        }
    }
}
