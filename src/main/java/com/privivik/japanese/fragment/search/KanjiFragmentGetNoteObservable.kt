/*
 * Looks up the note for the given id in MyWordDatabase when called, so the lookup can run as a
 * Callable off the calling thread.
 */
package com.privivik.japanese.fragment.search

import android.content.Context
import com.privivik.japanese.database.MyWordDatabase
import java.util.concurrent.Callable

internal class KanjiFragmentGetNoteObservable(
    private val context: Context,
    private val id: Int
) : Callable<String?> {

    @Throws(Exception::class)
    override fun call(): String {
        return MyWordDatabase.getInstance(context).getNote(
            id,
            1
        )
    }
}
