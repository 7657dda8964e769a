/*
 * Checks DefaultPrefs on the Robolectric application context: a key never written gives each
 * getter's own default (true, false, empty string, zero), a stored value overrides that default,
 * and clearDefaultPref removes stored values so the defaults come back.
 */
package com.galralor.theplug.preferences

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DefaultPrefsTest {
    private val prefs = DefaultPrefs(ApplicationProvider.getApplicationContext())

    @Test
    fun missingKeysFallBackToEachGetterDefault() {
        assertTrue(prefs.getBooleanTrue("unset"))
        assertFalse(prefs.getBooleanFalse("unset"))
        assertEquals("", prefs.getString("unset"))
        assertEquals(0, prefs.getInt("unset"))
    }

    @Test
    fun storedValuesWinAndClearDropsThem() {
        // False is stored on purpose, since getBooleanTrue gives true for a missing key and only a
        // stored value can make it false.
        prefs.putBoolean("flag", false)
        prefs.putString("name", "value")
        assertFalse(prefs.getBooleanTrue("flag"))
        assertEquals("value", prefs.getString("name"))
        prefs.clearDefaultPref()
        assertTrue(prefs.getBooleanTrue("flag"))
        assertEquals("", prefs.getString("name"))
    }
}
