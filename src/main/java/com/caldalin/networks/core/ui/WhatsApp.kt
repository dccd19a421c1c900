/*
 * Turns free-form phone text into a wa.me chat link, or null if too short.
 */
package com.caldalin.networks.core.ui

fun whatsappUri(raw: String?): String? {
    val digits = raw.orEmpty().filter(Char::isDigit).trimStart('0')
    if (digits.length < 9) return null
    // For example, 771234567 and 0771234567 become 967771234567, while digits already starting
    // with 967 (once a 00 prefix is dropped) are kept.
    val intl = if (digits.startsWith("967")) digits else "967$digits"
    return "https://wa.me/$intl"
}
