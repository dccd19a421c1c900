/*
 * Checks that a stored device session whose lease signature fails verification locks the
 * repository when it starts. A send in that state fails with the lock reason, sends no SMS, keeps
 * the card available and logs one failure.
 */
package com.caldalin.networks.local

import android.telephony.SmsManager
import androidx.test.core.app.ApplicationProvider
import com.caldalin.networks.local.data.CardEntity
import com.caldalin.networks.local.data.CategoryEntity
import com.caldalin.networks.local.data.DeviceInfo
import com.caldalin.networks.local.data.DeviceProfile
import com.caldalin.networks.local.data.LeaseInfo
import com.caldalin.networks.local.data.SecretStore
import com.caldalin.networks.local.data.SubscriptionInfo
import com.caldalin.networks.local.data.WalletProfile
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The lock as the repository evaluates a stored device session when it starts. */
@RunWith(RobolectricTestRunner::class)
class LockTest {
    init {
        startHost()
    }

    @Test
    fun aLeaseThatDoesNotVerifyWithTheDeviceKeyLocksAndNothingIsSent() {
        // Signing uses a fresh P-256 key pair, so the signature is well formed but made by a key
        // the device does not trust.
        val app = ApplicationProvider.getApplicationContext<LocalApp>()
        // Signed with a key of the test's own, not the one the device trusts.
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private)
            // The signed bytes carry the same device id and lease time as the profile below.
            update("dev-1|2026-01-01T00:00:00Z|".toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }
        val profile = DeviceProfile(
            DeviceInfo("dev-1"), null, SubscriptionInfo("active"),
            listOf(WalletProfile("amal", "محفظة الأمل", smsSender = "AmalPay")), LeaseInfo("2026-01-01T00:00:00Z", null, signature),
        )
        // The session is saved before app.repository is read, and the test then waits for the
        // snapshot to report locked.
        runBlocking { SecretStore(app).saveSession("device-token", profile) }
        val repository = app.repository
        val locked = repository.snapshot.awaitFirst { it.locked }
        assertEquals("ترخيص الجهاز غير موثّق", locked.lockReason)
        val db = repository.db
        runBlocking {
            db.categories().upsert(CategoryEntity("c1", "صغيرة", "100", 1))
            db.cards().insert(CardEntity("k1", "c1", "user1", "pass1", CardEntity.AVAILABLE, null, 1))
            // The message already has c1 selected, so sendAsync can proceed with no category
            // argument.
            db.inbox().insertIgnore(inboxMessage("m1", "771234567", "100").copy(selectedCategoryId = "c1"))
        }
        repository.sendAsync("m1", null)
        // The failure is recorded under the message id, with the same text as the lock reason.
        assertEquals("ترخيص الجهاز غير موثّق", repository.snapshot.awaitFirst { "m1" in it.failures }.failures["m1"])
        @Suppress("DEPRECATION")
        assertNull(shadowOf(SmsManager.getDefault()).lastSentTextMessageParams)
        runBlocking {
            // The locked send leaves the card available and writes one failed log.
            assertEquals(1, db.cards().availableCount("c1"))
            assertEquals(listOf(false to "ترخيص الجهاز غير موثّق"), db.logs().observeAll().first().map { it.success to it.errorMessage })
        }
    }
}
