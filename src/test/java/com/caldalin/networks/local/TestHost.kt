package com.caldalin.networks.local

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import com.caldalin.networks.local.data.InboxMessage
import com.caldalin.networks.local.data.LocalRepository
import com.caldalin.networks.stubs.FakeAndroidKeyStore
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The host's part before each app start: the keystore stand-in, and no view-model factory left
 * from an earlier test's Application (lifecycle keeps the first one it is given in a static).
 */
fun startHost() {
    FakeAndroidKeyStore.install()
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

/** The first value of the flow that passes the check, within ten seconds. */
fun <T> Flow<T>.awaitFirst(check: (T) -> Boolean): T = runBlocking { withTimeout(10_000) { first(check) } }

val LocalActivity.repository: LocalRepository get() = (application as LocalApp).repository

/** Waits up to ten seconds for a node with this text. */
fun ComposeTestRule.waitForText(text: String) = waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** A clickable node with exactly this text inside a dialog. */
fun dialogButton(text: String): SemanticsMatcher = hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())

fun inboxMessage(id: String, phone: String?, amount: String?, walletId: String = "amal", at: Long = 1_700_000_000_000) =
    InboxMessage(id, walletId, "استلمت $amount ر.ي من $phone", "AmalPay", at, phone, amount, null, null)

/** A GSM 03.40 SMS-DELIVER PDU with 7-bit text (ASCII letters, digits and spaces map 1:1). */
fun deliverPdu(from: String, text: String): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(0x00); out.write(0x04)
    out.write(from.length); out.write(0x91)
    val digits = if (from.length % 2 == 1) from + "F" else from
    for (i in digits.indices step 2) out.write(((digits[i + 1].digitToIntOrNull() ?: 15) shl 4) or digits[i].digitToInt())
    out.write(0x00); out.write(0x00)
    out.write(byteArrayOf(0x52, 0x10, 0x01, 0x21, 0x43, 0x65, 0x00))
    out.write(text.length)
    var acc = 0
    var bits = 0
    for (c in text) {
        acc = acc or ((c.code and 0x7f) shl bits); bits += 7
        while (bits >= 8) { out.write(acc and 0xff); acc = acc ushr 8; bits -= 8 }
    }
    if (bits > 0) out.write(acc and 0xff)
    return out.toByteArray()
}
