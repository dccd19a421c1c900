/*
 * Renders epoch milliseconds as Arabic text in the fixed Asia/Aden zone. format gives a day, month
 * name and year followed by a 12-hour clock, and formatTime gives the clock alone. Both share the
 * private clock helper.
 */
package com.caldalin.networks.local.logic

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/** Arabic date/time formatting in the Asia/Aden zone. Pattern: "31 يوليو 2026، 10:00 ص". */
object AdenTime {
    val zone: ZoneId = ZoneId.of("Asia/Aden")

    /**
     * Indexed by monthValue - 1, so January (1) maps to slot 0.
     */
    private val months = arrayOf(
        "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
        "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"
    )

    fun format(millis: Long): String {
        val zdt = Instant.ofEpochMilli(millis).atZone(zone)
        return "${zdt.dayOfMonth} ${months[zdt.monthValue - 1]} ${zdt.year}، ${clock(zdt)}"
    }

    /** Time-of-day only in Aden zone: "10:00 ص". */
    fun formatTime(millis: Long): String =
        clock(Instant.ofEpochMilli(millis).atZone(zone))

    private fun clock(zdt: ZonedDateTime): String {
        val h = zdt.hour
        // Hour 0 becomes 12 ص and hour 12 becomes 12 م. For example, 14:05 renders as 2:05 م, with
        // the minute padded to two digits.
        val hh = h % 12
        val am = if (h < 12) "ص" else "م"
        return "${if (hh == 0) 12 else hh}:${zdt.minute.toString().padStart(2, '0')} $am"
    }

    /** Format an ISO instant string; "" when null/unparseable. */
    fun formatIso(iso: String?): String {
        // Any input that parseIsoMillis turns into null yields an empty string rather than an
        // exception.
        val m = parseIsoMillis(iso) ?: return ""
        return format(m)
    }
}
