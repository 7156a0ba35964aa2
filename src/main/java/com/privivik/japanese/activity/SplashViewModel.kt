/*
 * Downloads a zipped dictionary database, unpacks it into the app's databases directory and
 * reports progress to the splash screen, and separately checks whether the opened database is
 * empty. downloadZipFile feeds the HTTP response into saveToDiskRx on the io scheduler.
 * saveToDiskRx emits a percentage while downloading and then again while extracting. The observer
 * forwards only changed percentages to downloadState and ends with success or error. checkIsEmpty
 * posts its result to isEmpty. Every subscription is held in one CompositeDisposable that
 * onCleared disposes.
 */
package com.privivik.japanese.activity

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.utils.DownloadDBHelper
import com.privivik.japanese.workers.BackupHistoryWorker
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.Response
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

class SplashViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * Receives the emptiness check result, or false whenever that check throws.
     */
    val isEmpty: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }
    /**
     * Carries loading(percent) during both phases, then success(1) or error(message).
     */
    val downloadState: MutableLiveData<DataResource<Int>> by lazy {
        MutableLiveData<DataResource<Int>>()
    }

    /**
     * Reused as the divisor for both phases: first the response's content length, then the size of
     * the saved zip file.
     */
    var total: Long = 0
    /**
     * Last percentage posted; starting at -1 lets the first 0 through.
     */
    var percent = -1
    var isDownload = false
    /**
     * The var isDownload already produces a JVM setter named setDownload, so this function needs a
     * different JVM name to avoid a signature clash.
     */
    @JvmName("callSetDownload") fun setDownload(isDownload: Boolean) { this.isDownload = isDownload }
    var isUnzipping = false

    /**
     * Remembered so downloadTryAgain repeats the last requested file.
     */
    private var fileName = "jaen"

    /**
     * Requests databases/<fileName>.db.zip and clears isDownload before starting.
     */
    fun downloadZipFile(fileName: String) {
        this.fileName = fileName
        isDownload = false
        DownloadDBHelper.privivikApi.downloadFileByUrl("databases/$fileName.db.zip")
            .flatMap<Int> { saveToDiskRx(it, fileName) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Int> {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onNext(t: Int) {
                    // Reads of 1024 bytes emit many equal percentages; for a 1 MB file, about ten
                    // reads share each percent, and only the first is posted.
                    if (percent != t) {
                        percent = t
                        downloadState.postValue(DataResource.loading(t))
                    }
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    // A null message is posted as an empty string.
                    downloadState.postValue(DataResource.error(e.message ?: ""))
                }

                override fun onComplete() {
                    downloadState.postValue(DataResource.success(1))
                }

            })

    }

    fun downloadTryAgain() {
        downloadZipFile(fileName)
    }

    /**
     * Writes the body to <fileName>.db.zip, extracts only the entry named <fileName>.db next to
     * it, then deletes the archive. Progress restarts near 0 when extraction begins.
     */
    private fun saveToDiskRx(response: Response<ResponseBody>, fileName: String): Observable<Int> {
        return Observable.create { emitter ->
            var input: InputStream? = null
            var output: OutputStream? = null
            var inputZip: ZipInputStream? = null
            var fileOutputStream: FileOutputStream? = null
            try {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    input = body.byteStream()
                    total = body.contentLength()
                    // The archive and the extracted database both go into the app's own databases
                    // directory, where MyDatabase opens it.
                    val file = getApplication<Application>().getDatabasePath("$fileName.db").parentFile!!
                    file.mkdir()
                    val zipFile = File(file, "$fileName.db.zip")
                    output = FileOutputStream(zipFile)

                    val data = ByteArray(1024)
                    var downloaded: Long = 0
                    var count = input.read(data)

                    while (count != -1) {
                        downloaded += count
                        // For example, 512000 of 2048000 bytes gives 512000*100/2048000 = 25.
                        val progress = if (total > 0) (downloaded * 100 / total).toInt() else 0
                        if (!emitter.isDisposed) emitter.onNext(progress)
                        output.write(data, 0, count)
                        count = input.read(data)
                    }
                    output.flush()
                    // The archive is closed here so all of its bytes are on disk before it is
                    // reopened for unzipping.
                    output.close()
                    input.close()

                    // unzip file
                    val path = zipFile.parentFile.path
                    val f = FileInputStream(zipFile.absolutePath)
                    // The channel position counts compressed bytes read from the archive file, so
                    // extraction progress follows the archive and not the unpacked size. Because
                    // of the buffered stream, it moves ahead in buffer-sized jumps.
                    val ch = f.channel
                    val zipinputstream = ZipInputStream(BufferedInputStream(f))

                    inputZip = zipinputstream

                    total = zipFile.length()

                    var zipentry: ZipEntry? = zipinputstream.nextEntry

                    while (zipentry != null) {
                        if (!zipentry.isDirectory) {
                            val name = zipentry.name
                            // Characters up to a space are trimmed from both ends of the name;
                            // every other entry is skipped.
                            if (name.trim { it <= ' ' } == "$fileName.db") {
                                // The live database is closed before its file is overwritten.
                                MyDatabase.getInstance(getApplication()).close()
                                val buffer = ByteArray(1024)
                                fileOutputStream = FileOutputStream("$path/$fileName.db")
                                var count2 = zipinputstream.read(buffer)
                                while (count2 != -1) {
                                    fileOutputStream.write(buffer, 0, count2)
                                    // For example, position 400000 in an 800000-byte archive gives
                                    // 50.
                                    val progress = (ch.position() * 100 / total).toInt()
                                    if (!emitter.isDisposed) emitter.onNext(progress)
                                    count2 = zipinputstream.read(buffer)
                                }
                                fileOutputStream.close()
                                zipinputstream.closeEntry()
                            }
                        }
                        zipentry = zipinputstream.nextEntry
                    }
                    zipinputstream.close()
                    var i = 0
                    // delete runs before the counter test, so it is tried up to four times (i =
                    // 0..3).
                    while (!zipFile.delete() && i < 3) i++
                } else {
                    // An unsuccessful status or an empty body becomes an IOException, which the
                    // catch below turns into onError.
                    throw IOException("Download failed: HTTP ${response.code()}")
                }
            } catch (e: IOException) {
                // ZipException is a subclass of IOException, so corrupt archives also end up here.
                if (!emitter.isDisposed) emitter.onError(e)
            } finally {
                // This closes whatever the failure path left open; close on an already-closed
                // stream has no effect.
                try {
                    input?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                try {
                    output?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                try {
                    fileOutputStream?.close()
                } catch (e: ZipException) {
                    e.printStackTrace()
                }
                try {
                    inputZip?.close()
                } catch (e: ZipException) {
                    e.printStackTrace()
                }
            }
            if (!emitter.isDisposed) emitter.onComplete()
        }
    }

    /**
     * isChange is forwarded to MyDatabase.getInstance.
     */
    fun checkIsEmpty(isChange: Boolean = false) {
        val context = getApplication<Application>()
        compositeDisposable.add(
            getCheckIsEmptyObservable(context, isChange)
                .map {
                    val myDatabase = MyDatabase.getInstance(context)
                    // The presence of any of the three history tables schedules the history
                    // backup.
                    if (myDatabase.checkForTableExists("h_word") || myDatabase.checkForTableExists("h_kanji") ||  myDatabase.checkForTableExists("h_grammar"))
                        BackupHistoryWorker.startScheduleBackupHistory(context)
                    // This runs on every check, before the result is passed on unchanged.
                    MyWordDatabase.getInstance(context).createTable()
                    it
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    isEmpty.postValue(it)
                }, {
                    isEmpty.postValue(false)
                })
        )
    }

    /**
     * fromCallable defers the query until subscription, so it runs on the io scheduler.
     */
    private fun getCheckIsEmptyObservable(
        context: Context,
        isChange: Boolean
    ): Observable<Boolean> = Observable.fromCallable { MyDatabase.getInstance(context, isChange).isEmpty() }

    /**
     * Disposing stops delivery to the observers; saveToDiskRx checks isDisposed before each
     * emission.
     */
    override fun onCleared() {
        super.onCleared()
        compositeDisposable.dispose()
    }
}
