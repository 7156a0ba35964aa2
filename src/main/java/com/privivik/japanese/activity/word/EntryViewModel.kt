/*
 * Holds the state for one word-category screen and exposes each result as LiveData: the category's
 * entries from the local word database, a share hash requested from a remote API, and the path of
 * a generated PDF. Callers set id, idServer and orderBy before calling loadEntries, because the
 * query takes their values at that call. The share request and the share setters are also keyed on
 * idServer. Rx requests share one CompositeDisposable that onCleared disposes, while database
 * writes and PDF building run in viewModelScope coroutines.
 */
package com.privivik.japanese.activity.word

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.model.Entry
import com.privivik.japanese.utils.PdfHelper
import com.privivik.japanese.utils.myword.CategoryShareHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.RequestBody

class EntryViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Besides feeding the list UI, this is the input for downloadPdf, which requires it to already
     * hold a value.
     */
    val mEntries by lazy {
        MutableLiveData<List<Entry>>()
    }
    val shareHash by lazy {
        MutableLiveData<DataResource<CategoryShareHelper.shareHashObj>>()
    }
    val pathPDF = MutableLiveData<String>()
    private val mDisposable: CompositeDisposable = CompositeDisposable()
    var id: Long = 0
    var idServer: Int = 0
    var isEnabled = true
    var orderBy: Int = 0

    fun loadEntries(context: Context) {
        mDisposable.add(
            getEntriesObservable(context, id, idServer, orderBy)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ entries ->
                    mEntries.postValue(entries)
                }, {
                    // On failure an empty list is posted, so observers get an update instead of
                    // nothing.
                    mEntries.postValue(ArrayList())
                    it.printStackTrace()
                })
        )
    }

    fun postShareHash(token: String, isEnabled: Boolean) {
        // The flag is stored before the request, so it reflects the requested state even when the
        // request fails.
        this.isEnabled = isEnabled
        // The status is sent as 1 or 0. For example, idServer 12 with isEnabled false gives
        // "category": 12 and "status": 0.
        val jsonString = """
            {
               "token": "$token",
               "category": $idServer,
               "status": ${if (isEnabled) 1 else 0}
            }
        """.trimIndent()
        val body: RequestBody =
            RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString)
        val privivikApi = CategoryShareHelper.getPrivivikApi()
        mDisposable.add(
            privivikApi.getShareHash(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { data -> shareHash.postValue(DataResource.success(data)) },
                    { error ->
                        error.printStackTrace()
                        // A null error message becomes an empty string, so the error resource
                        // always carries a non-null text.
                        shareHash.postValue(DataResource.error(error.message ?: ""))

                    }))
    }

    /**
     * tile is passed to PdfHelper.createPdf as the document title.
     */
    fun downloadPdf(tile: String) {
        viewModelScope.launch(Dispatchers.Main) {
            val res = withContext(Dispatchers.IO) {
                val context = getApplication<Application>()
                val db = MyDatabase.getInstance(context)
                // Entries are changed in place on the IO thread, so the list observers hold gains
                // the filled-in values too. This throws if loadEntries has not yet delivered a
                // list.
                mEntries.value!!.onEach {
                    if (it.word == null) return@onEach
                    if (it.mean == null) {
                        val meanAndPhonetic = db.getMeanAndPhoneticEntry(
                            context, it.word!!, it.type ?: "word",
                            it.server_key, it.id, true
                        )
                        // A missing meaning is looked up in MyDatabase, and "..." is used when the
                        // lookup finds none. The phonetic from the same lookup is kept only if the
                        // entry had none.
                        it.mean = meanAndPhonetic.mean ?: "..."
                        if (it.phonetic.isNullOrBlank()) {
                            it.phonetic = meanAndPhonetic.phonetic
                        }
                    }
                    // This second pass fills the phonetic for word, jaja and jaen entries even
                    // when their meaning was already present.
                    if (it.phonetic.isNullOrBlank() && (it.type == "word"
                                || it.type == "jaja" || it.type == "jaen")
                    ) {
                        it.phonetic = db.getPhoneticByWord(it.word!!)
                    }
                }
                return@withContext PdfHelper.createPdf(
                    context, tile,
                    mEntries.value!!
                )
            }
            // Assigned on the main dispatcher, so value is used rather than postValue.
            pathPDF.value = res
        }
    }

    fun onSpeak(text: String, isJapanese: Boolean, languageCode: String?) {
        // Does nothing when the Application does not implement SpeakCallback.
        if (getApplication<Application>() is SpeakCallback) {
            ((getApplication<Application>() as SpeakCallback)).onSpeak(text, isJapanese, languageCode)
        }
    }

    fun setSpeakListener(speakListener: VoidCallback?) {
        if (getApplication<Application>() is SpeakCallback) {
            ((getApplication<Application>() as SpeakCallback))
                .setSpeakListener(speakListener)
        }
    }

    fun setShareHash(shareHash: String) {
        viewModelScope.launch {
            MyWordDatabase.getInstance(getApplication()).setShareHash(idServer, shareHash)
        }
    }

    fun setShareStatus(status: Int) {
        viewModelScope.launch {
            MyWordDatabase.getInstance(getApplication()).setShareStatus(idServer, status)
        }
    }

    // Property forms of the two setters above, as callers use them; each keeps the last value set.
    @set:JvmName("assignShareStatus") var shareStatus: Int = 0
        set(value) { field = value; setShareStatus(value) }
    @set:JvmName("assignSpeakListener") var speakListener: VoidCallback? = null
        set(value) { field = value; setSpeakListener(value) }

    /**
     * This id parameter shadows the category id property.
     */
    fun deleteEntry(userId: Int, id: Int, serverKey: Int) {
        viewModelScope.launch {
            MyWordDatabase.getInstance(getApplication()).deleteEntry(
                userId,
                id,
                serverKey
            )
        }
    }

    fun deleteAllEntryCategory(userId: Int, entries: List<Entry>) {
        viewModelScope.launch {
            MyWordDatabase.getInstance(getApplication()).deleteAllEntryCategory(
                userId,
                entries
            )
        }
    }

    /**
     * fromCallable defers the query until subscription, so it runs on the io scheduler. remember
     * defaults to -1 and reaches getEntries unchanged.
     */
    private fun getEntriesObservable(
        context: Context,
        categoryId: Long,
        idServer: Int,
        orderBy: Int,
        remember: Int = -1
    ): Observable<List<Entry>> {
        return Observable.fromCallable {
            MyWordDatabase.getInstance(context)
                .getEntries(categoryId, idServer, orderBy, remember)
        }
    }

    override fun onCleared() {
        super.onCleared()
        mDisposable.dispose()
        // Clears the listener held by the Application, so it stops pointing at a screen that is
        // gone.
        setSpeakListener(null)
    }

}
