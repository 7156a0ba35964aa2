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
class PreferencesHelperTest {
    private val prefs = PreferencesHelper(RuntimeEnvironment.getApplication(), "test_prefs")

    @Test
    fun eachSettingKeepsItsOwnKey() {
        prefs.orderEntryBy = 2
        prefs.orderCategoryBy = 3
        assertEquals(2, prefs.orderEntryBy)
        assertEquals(3, prefs.orderCategoryBy)

        prefs.pricePremium2_25 = "đ150000"
        prefs.pricePremium2_40 = "đ120000"
        assertEquals("đ150000", prefs.pricePremium2_25)
        assertEquals("đ120000", prefs.pricePremium2_40)
    }

    @Test
    fun noWidgetCategoryUntilOneIsChosen() {
        assertEquals(-1L, prefs.idWidget)
    }
}
