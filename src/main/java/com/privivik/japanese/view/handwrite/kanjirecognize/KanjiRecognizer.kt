package com.privivik.japanese.view.handwrite.kanjirecognize

import android.graphics.PointF
import com.privivik.japanese.view.handwrite.Ink
import androidx.core.graphics.PathParser
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.hypot
import kotlin.math.max

/**
 * Offline kanji recognition: the drawn strokes are compared, in order, with the stroke-order
 * drawings of kanji that have the same number of strokes (the dictionary's kanji.img SVG, drawn
 * in a 109 x 109 box). Each stroke is reduced to its start and end point, both scaled to a unit
 * box; the kanji whose points lie closest come first.
 */
object KanjiRecognizer {
    private const val SVG_BOX = 109f

    /** A kanji with the start and end point of each stroke, in stroke order, in the unit box. */
    class Reference(val kanji: String, val strokes: List<Pair<PointF, PointF>>)

    /**
     * Reads the strokes from the stroke-order SVG: every element with a "d" attribute is one
     * stroke, in document order. Returns null when the drawing cannot be read.
     */
    fun reference(kanji: String, svg: String): Reference? {
        return try {
            val document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(svg.byteInputStream(Charsets.UTF_8))
            val all = document.getElementsByTagName("*")
            val strokes = ArrayList<Pair<PointF, PointF>>()
            for (i in 0 until all.length) {
                val element = all.item(i) as Element
                if (!element.hasAttribute("d")) continue
                val ends = strokeEnds(element.getAttribute("d")) ?: return null
                strokes.add(
                    PointF(ends[0] / SVG_BOX, ends[1] / SVG_BOX) to PointF(ends[2] / SVG_BOX, ends[3] / SVG_BOX)
                )
            }
            if (strokes.isEmpty()) null else Reference(kanji, strokes)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The start and end point (x0, y0, x1, y1) of SVG path data, following its commands, absolute
     * (upper case) and relative (lower case); null when there is no drawing in it.
     */
    private fun strokeEnds(pathData: String): FloatArray? {
        val nodes = PathParser.createNodesFromPathData(pathData) ?: return null
        var x = 0f
        var y = 0f
        var startX = 0f
        var startY = 0f
        var first: FloatArray? = null
        for (node in nodes) {
            val type = node.mType
            val relative = type.isLowerCase()
            val p = node.mParams
            val step = when (type.uppercaseChar()) {
                'Z' -> 0
                'H', 'V' -> 1
                'M', 'L', 'T' -> 2
                'S', 'Q' -> 4
                'C' -> 6
                'A' -> 7
                else -> return null
            }
            if (step == 0) {
                x = startX
                y = startY
                continue
            }
            var i = 0
            while (i + step <= p.size) {
                when (type.uppercaseChar()) {
                    'H' -> x = if (relative) x + p[i] else p[i]
                    'V' -> y = if (relative) y + p[i] else p[i]
                    else -> {
                        val ex = p[i + step - 2]
                        val ey = p[i + step - 1]
                        x = if (relative) x + ex else ex
                        y = if (relative) y + ey else ey
                    }
                }
                if (type.uppercaseChar() == 'M' && i == 0) {
                    startX = x
                    startY = y
                }
                if (first == null) first = floatArrayOf(x, y)
                i += step
            }
        }
        val start = first ?: return null
        return floatArrayOf(start[0], start[1], x, y)
    }

    /**
     * Ranks the references with as many strokes as were drawn, best first, at most [limit].
     * The drawing is scaled by the larger side of the canvas, so its proportions are kept.
     */
    fun recognize(inks: List<Ink>, width: Int, height: Int, references: List<Reference>, limit: Int = 10): List<String> {
        val drawn = inks.filter { it.points.isNotEmpty() }
        if (drawn.isEmpty()) return emptyList()
        val scale = max(1, max(width, height)).toFloat()
        val strokes = drawn.map {
            PointF(it.points.first().x / scale, it.points.first().y / scale) to
                    PointF(it.points.last().x / scale, it.points.last().y / scale)
        }
        return references.asSequence()
            .filter { it.strokes.size == strokes.size }
            .map { ref ->
                val distance = ref.strokes.indices.sumOf { i ->
                    val (refStart, refEnd) = ref.strokes[i]
                    val (start, end) = strokes[i]
                    (hypot(refStart.x - start.x, refStart.y - start.y) + hypot(refEnd.x - end.x, refEnd.y - end.y)).toDouble()
                }
                ref.kanji to distance
            }
            .sortedBy { it.second }
            .take(limit)
            .map { it.first }
            .toList()
    }
}
