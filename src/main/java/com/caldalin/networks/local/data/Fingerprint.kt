/*
 * Hashes the Android ID into a hex fingerprint using a shared UTF-8 SHA-256 helper.
 */
package com.caldalin.networks.local.data

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

/** Device fingerprint: SHA-256 of the Android ID ("unknown" when it is unavailable). */
fun deviceFingerprint(context: Context): String {
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    return sha256Hex(androidId)
}

/**
 * Each of the 32 digest bytes is formatted as two hex digits, so the output is always 64 lowercase
 * characters.
 */
fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
