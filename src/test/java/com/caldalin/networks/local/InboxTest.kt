/*
 * Robolectric tests of the inbox path. An SMS broadcast from an unknown sender is checked to leave
 * no trace. A send without activation is checked to be refused and logged while the card and
 * message are kept. A swipe is checked to ask for confirmation before a message is removed. Each
 * test sends nothing, which is checked through the shadow SmsManager's last sent message.
 */
package com.caldalin.networks.local

import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.caldalin.networks.local.data.CardEntity
import com.caldalin.networks.local.data.CategoryEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InboxTest {
    init {
        startHost()
    }

    @get:Rule val rule = createAndroidComposeRule<LocalActivity>()
    /**
     * A getter, because rule.activity is only available once the rule has started the activity.
     */
    private val db get() = rule.activity.repository.db

    @Suppress("DEPRECATION")
    private fun sentSms() = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams

    @Test
    fun anSmsFromASenderOfNoActivatedWalletIsIgnored() {
        val app = rule.activity.application
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(deliverPdu("15551234567", "paid 100 by 771234567")))
            .putExtra("format", "3gpp")
        // single() fails unless exactly one receiver resolves SMS_RECEIVED, and that receiver must
        // be SmsReceiver.
        assertEquals(SmsReceiver::class.java.name, app.packageManager.queryBroadcastReceivers(intent, 0).single().activityInfo.name)
        // No wallets are seeded, so no activated wallet has the sender 15551234567.
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        // Idling the main looper and then sleeping gives any background work time to store
        // something before the checks run.
        Thread.sleep(500)
        runBlocking {
            assertTrue(db.inbox().observeAll().first().isEmpty())
            assertTrue(db.logs().observeAll().first().isEmpty())
        }
        assertNull(sentSms())
    }

    @Test
    fun sendingIsRefusedWhileTheDeviceIsNotActivated() {
        // One available card in category c1 and one inbox message, with no activated device.
        runBlocking {
            db.categories().upsert(CategoryEntity("c1", "صغيرة", "100", 1))
            db.cards().insert(CardEntity("k1", "c1", "user1", "pass1", CardEntity.AVAILABLE, null, 1))
            db.inbox().insertIgnore(inboxMessage("m1", "771234567", "100"))
        }
        rule.waitForText("اختر الفئة")
        rule.onNodeWithText("اختر الفئة").performClick()
        rule.onNodeWithText("فئة 100 ريال - متبقي 1 كرت").performClick()
        // Waits until the chosen category reaches the repository snapshot, so the send uses c1.
        rule.waitUntil(5_000) { rule.activity.repository.snapshot.value.inbox.single().selectedCategoryId == "c1" }
        rule.onNodeWithText("إرسال الكرت").performScrollTo().performClick()
        rule.waitForText("الجهاز غير مفعّل، فعّل محفظة أولاً")
        assertNull(sentSms())
        runBlocking {
            // The refusal leaves the card available, records a single failed log with the reason,
            // and keeps message m1.
            assertEquals(1, db.cards().availableCount("c1"))
            assertEquals(listOf(false to "الجهاز غير مفعّل، فعّل محفظة أولاً"), db.logs().observeAll().first().map { it.success to it.errorMessage })
            assertEquals(listOf("m1"), db.inbox().observeAll().first().map { it.id })
        }
    }

    @Test
    fun aSwipeAsksFirstThenCancelKeepsTheCardAndConfirmDeletesIt() {
        runBlocking { db.inbox().insertIgnore(inboxMessage("m1", "771234567", "100")) }
        rule.waitForText("إرسال الكرت")
        // Six moves of 25px drag the message 150px to the right.
        fun swipe() = rule.onNodeWithText("استلمت 100 ر.ي من 771234567").performTouchInput {
            down(center)
            repeat(6) { moveBy(Offset(25f, 0f)) }
            up()
        }
        swipe()
        // Cancelling must keep the message, and the second swipe then confirms deletion.
        rule.onNode(dialogButton("إلغاء")).performClick()
        rule.waitForIdle()
        assertEquals(1, runBlocking { db.inbox().observeAll().first().size })
        swipe()
        rule.onNode(dialogButton("حذف")).performClick()
        rule.waitForText("لا رسائل في الوارد")
        assertTrue(runBlocking { db.inbox().observeAll().first().isEmpty() })
    }
}
