/*
 * Unit tests of the lease and wallet-status functions, with no Android involved. Signatures are
 * made here with a fresh P-256 key over a pipe-joined payload and handed to verifyLease as Base64,
 * with the public key as PEM. The expiry cases feed millisecond times from parseIsoMillis, and the
 * status cases check which kind wins for each mix of flags and reasons.
 */
package com.caldalin.networks.local.logic

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The lock's rules: the lease signature, expiry on the trusted clock, and the wallet status. */
class LeaseRulesTest {
    /**
     * Each call makes a new key pair, so a signature made with one pair fails verification against
     * another.
     */
    private fun keyPair() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /**
     * Wraps the X.509-encoded public key bytes in PEM armour with 64-character Base64 lines.
     */
    private fun pem(bytes: ByteArray) =
        "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(bytes) + "\n-----END PUBLIC KEY-----"

    @Test
    fun leaseVerifiesOnlyItsOwnPayloadUnderItsOwnKey() {
        val keys = keyPair()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private)
            // The signed bytes are device id and expiry followed by an empty third field, which
            // matches a null third argument to verifyLease; any value there changes the payload
            // and fails verification.
            update("dev-1|2026-01-01T00:00:00Z|".toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }
        val publicPem = pem(keys.public.encoded)
        assertTrue(verifyLease("dev-1", "2026-01-01T00:00:00Z", null, signature, publicPem))
        assertFalse(verifyLease("dev-1", "2026-01-01T00:00:00Z", "2027-01-01T00:00:00Z", signature, publicPem))
        assertFalse(verifyLease("dev-2", "2026-01-01T00:00:00Z", null, signature, publicPem))
        assertFalse(verifyLease("dev-1", "2026-01-01T00:00:00Z", null, signature, pem(keyPair().public.encoded)))
        // A signature that is not Base64 gives false instead of throwing.
        assertFalse(verifyLease("dev-1", "2026-01-01T00:00:00Z", null, "not base64!", publicPem))
    }

    @Test
    fun leaseExpiryUsesTheLatestOfDeviceServerAndSmsTime() {
        val expire = "2026-06-01T00:00:00Z"
        val before = parseIsoMillis("2026-05-01T00:00:00+00:00")!!
        // One millisecond past the expiry.
        val after = parseIsoMillis(expire)!! + 1
        // The trusted time is the latest of the clocks given: 1000 and 5000 give 5000.
        assertEquals(5000L, trustedNowMillis(1000, 5000, null))
        // The device clock and the issue time both fall before the expiry, and there is no SMS
        // anchor, so the lease is still valid.
        assertFalse(leaseExpired(expire, before, "2026-04-01T00:00:00Z", null))
        // A backdated device clock does not hide an SMS or an issue time past the expiry.
        assertTrue(leaseExpired(expire, before, null, smsClockAnchor(null, after, before)))
        // An issue time after the expiry counts even though the device clock is earlier.
        assertTrue(leaseExpired(expire, before, "2026-07-01T00:00:00Z", null))
        // A time exactly equal to the expiry already counts as expired.
        assertTrue(leaseExpired(expire, parseIsoMillis(expire)!!, null, null))
        // A null expiry never expires, and an unparseable expiry string is also not treated as
        // expired.
        assertFalse(leaseExpired(null, after, null, after))
        assertFalse(leaseExpired("garbage", after, null, null))
    }

    @Test
    fun walletStatusFollowsItsPriorityOrder() {
        fun kind(activated: Boolean, serverActive: Boolean, reason: String?, sub: String? = null) =
            walletEffectiveStatus(activated, serverActive, reason, sub).kind
        // A disabled_by_admin reason gives Disabled while nothing is activated, and device_unbound
        // gives Unbound even on an activated wallet.
        assertEquals(EffectiveStatusKind.Disabled, kind(false, false, "disabled_by_admin"))
        assertEquals(EffectiveStatusKind.Unbound, kind(true, false, "device_unbound"))
        assertEquals(EffectiveStatusKind.WalletStopped, kind(false, false, "pending_activation"))
        // A server-active wallet that is not activated stays Pending even when its subscription
        // says expired.
        assertEquals(EffectiveStatusKind.Pending, kind(false, true, null, "expired"))
        assertEquals(EffectiveStatusKind.Expired, kind(true, true, null, "expired"))
        assertEquals(EffectiveStatusKind.Active, kind(true, true, null, "active"))
        // The cancelled reason replaces the expired label.
        assertEquals("أُلغي الاشتراك", walletEffectiveStatus(true, true, "cancelled", "expired").label)
        assertTrue(allowsTokenEntry(EffectiveStatusKind.Unbound))
        assertFalse(allowsTokenEntry(EffectiveStatusKind.Expired))
        // The first argument wins when it is set; otherwise the second is returned.
        assertEquals("cancelled", profileLockReason(null, "cancelled"))
        assertEquals("device_unbound", profileLockReason("device_unbound", "active"))
    }
}
