/*
 * Shows the back face of a flash card: it takes the entry at the position passed in its arguments
 * from the entry list of the view model shared with the activity, and fills the word, meaning and
 * phonetic views. A missing meaning is looked up in the local database on an io thread, then
 * through GetTranslateHelper online, and finally through a token-based translate call. A missing
 * phonetic is looked up in the database. Every subscription is added to one CompositeDisposable,
 * which is disposed in onDestroy. Create the fragment through newInstance so the position argument
 * exists.
 */
package com.privivik.japanese.fragment.flashcard

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.privivik.japanese.R
import com.privivik.japanese.activity.flashcard.FlashCardViewModel
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.model.Entry
import com.privivik.japanese.model.json.Translation
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.MiniKanjiHelper
import com.privivik.japanese.utils.WanaKanaJava
import com.privivik.japanese.utils.search.GetTranslateHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class FlashCardBackFragment : BaseFragment(){

    private val viewModel:FlashCardViewModel by activityViewModels()
    private val mDisposable = CompositeDisposable()

    private var position: Int = 0
    /**
     * Multiplied by screen density in onViewCreated, so with density 2 the camera distance becomes
     * 34000.
     */
    private val DISTANCE = 17000f

    /**
     * These views are assigned in onViewCreated only when arguments exist, and every observer and
     * callback below reads them.
     */
    lateinit var textMean: TextView
    lateinit var textPhonetic: TextView
    private lateinit var textWord: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_flash_card_back, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val scale = resources.displayMetrics.density
        view.cameraDistance = (DISTANCE * scale)

        // With null arguments no view is bound and no data is loaded.
        arguments?.let {
            position = it.getInt("POSITION")
            textWord = view.findViewById(R.id.text_word)
            textPhonetic = view.findViewById(R.id.text_phonetic)
            textMean = view.findViewById(R.id.text_mean)
            loadData()
        }
    }

    private fun loadData(){
        // The observer is tied to viewLifecycleOwner and runs again each time mEntries changes, so
        // the card is redrawn at the same position.
        viewModel.mEntries.observe(viewLifecycleOwner, Observer<List<Entry>> {
            // A position at or past the list size leaves the card empty.
            if(position < it.size){
                val entry = it[position]
                val word = entry.word?: ""
                textWord.text = word
                textMean.text = "${entry.mean ?: ""} "
                // Only an empty meaning with a non-empty word starts the database and then online
                // lookup.
                if(entry.mean.isNullOrEmpty() && word.isNotEmpty()){
                    loadMean(word)
                }
                if(!entry.phonetic.isNullOrEmpty()){
                    var phoneticHtml = "「${entry.phonetic}」"
                    // When the meaning is Japanese it becomes the source of the extra reading,
                    // otherwise the word does.
                    var wTest = if(LanguageHelper.isJapanese(entry.mean)) entry.mean?: "" else word
                    if (preferencesHelper.hienThiHanViet) {
                        // For the "javn3" database, a source of up to 5 characters is split into
                        // single characters by split("") with its empty ends filtered out. Each
                        // character goes through MiniKanjiHelper.getResult, empty results are
                        // dropped, and each remaining result is joined after a space, so results
                        // "x" and "y" give " x y". Longer sources give an empty string. Other
                        // databases show the romaji of the phonetic.
                        val temp = if (MyDatabase.databaseName == "javn3") {
                            if (wTest.length > 5) ""
                            else {
                                wTest.split("").filter { it.isNotEmpty() }.asSequence()
                                    .map { MiniKanjiHelper.getResult(it) }
                                    .filter { it != "" }.fold("") { acc, item ->
                                        "$acc $item"
                                    }
                            }
                        } else WanaKanaJava(false).toRomaji(entry.phonetic)
                        // A blank extra reading keeps only the first bracketed phonetic.
                        if(!temp.isBlank()){
                            phoneticHtml += "「$temp」"
                        }
                    }
                    textPhonetic.text = phoneticHtml
                }else{
                    // The entry has no phonetic, so it is read from the database by word.
                    loadPhonetic(word, entry.mean)
                }
            }
        })
    }

    private fun loadMean(word: String){
        val context = requireContext()
        mDisposable.add(getMeanObservable(context, word)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A blank database meaning falls through to the online lookup, just like a query
                // error.
                if(it.isNullOrBlank()){
                    loadMeanOnline(word)
                }else{
                    textMean.text = it
                }
            },{
                it.printStackTrace()
                loadMeanOnline(word)
            }))
    }

    private fun loadMeanOnline(word: String){
        val isJapanese = LanguageHelper.isJapanese(word)
        // A Japanese word is translated from "ja" to the database's target code, and any other
        // word from that code into "ja".
        var from = if(isJapanese) "ja" else MyDatabase.getTranToCode()
        val to = if(from == "ja") MyDatabase.getTranToCode() else "ja"

        mDisposable.add(GetTranslateHelper.translate(from, to, word, { srcText, result, phonetic ->
            if(srcText == word){
                textMean.text = result
                // The phonetic is filled only while still blank, so a phonetic that is already
                // shown is kept.
                if(textPhonetic.text.isNullOrBlank()) textPhonetic.text = phonetic
            }else{
                mDisposable.add(GetTranslateHelper.translate(from, to, srcText, { _, result1, phonetic1 ->
                    textMean.text = result1
                    if(textPhonetic.text.isNullOrBlank()) textPhonetic.text = phonetic1
                },{
                    translateWithToken(from, to, word)
                }))
            }
        },{
            translateWithToken(from, to, word)
        }))
    }

    private fun translateWithToken(from: String, to: String, word: String, hl: String = "en"){
        mDisposable.add(GetTranslateHelper.translateWithToken(from, to, word,hl,{ tran: Translation ->
            if (!tran.sentences.isNullOrEmpty()) {
                val result = StringBuffer()
                val p = StringBuffer()
                // Joins the trans of each sentence with a non-empty orig into the meaning, and
                // every non-blank srcTranslit into the phonetic. The error callback is empty, so a
                // failure leaves both views unchanged.
                tran.sentences!!.forEach {
                    if (!it.orig.isNullOrEmpty())  result.append(it.trans)
                    if (!it.srcTranslit.isNullOrBlank()) p.append(it.srcTranslit)
                }
                textMean.text = result.toString()
                if(textPhonetic.text.isNullOrBlank()) textPhonetic.text = p.toString()
            }
        },{

        }))
    }

    private fun loadPhonetic(word: String, mean: String?){
        val context = requireContext()
        mDisposable.add(getPhoneticObservable(context, word)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if(!it.isNullOrEmpty()){
                    var phoneticHtml = "「$it」"
                    // Same source choice and reading rules as in loadData, applied here to the
                    // phonetic read from the database.
                    var wTest = if(LanguageHelper.isJapanese(mean)) mean?: "" else word
                    if(preferencesHelper.hienThiHanViet){
                        val temp = if(MyDatabase.databaseName == "javn3") {
                            if(wTest.length > 5) ""
                            else{
                                wTest.split("").filter { it.isNotEmpty() }.asSequence()
                                    .map { MiniKanjiHelper.getResult(it) }
                                    .filter { it != "" }
                                    .fold("") { acc, item ->
                                        "$acc $item"
                                    }
                            }
                        } else WanaKanaJava(false).toRomaji(it)
                        if(!temp.isBlank()){
                            phoneticHtml += "「$temp」"
                        }
                    }
                    textPhonetic.text = phoneticHtml
                }
            },{
                it.printStackTrace()
            }))

    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancels every pending database and translate call added to mDisposable. After dispose,
        // RxJava disposes anything added later right away.
        mDisposable.dispose()
    }

    private fun getPhoneticObservable(context: Context, word: String) : Observable<String>{
        // The query runs only on subscription, on the io scheduler set by the caller. If the query
        // returns null, RxJava 2 signals an error instead of a value, which sends the caller to
        // its error branch.
        return Observable.fromCallable{
            MyDatabase.getInstance(context).getPhoneticByWord(word)
        }
    }

    private fun getMeanObservable(context: Context, word: String) : Observable<String>{
        return Observable.fromCallable{
            MyDatabase.getInstance(context).getMeanByWord(word)
        }
    }

    companion object {


        /**
         * Stores the position under "POSITION", the key that onViewCreated reads back.
         */
        fun newInstance(position: Int): FlashCardBackFragment{
            val fragment = FlashCardBackFragment()
            val bund = Bundle().apply {
                putInt("POSITION", position)
            }
            fragment.arguments = bund
            return fragment
        }
    }


}
