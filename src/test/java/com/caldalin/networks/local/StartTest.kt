/*
 * UI tests of LocalActivity under Robolectric. One walks the four tabs and checks a known label on
 * each. The other toggles auto-send and each theme, then checks the repository, the persisted
 * SettingsStore value and the on-screen result.
 */
package com.caldalin.networks.local

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.caldalin.networks.core.ui.ThemeMode
import com.caldalin.networks.local.data.SettingsStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    init {
        startHost()
    }

    @get:Rule val rule = createAndroidComposeRule<LocalActivity>()

    @Test
    fun launcherShowsEachOfTheFourTabs() {
        // The inbox is the first tab shown, and its settings button is checked after returning to
        // it.
        rule.onNodeWithText("لا رسائل في الوارد").assertIsDisplayed()
        rule.onNodeWithText("المحافظ").performClick()
        rule.onNodeWithText("عنوان الخادم").assertIsDisplayed()
        rule.onNodeWithText("المخزون").performClick()
        rule.onNodeWithText("إضافة الفئة").assertIsDisplayed()
        rule.onNodeWithText("السجل").performClick()
        rule.onNodeWithText("لا توجد عمليات مطابقة").assertIsDisplayed()
        rule.onNodeWithText("الوارد").performClick()
        rule.onNodeWithText("الإعدادات").assertIsDisplayed()
    }

    @Test
    fun settingsPanelStoresAndAppliesAutoSendAndTheme() {
        // A separate SettingsStore reads what was persisted, and stored blocks until the first
        // value of the given flow arrives.
        val settings = SettingsStore(rule.activity)
        fun <T> stored(read: SettingsStore.() -> Flow<T>) = runBlocking { settings.read().first() }
        // The starting value is recorded so the test holds whichever default auto-send has.
        val before = stored { autoSend }
        rule.onNodeWithText("الإعدادات").performClick()
        rule.onNodeWithText("الإرسال التلقائي").performClick()
        // Waits for the repository to reflect the toggle before checking the persisted value and
        // the switch state.
        rule.waitUntil(5_000) { rule.activity.repository.snapshot.value.autoSend == !before }
        assertEquals(!before, stored { autoSend })
        rule.onNodeWithText("الإرسال التلقائي").apply { if (before) assertIsOff() else assertIsOn() }

        for ((label, mode) in listOf("فاتح" to ThemeMode.LIGHT, "داكن" to ThemeMode.DARK)) {
            rule.onNodeWithText(label).performClick()
            rule.waitUntil(5_000) { rule.activity.repository.themeMode.value == mode }
            assertEquals(mode, stored { themeMode })
            rule.waitForIdle()
            // Only the dark theme should give a bottom-edge luminance below 0.5.
            assertTrue(mode, (backgroundLuminance() < 0.5f) == (mode == ThemeMode.DARK))
        }
    }

    /** Luminance of the screen's bottom edge, where only the theme's background shows. */
    private fun backgroundLuminance(): Float = rule.runOnUiThread {
        val view = rule.activity.window.decorView
        // Draws the whole decor view into a bitmap of its own size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // Samples the middle column 5 pixels above the bottom edge.
        Color.luminance(bitmap.getPixel(view.width / 2, view.height - 5))
    }
}
