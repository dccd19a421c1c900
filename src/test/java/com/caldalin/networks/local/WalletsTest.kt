package com.caldalin.networks.local

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.caldalin.networks.stubs.DeviceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WalletsTest {
    init {
        startHost()
    }

    /**
     * Binds to a free loopback port when the test instance is built, before the rule starts the
     * activity.
     */
    private val server = DeviceServer()

    @get:Rule val rule = createAndroidComposeRule<LocalActivity>()

    @After
    fun stop() = server.stop()

    private fun sync(url: String) {
        rule.onNodeWithText("المحافظ").performClick()
        // hasSetTextAction alone assumes the tab shows exactly one editable field; onNode fails if
        // none or several match.
        rule.onNode(hasSetTextAction()).performTextReplacement(url)
        rule.onNodeWithText("مزامنة").performClick()
    }

    @Test
    fun syncListsTheCatalogueWithIconsAndStatusesAndDescribesAnUnreachableServer() {
        sync(server.url)
        rule.waitForText("محفظة الواحة")
        rule.onNodeWithText("متوقفة على السيرفر").assertExists()
        // Counts every node that carries the pending label, so any change in how many wallets are
        // pending fails here.
        assertEquals(3, rule.onAllNodesWithText("بانتظار التفعيل").fetchSemanticsNodes().size)
        assertEquals(setOf("amal", "najm", "sahab", "waha"), rule.activity.repository.snapshot.value.iconUrls.keys)
        rule.onNodeWithContentDescription("محفظة النجم").assertIsDisplayed()

        // The same URL now points at a closed port, which exercises the unreachable-server
        // message.
        server.stop()
        sync(server.url)
        rule.waitForText("تعذر الاتصال بالخادم")
    }

    @Test
    fun activationIsRefusedWithTheServersReasonAndTheWalletStaysPending() {
        sync(server.url)
        rule.waitForText("محفظة الأمل")
        rule.onNodeWithText("محفظة الأمل").performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("TOKEN-123")
        rule.onNode(dialogButton("تفعيل")).performClick()
        rule.waitForText("رفض الخادم الطلب (403): خادم الترخيص غير متاح هنا: لا تفعيل ولا ملف جهاز")
        rule.onNode(dialogButton("إلغاء")).performClick()
        val snapshot = rule.activity.repository.snapshot.value
        // After the refusal neither the app nor wallet amal is activated, and the pending count is
        // unchanged.
        assertFalse(snapshot.activated)
        assertFalse(snapshot.wallets.first { it.id == "amal" }.activated)
        assertEquals(3, rule.onAllNodesWithText("بانتظار التفعيل").fetchSemanticsNodes().size)
    }
}
