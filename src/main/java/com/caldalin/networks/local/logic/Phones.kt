/*
 * Turns phone numbers typed in many forms into one comparable key. stripSeparators first maps
 * Arabic-Indic and extended digits to ASCII and removes spacing and punctuation, but keeps any
 * plus sign. localMobile then peels an optional "+", "00", "967" and "0" in that order and keeps
 * the first 9-digit mobile candidate. normalizeYemeni returns only that local form, while
 * identifier falls back to the cleaned digit string for numbers that are not Yemeni mobiles.
 */
package com.caldalin.networks.local.logic

/** Yemeni rial currency mark. */
const val YEMENI_RIAL = "ر.ي"

/**
 * Both digit ranges map onto the same ASCII digits, so a number typed with either set cleans to
 * identical output.
 */
private val ARABIC_INDIC = mapOf(
    '٠' to '0', '١' to '1', '٢' to '2', '٣' to '3', '٤' to '4',
    '٥' to '5', '٦' to '6', '٧' to '7', '٨' to '8', '٩' to '9',
    // Extended Arabic-Indic digits (U+06F0..U+06F9).
    '۰' to '0', '۱' to '1', '۲' to '2', '۳' to '3', '۴' to '4',
    '۵' to '5', '۶' to '6', '۷' to '7', '۸' to '8', '۹' to '9',
)

/** Characters removed from phone input after digit translation. */
private val SEPARATORS = charArrayOf(' ', '-', '\u00A0', '(', ')', '.', '\t')

/**
 * True for a 9-digit number that starts with a Yemeni mobile prefix.
 */
fun isYemeniMobile(digits: String): Boolean {
    if (digits.length != 9) return false
    if (!digits.all { it in '0'..'9' }) return false
    // Only the first two digits are checked against the prefix list, so "771234567" passes through
    // "77".
    return listOf("70", "71", "73", "77", "78").any { digits.startsWith(it) }
}

/** Translate Arabic-Indic & Eastern digits then strip separators, so one
 * stored phone matches however a sender types it. */
fun stripSeparators(raw: String): String = raw.trim()
    .map { ARABIC_INDIC[it] ?: it }
    .joinToString("")
    .let { s -> SEPARATORS.fold(s) { acc, c -> acc.replace(c.toString(), "") } }

private fun asciiDigits(s: String): Boolean = s.isNotEmpty() && s.all { it in '0'..'9' }

/**
 * Prefixes are stripped cumulatively and each stage is kept: "00967771234567" yields
 * "00967771234567", then "967771234567", then "771234567", and only the last passes
 * isYemeniMobile.
 */
private fun localMobile(input: String): String? {
    var core = input
    if (core.startsWith("+")) core = core.drop(1)
    val candidates = mutableListOf(core)
    if (core.startsWith("00")) {
        core = core.drop(2)
        candidates.add(core)
    }
    if (core.startsWith("967")) {
        core = core.drop(3)
        candidates.add(core)
    }
    if (core.startsWith("0")) {
        core = core.drop(1)
        candidates.add(core)
    }
    // Candidates are tried from least to most stripped, so the first valid form wins.
    for (sub in candidates) {
        if (isYemeniMobile(sub)) return sub
    }
    return null
}

/**
 * Converts any typed form of a phone to the stored local form: the 9-digit
 * 7-prefixed subscriber number, or null for anything that doesn't parse
 * as Yemeni (see [identifier] for identities that may be non-Yemeni).
 */
fun normalizeYemeni(raw: String?): String? {
    if (raw == null) return null
    val s = stripSeparators(raw)
    // Input made only of whitespace or separators stops here as null.
    if (s.isEmpty()) return null
    return localMobile(s)
}

/** Identity string for a phone. Yemeni inputs normalize to the 9-digit
 * canonical form; other inputs key on their own digits (a leading "+"
 * dropped). null when the result is not all ASCII digits. */
fun identifier(raw: String?): String? {
    // A Yemeni match always wins, and only otherwise is the raw input cleaned again.
    normalizeYemeni(raw)?.let { return it }
    if (raw == null) return null
    // The plus is dropped after cleaning, so "+44 20 7946" becomes "44207946"; any remaining
    // letter or symbol makes the result null.
    val s = stripSeparators(raw).let { if (it.startsWith("+")) it.drop(1) else it }
    return if (asciiDigits(s)) s else null
}
