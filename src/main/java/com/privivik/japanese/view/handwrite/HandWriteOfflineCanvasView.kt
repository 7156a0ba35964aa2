package com.privivik.japanese.view.handwrite

import android.content.Context
import android.util.AttributeSet
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.view.handwrite.kanjirecognize.AddingStrokeListener
import com.privivik.japanese.view.handwrite.kanjirecognize.KanjiRecognizer

/**
 * The handwriting canvas for use without a network: after each stroke the drawing is recognised
 * on the device ([KanjiRecognizer], against the dictionary's kanji stroke drawings), the
 * candidates go to [kanjiResultList] (a new list each time: the sheet's adapter refills its own list from it) and
 * [strokeAddListener] is told.
 */
class HandWriteOfflineCanvasView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : HandWriteCanvasView(context, attrs) {

    var strokeAddListener: AddingStrokeListener? = null
    var kanjiResultList: MutableList<String> = ArrayList()
        private set

    /** Kanji drawings by stroke count, read from the dictionary once per count. */
    private val references = HashMap<Int, List<KanjiRecognizer.Reference>>()
    private var generation = 0

    override fun clearCanvas() {
        super.clearCanvas()
        generation++
        kanjiResultList = ArrayList()
    }

    fun undoCanvas() {
        undo()
        if (inks.isEmpty()) {
            generation++
            kanjiResultList = ArrayList()
            strokeAddListener?.onStrokeAddListener()
        }
    }

    override fun onDrawingChanged() {
        val drawing = ArrayList(inks)
        val w = width
        val h = height
        val current = ++generation
        Thread {
            val result = try {
                KanjiRecognizer.recognize(drawing, w, h, referencesFor(drawing.size))
            } catch (e: RuntimeException) {
                // No dictionary database yet, or it cannot be read: no candidates.
                e.printStackTrace()
                emptyList()
            }
            post {
                // A newer stroke, undo or clear came meanwhile: its own run reports.
                if (current == generation) {
                    kanjiResultList = ArrayList(result)
                    strokeAddListener?.onStrokeAddListener()
                }
            }
        }.start()
    }

    private fun referencesFor(strokeCount: Int): List<KanjiRecognizer.Reference> {
        synchronized(references) {
            references[strokeCount]?.let { return it }
        }
        val list = ArrayList<KanjiRecognizer.Reference>()
        MyDatabase.getInstance(context).readableDatabase.rawQuery(
            "SELECT kanji, img FROM kanji WHERE stroke_count = ? AND img IS NOT NULL AND img != ''",
            arrayOf(strokeCount.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val kanji = cursor.getString(0) ?: continue
                KanjiRecognizer.reference(kanji, cursor.getString(1))?.let { list.add(it) }
            }
        }
        synchronized(references) { references[strokeCount] = list }
        return list
    }
}
