/*
 * Splits a sentence into tokens with the Sen tagger on a background thread and turns each Japanese
 * token into dictionary words. `onPre` runs on the UI thread before the work starts.
 * `doInBackground` tags the first argument and looks each Japanese token up in `MyDatabase`; when
 * nothing matches, it builds a `Word` from the token's morpheme instead. `onPostExecute` passes
 * the list to `onPost`. The context is held weakly: if it has been collected, the work stops early
 * and the callback is skipped.
 */
package com.privivik.japanese.utils

import android.content.Context
import android.os.AsyncTask
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.listener.ListWordCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.data.Word
import java.io.IOException
import java.lang.ref.WeakReference
import net.java.sen.SenFactory
import net.java.sen.dictionary.Morpheme
import net.java.sen.dictionary.Token

@Suppress("DEPRECATION")
class SentenceAnalyticHelper(
    context: Context,
    onPre: VoidCallback?,
    onPost: ListWordCallback?
) : AsyncTask<String, Void, List<Word>>() {

    private val context: WeakReference<Context> = WeakReference(context)
    private val onPost: ListWordCallback? = onPost
    private val onPre: VoidCallback? = onPre

    override fun onPreExecute() {
        super.onPreExecute()
        onPre?.execute()
    }

    override fun doInBackground(vararg commands: String?): List<Word> {
        val words = mutableListOf<Word>()
        try {
            // An `IOException` or `OutOfMemoryError` from here on is caught below, and the words
            // collected so far are still returned.
            val stringTagger = SenFactory.getStringTagger(null)
            val tokens = mutableListOf<Token>()
            // Only the first argument is analysed; any further arguments are ignored.
            stringTagger.analyze(commands[0], tokens)
            // Returns an empty list when the context has been collected before the database is
            // opened.
            if (this.context.get() == null) return words
            val myDatabase = MyDatabase.getInstance(this.context.get()!!, false)
            val wanaKanaJava = WanaKanaJava(true)
            for (currentToken in tokens) {
                val surface = currentToken.surface
                if (surface != null && surface.isNotEmpty() && LanguageHelper.isJapanese(surface)) {
                    val wordMatch = myDatabase.getWordMatches(surface)
                    // All database matches stand in for the token; a `Word` is built from the
                    // morpheme only when nothing matches.
                    if (wordMatch.isNotEmpty()) {
                        words.addAll(wordMatch)
                    } else {
                        val word = Word()
                        word.word = surface
                        val morpheme: Morpheme? = currentToken.morpheme
                        if (morpheme != null) {
                            val reading = morpheme.readings
                            if (reading != null && reading.isNotEmpty()) {
                                var readingFirst: String? = reading[0]
                                if (readingFirst != null) {
                                    // Keep the hiragana reading only when it differs from the surface form
                                    readingFirst =
                                        wanaKanaJava.toHiragana(readingFirst)?.takeIf { hiragana -> hiragana != surface }
                                }
                                val conjugationalType: String? = morpheme.conjugationalType
                                // `phonetic` gets the hiragana reading, or null when the reading
                                // equals the surface form; `mean` gets the morpheme's
                                // conjugational type.
                                word.phonetic = readingFirst
                                word.mean = conjugationalType
                            }
                        }
                        // The word is added even without a morpheme, carrying only its surface
                        // text.
                        words.add(word)
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (error: OutOfMemoryError) {
            error.printStackTrace()
        }
        return words
    }

    override fun onPostExecute(words: List<Word>) {
        super.onPostExecute(words)
        // The callback is skipped if the context has been collected, so a finished task never
        // reports to a dead context.
        if (onPost != null && this.context.get() != null) {
            onPost.execute(words)
        }
    }
}
