/*
 * Checks the share that CalculatorPercent.getPercent gives by how long ago the app was installed,
 * setting the install time through the package manager's shadow before each read.
 */
package com.privivik.japanese.google.ads

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CalculatorPercentTest {
    /**
     * Milliseconds in one day.
     */
    private val day = 86400000L

    private fun percentAfterDays(days: Double): Float {
        val context = RuntimeEnvironment.getApplication()
        // The install time goes back days × 86400000 ms; for 4.0 that is 345600000 ms, where the
        // expected share is 0.2.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).firstInstallTime =
            System.currentTimeMillis() - (days * day).toLong()
        return CalculatorPercent.getPercent(context)
    }

    @Test
    fun adsAreScaledDownOnlyFromTheFourthToTheSeventhDayAfterInstall() {
        assertEquals(1.0f, percentAfterDays(1.0))
        assertEquals(0.2f, percentAfterDays(4.0))
        assertEquals(0.4f, percentAfterDays(6.0))
        assertEquals(1.0f, percentAfterDays(8.0))
        assertEquals(0.5f, CalculatorPercent.getPercent(null))
    }
}
