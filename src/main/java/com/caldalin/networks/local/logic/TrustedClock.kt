/*
 * Computes a trusted current time as the latest of the device clock, the server issue stamp and
 * the SMS stamp, and uses it to decide lease expiry from ISO-8601 wire strings.
 */
package com.caldalin.networks.local.logic

import java.time.Instant

/**
 * Trusted clock. The device clock is user-controlled, so backdating it
 * could fake an open lease. The server issued_at of the last sync and the
 * date of the latest banking SMS can only move trusted time forward.
 *
 * Pure and framework-free: every value crossing this boundary is wire
 * format (ISO-8601 strings) or epoch millis.
 */

fun smsClockAnchor(vararg stamps: Long?): Long? = stamps.filterNotNull().maxOrNull()

/**
 * Null stamps fall back to deviceNow, so they never pull the result down. For example, device
 * 1000, issued 5000 and SMS null give 5000.
 */
fun trustedNowMillis(
    deviceNow: Long,
    lastIssuedAtMillis: Long?,
    latestSmsMillis: Long?,
): Long = maxOf(deviceNow, lastIssuedAtMillis ?: deviceNow, latestSmsMillis ?: deviceNow)

/** Parse a wire ISO-8601 instant to epoch millis. Accepts both "Z" and
 * "+00:00" suffixes. */
fun parseIsoMillis(iso: String?): Long? {
    if (iso.isNullOrBlank()) return null
    return try {
        Instant.parse(iso).toEpochMilli()
    } catch (e: Exception) {
        try {
            // The retry rewrites "+00:00" to "Z" so the offset form can parse when the first
            // attempt rejects it; any other failure yields null.
            Instant.parse(iso.replace("+00:00", "Z")).toEpochMilli()
        } catch (e2: Exception) {
            null
        }
    }
}

/** Expiry checked against trusted time: the latest issued_at and the date
 * of the latest banking SMS. Both only move the clock forward, so
 * backdating the device clock cannot un-expire a lease. A null expiry
 * never expires. */
fun leaseExpired(
    expireAtIso: String?,
    deviceNow: Long,
    lastIssuedAtIso: String?,
    latestSmsMillis: Long?,
): Boolean {
    // A missing or unparsable expiry counts as never expired.
    val expireAt = parseIsoMillis(expireAtIso) ?: return false
    val now = trustedNowMillis(
        deviceNow,
        parseIsoMillis(lastIssuedAtIso),
        latestSmsMillis,
    )
    // Reaching the expiry instant exactly already counts as expired.
    return now >= expireAt
}
