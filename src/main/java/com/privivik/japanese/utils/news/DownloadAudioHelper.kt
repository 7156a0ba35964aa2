/*
 * Turns a piece of text into a spoken mp3 for one news item in two network steps, then saves the
 * file under the app's files directory. getNameAudioAndDownload opens a non-cancelable progress
 * dialog and posts the encoded text to the voice service to get a file name. downloadAudio then
 * streams that file, and saveToDiskRx writes it while emitting percentages that drive the dialog.
 * Network work runs on the IO scheduler and results arrive on the main thread. Subscriptions
 * collect in one CompositeDisposable, which clear() drops together with the success listener;
 * downloadAudio shows progress only through the dialog that getNameAudioAndDownload creates.
 */
package com.privivik.japanese.utils.news

import android.content.Context

import com.privivik.japanese.R
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.utils.AlertHelper
import com.privivik.japanese.view.MyProgressDialog

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

class DownloadAudioHelper {

    private var myProgressDialog: MyProgressDialog? = null
    private val compositeDisposable = CompositeDisposable()
    private var downloadSuccessListener: VoidCallback? = null

    fun getNameAudioAndDownload(content: String, context: Context, idNews: String) {
        showProgressAlert(context)
        myProgressDialog?.setMessage(context.resources.getString(R.string.prepare_download_audio))
        // The text is URL-encoded as UTF-8 so that '&' or '=' inside it cannot split the form
        // fields; the other form parameters are fixed.
        val body = RequestBody.create(
            URL_ENCODED_TYPE,
            "text=${URLEncoder.encode(content, "UTF-8")}&talkID=308&volume=100&speed=80&pitch=96&dict=3"
        )
        // The API comes from the companion cache, so this client and its 2.5 second connect
        // timeout take effect only when the cache is first filled.
        val service = getVoiceTextAPI(
            OkHttpClient.Builder()
                .connectTimeout(2500, TimeUnit.MILLISECONDS)
                .build()
        )
        compositeDisposable.add(service
            .getNameAudio(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ text ->
                // The audio file name follows the first '=' in the response
                val name = text.substring(text.indexOf('=') + 1)
                // For the text "k=v" the name is "v"; if there is no '=', indexOf returns -1 and
                // substring(0) keeps the whole text.
                downloadAudio(name, context, idNews)
                // Runs right after downloadAudio returns, because that call only subscribes and
                // the download continues asynchronously.
                myProgressDialog?.prepareDataSuccess()
            }) { t ->
                t.printStackTrace()
                myProgressDialog?.showMessage(R.string.prepare_download_audio_failed)
            }
        )
    }

    fun downloadAudio(name: String, context: Context, idNews: String) {
        val service = createService(Dws2VoiceTextAPI::class.java, BASE_URL)
        // @Url resolves this relative path against BASE_URL.
        val call = service.downloadAudio("ASLCLCLVVS/JMEJSYGDCHMSMHSRKPJL/$name")
        // flatMap turns the single HTTP response into a stream of progress percentages.
        call.flatMap { saveToDiskRx(it, context, idNews) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Int> {
                override fun onNext(t: Int) {
                    myProgressDialog?.updateProgress(t)
                }

                override fun onSubscribe(d: Disposable) {
                    // Adding the subscription here lets clear() cancel a download that is still
                    // running.
                    compositeDisposable.add(d)
                }

                override fun onError(e: Throwable) {
                    myProgressDialog?.showMessage(R.string.download_audio_failed)
                }

                override fun onComplete() {
                    myProgressDialog?.showMessage(R.string.download_audio_successful)
                    // The listener is called only after onComplete, on the main thread.
                    downloadSuccessListener?.execute()
                }

            })
    }

    private fun showProgressAlert(context: Context) {
        myProgressDialog = MyProgressDialog(context)
        myProgressDialog?.setCancelable(false)
        myProgressDialog?.show()
    }

    /**
     * Streams the body to audios/<idNews>.mp3 in 1024-byte chunks and emits the running
     * percentage. For example, with a length of 2048 the first chunk emits 50. A missing or failed
     * body, or a rejected name, raises IOException; the catch deletes any partly written file and
     * forwards the error.
     */
    private fun saveToDiskRx(
        response: Response<ResponseBody>,
        context: Context,
        idNews: String
    ): Observable<Int> {
        return Observable.create { subscriber ->
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            var partialFile: File? = null
            try {
                val responseBody = if (response.isSuccessful) response.body() else null
                if (responseBody != null) {
                    val totalLength: Long = responseBody.contentLength()
                    inputStream = responseBody.byteStream()
                    val folder = File(
                        context.applicationContext.filesDir.absolutePath,
                        "audios"
                    )
                    if (!folder.exists()) {
                        folder.mkdir()
                    }
                    val destinationFile = File(folder.absolutePath + "/" + idNews + ".mp3")
                    // The separator is appended so that a sibling folder such as "audios2" does
                    // not pass the prefix test. An idNews like "../x" resolves outside the folder
                    // and is rejected.
                    val folderPath = folder.canonicalPath + File.separator
                    if (!destinationFile.canonicalPath.startsWith(folderPath)) {
                        throw IOException("Invalid audio file name: $idNews")
                    }
                    outputStream = FileOutputStream(destinationFile.absolutePath)
                    // This is set only after the output stream opens, so the catch deletes only a
                    // file this call has written to.
                    partialFile = destinationFile
                    val data = ByteArray(1024)
                    var totalDataRead: Long = 0
                    var numRead: Int
                    while (inputStream.read(data).also { numRead = it } != -1) {
                        totalDataRead += numRead.toLong()
                        // A contentLength of -1 (unknown) or 0 emits no progress and avoids
                        // dividing by zero.
                        if (totalLength > 0) {
                            subscriber.onNext(((totalDataRead * 100) / totalLength).toInt())
                        }
                        outputStream.write(data, 0, numRead)
                    }
                    outputStream.flush()
                } else {
                    throw IOException("Audio download failed: HTTP ${response.code()}")
                }
            } catch (e: IOException) {
                partialFile?.delete()
                subscriber.onError(e)
            } finally {
                // Each stream is closed in its own try so that a failure closing one still closes
                // the other.
                try {
                    inputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                try {
                    outputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            subscriber.onComplete()
        }
    }

    interface Dws2VoiceTextAPI {

        @Headers("User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36")
        @POST("tomcat/servlet/vt")
        fun getNameAudio(
            @Body body: RequestBody
        ): Observable<String>

        @GET
        @Streaming
        fun downloadAudio(
            @Url fileUrl: String
        ): Observable<Response<ResponseBody>>
    }

    /**
     * Builds a new Retrofit instance on each call with no converter, since Response<ResponseBody>
     * needs none.
     */
    private fun <T> createService(clazz: Class<T>, baseUrl: String): T {
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(
                OkHttpClient.Builder()
                    .connectTimeout(2500, TimeUnit.MILLISECONDS)
                    .build()
            )
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
        return retrofit.create(clazz)
    }

    fun showPremiumOnlyAlert(context: Context) {
        val title = context.resources.getString(R.string.premium_only)
        val msg = context.resources.getString(R.string.download_audio_not_premium)
        AlertHelper.showTipAlert(
            context,
            R.drawable.ic_premium,
            title,
            msg,
            null
        )
    }

    fun setDownloadSuccessListener(downloadSuccessListener: VoidCallback) {
        this.downloadSuccessListener = downloadSuccessListener
    }

    /**
     * Cancels pending requests but keeps the CompositeDisposable usable for later calls.
     */
    fun clear() {
        compositeDisposable.clear()
        downloadSuccessListener = null
    }

    companion object {
        val BASE_URL = "http://dws2.voicetext.jp/"
        private val URL_ENCODED_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8; charset=utf-8")

        private var voiceTextAPI: Dws2VoiceTextAPI? = null
        /**
         * Creates the API once and then reuses it. The scalars converter is registered before
         * Gson, so String replies are read as plain text.
         */
        fun getVoiceTextAPI(client: OkHttpClient? = null): Dws2VoiceTextAPI {
            if (voiceTextAPI == null) {
                val builder = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                if (client != null) {
                    builder.client(client)
                }
                voiceTextAPI = builder.build().create(
                    Dws2VoiceTextAPI::class.java
                )
            }
            return voiceTextAPI!!
        }

    }
}
