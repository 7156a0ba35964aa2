package com.privivik.japanese.utils.search

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Base64
import com.googlecode.tesseract.android.TessBaseAPI
import com.privivik.japanese.camera.model.TextAnnotations
import io.reactivex.Observable
import java.io.ByteArrayOutputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Text in a photo. Online (getData) the picture is sent to the server, which answers the pieces of
 * text it found with their boxes. Offline (getTextByBitmapImg) the Tesseract engine reads it on the
 * device, with its data files under dataPath/tessdata.
 */
object GetWordByImageHelper {
    interface PrivivikApi {
        @POST("api/text-by-image")
        fun getTextByImage(@Body jsonBody: RequestBody): Observable<List<TextAnnotations>>
    }

    /**
     * Offline result: the whole text, one entry per character and the box of each character.
     */
    class OcrResult(val text: String, val characters: List<String>, val characterBoundingBoxes: List<Rect>)

    private var sPrivivikApi: PrivivikApi? = null

    private val privivikApi: PrivivikApi
        get() {
            if (sPrivivikApi == null) {
                sPrivivikApi = Retrofit.Builder()
                    .baseUrl("https://dictionary.example/")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(PrivivikApi::class.java)
            }
            return sPrivivikApi!!
        }

    /**
     * The picture goes as base64 JPEG in {"image": …}.
     */
    fun getData(bitmap: Bitmap): Observable<List<TextAnnotations>> {
        return Observable.fromCallable {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            val image = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
            RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                JSONObject().put("image", image).toString()
            )
        }.flatMap { privivikApi.getTextByImage(it) }
    }

    /**
     * Fails when the engine cannot load the language's data for that mode. Each character's box is
     * turned from the engine's bottom-left origin into the bitmap's pixels.
     */
    fun getTextByBitmapImg(bitmap: Bitmap, dataPath: String, language: String, ocrEngineMode: Int): Observable<OcrResult> {
        return Observable.fromCallable {
            val api = TessBaseAPI()
            try {
                if (!api.init(dataPath, language, ocrEngineMode)) {
                    throw IllegalStateException("no $language recognition data for mode $ocrEngineMode in $dataPath")
                }
                api.setImage(bitmap)
                val characters = ArrayList<String>()
                val boxes = ArrayList<Rect>()
                // each line: the character, then left, bottom, right, top and the page
                for (line in api.getBoxText(0).orEmpty().lines()) {
                    val fields = line.split(" ")
                    if (fields.size < 6) continue
                    val (left, bottom, right, top) = fields.subList(fields.size - 5, fields.size - 1).map { it.toInt() }
                    characters.add(fields.subList(0, fields.size - 5).joinToString(" "))
                    boxes.add(Rect(left, bitmap.height - top, right, bitmap.height - bottom))
                }
                OcrResult(api.getUTF8Text().orEmpty().trim(), characters, boxes)
            } finally {
                api.end()
            }
        }
    }
}
