/*
 * Checks a device lease signature. The device id, issue time and optional expiry are joined into a
 * pipe-separated UTF-8 payload, which is verified as SHA256withECDSA against a PEM key loaded by
 * loadEcPublicKey.
 */
package com.caldalin.networks.local.logic

import java.io.IOException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** Canonical lease payload: `${deviceId}|${issuedAt}|${expireAt ?: ""}` (UTF-8). */
fun leasePayload(deviceId: String, issuedAtIso: String, expireAtIso: String?): String =
    "$deviceId|$issuedAtIso|${expireAtIso ?: ""}"

fun verifyLease(
    deviceId: String,
    issuedAtIso: String,
    expireAtIso: String?,
    signatureB64: String,
    publicPem: String = DEVICE_LEASE_PUBLIC_PEM
): Boolean = try {
    // A missing expiry becomes an empty last field, so the payload ends with a pipe and must match
    // that exact signed string.
    val payload = leasePayload(deviceId, issuedAtIso, expireAtIso).toByteArray(Charsets.UTF_8)
    // A malformed signature, an unreadable key or a failed verification all become false through
    // the catch.
    val sig = Base64.getDecoder().decode(signatureB64.trim())
    val key = loadEcPublicKey(publicPem)
    Signature.getInstance("SHA256withECDSA").run {
        initVerify(key)
        update(payload)
        verify(sig)
    }
} catch (_: Exception) {
    false
}

@Throws(IOException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
fun loadEcPublicKey(pem: String): PublicKey {
    // Lines starting with ----- are dropped, and the remaining body lines are joined into one
    // Base64 string for the X.509 spec.
    val b64 = pem.lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("-----") }
        .joinToString("")
    val spec = X509EncodedKeySpec(Base64.getDecoder().decode(b64))
    return KeyFactory.getInstance("EC").generatePublic(spec)
}
