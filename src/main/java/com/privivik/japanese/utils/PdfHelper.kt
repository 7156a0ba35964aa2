/*
 * Writes a list of Entry items as a numbered A4 PDF in the app's external Downloads directory and
 * returns its absolute path. It returns an empty string when the list is empty or writing fails.
 * createPdf opens the writer and document, embeds a rounded font and sets metadata. It then adds a
 * stroked title and three blank paragraphs, followed by one list item per entry. Each entry's
 * reading annotation depends on its phonetic text, the current database name and isShowHanViet.
 * Romaji come from a lazily created WanaKanaJava instance.
 */
package com.privivik.japanese.utils

import android.content.Context
import android.os.Environment

import com.itextpdf.kernel.colors.DeviceGray
import com.itextpdf.kernel.font.PdfFontFactory
import com.itextpdf.kernel.geom.PageSize
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.kernel.pdf.canvas.PdfCanvasConstants
import com.itextpdf.layout.Document
import com.itextpdf.layout.element.ListItem
import com.itextpdf.layout.element.Paragraph
import com.itextpdf.layout.element.Text
import com.itextpdf.layout.property.ListNumberingType
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.model.Entry

import java.io.File

object PdfHelper {

    /**
     * The converter is created on first use and then shared by all later calls.
     */
    private val wanaKanaJava by lazy { WanaKanaJava(false) }

    fun createPdf(context: Context, tile: String, items: List<Entry>, isShowHanViet: Boolean = true): String {
        if (items.isEmpty()) {
            return ""
        }
        var writer: PdfWriter? = null
        try {
            // The file name comes from the title, so creating a PDF with the same title writes
            // over the earlier file.
            val outputFile =
                File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "$tile.pdf")
            val file = PdfWriter(outputFile)
            writer = file
            val pdfDocument = PdfDocument(file)
            val document = Document(pdfDocument, PageSize.A4)
            val fontMplus =
                PdfFontFactory.createFont("res/font/mplus_rounded1c_regular.ttf", "Identity-H")
            document.setFont(fontMplus)
            pdfDocument.addFont(fontMplus)
            val pdi = pdfDocument.documentInfo
            pdi.setTitle(tile)
            pdi.setSubject("Yomibook_$tile")
            pdi.setKeywords("Yomibook, $tile, PDF")
            pdi.setAuthor("Yomibook")
            pdi.setCreator("Yomibook")

            // Only the regular font is loaded, so filling and stroking at 0.5 width makes the
            // title look bold.
            val title = Text(tile)
                .setFont(fontMplus)
                .setTextRenderingMode(PdfCanvasConstants.TextRenderingMode.FILL_STROKE)
                .setStrokeWidth(0.5f)
                .setStrokeColor(DeviceGray.BLACK)
            val paragraph = Paragraph(title)

            addEmptyLine(paragraph, 3)
            document.add(paragraph)

            val list = com.itextpdf.layout.element.List(ListNumberingType.DECIMAL)
            list.setItemStartIndex(1)
            items.forEach {
                if (it.phonetic != null) {
                    // The branches are checked in order. If isShowHanViet is off, or the phonetic
                    // text already contains 「, there is no annotation. The javn3 database uses
                    // per-character MiniKanjiHelper lookups. Otherwise, non-blank phonetic text is
                    // converted to romaji.
                    val vi = when{
                        !isShowHanViet -> ""
                        it.phonetic!!.contains("「") -> ""
                        MyDatabase.databaseName == "javn3" -> {
                            if (it.word!!.length <= 5) {
                                // Splitting "日本" on "" gives "", "日", "本", "". dropLastWhile
                                // removes the trailing empty string and the index filter removes
                                // the leading one, leaving one lookup per character. Empty results
                                // are dropped, and each remaining result is joined with a leading
                                // space. Words longer than five characters get no annotation.
                                it.word!!.split("").dropLastWhile { txt -> txt.isEmpty() }.toTypedArray().withIndex()
                                    .filter { txt -> txt.index > 0 }
                                    .map { txt -> txt.value }
                                    .map { txt -> MiniKanjiHelper.getResult(txt) }
                                    .filter { txt -> txt != "" }
                                    .joinToString("") { txt -> " $txt" }
                            } else {
                                ""
                            }
                        }
                        !it.phonetic.isNullOrBlank() -> {
                            wanaKanaJava.toRomaji(it.phonetic)
                        }
                        else -> ""
                    }
                    if (vi.isNotBlank()) {
                        list.add(ListItem("${it.word}「${it.phonetic}」「$vi」\n ${it.mean}"))
                    } else {
                        list.add(ListItem("${it.word} 「${it.phonetic}」\n ${it.mean}"))
                    }

                } else {
                    // Entries without phonetic text show only the word and its meaning.
                    list.add(ListItem("${it.word} \n ${it.mean}"))
                }
            }
            document.add(list)
            // Closing the document also closes the writer, so the path is returned only after the
            // file is complete.
            document.close()
            return outputFile.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { writer?.close() }
        }catch (e: NoClassDefFoundError) {
            e.printStackTrace()
            runCatching { writer?.close() }
        }
        return ""
    }

    /**
     * Adds note paragraphs containing a single space, which separates the title from the list.
     */
    private fun addEmptyLine(paragraph: Paragraph, note: Int) {
        for (i in 0 until note) {
            paragraph.add(Paragraph(" "))
        }
    }
}
