/*
 * Checks that BaseForm.getWordBaseForm turns conjugated and polite forms back into their
 * dictionary word, using the Robolectric application as context, and returns an input it has no
 * form for unchanged.
 */
package com.privivik.japanese.utils

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BaseFormTest {
    /**
     * A getter, so each use fetches the application Robolectric set up for the current test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun conjugatedFormsGoBackToTheDictionaryWordOfTheBundledList() {
        assertEquals("開く", BaseForm.getWordBaseForm("開きました", context))
        assertEquals("大きい", BaseForm.getWordBaseForm("大きいです", context))
        assertEquals("学生", BaseForm.getWordBaseForm("学生でした", context))
        // no form of it is in the list: the word comes back as given
        assertEquals("食べました", BaseForm.getWordBaseForm("食べました", context))
    }
}
