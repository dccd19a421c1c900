/*
 * Extracts a phone identity and an amount from an SMS body using a caller-supplied regex. parseSms
 * bounds the body, compiles the pattern with the flags from javaRegexFlags, finds the first match
 * and reads every group name declared in the pattern text. parsedFromGroups then picks fields from
 * those groups, checks the currency and validates the phone and amount. Each failure surfaces as a
 * ParseError carrying a short reason code.
 */
package com.caldalin.networks.local.logic

import com.caldalin.networks.stock.decimalPointText
import java.math.BigDecimal
import java.util.regex.Matcher
import java.util.regex.Pattern

/** Longest SMS body accepted for parsing. */
private const val MAX_SMS_BODY_CHARS = 2000

/** Java flag bits for the pattern's `flags` field. */
private val JAVA_FLAG_BITS = mapOf(
    "ignorecase" to Pattern.CASE_INSENSITIVE,
    "dotall" to Pattern.DOTALL,
    "unicode_case" to Pattern.UNICODE_CASE,
)

/** Combined flag bits; with no known flag, defaults to
 * UNICODE_CASE | DOTALL | CASE_INSENSITIVE. */
fun javaRegexFlags(names: Collection<String>): Int =
    names.fold(0) { acc, n -> acc or (JAVA_FLAG_BITS[n.lowercase()] ?: 0) }
        .let { if (it == 0) Pattern.UNICODE_CASE or Pattern.DOTALL or Pattern.CASE_INSENSITIVE else it }

/**
 * Matches the body against the pattern (Java regex with the given flags)
 * and builds the result from its named groups. Throws [ParseError] on failure.
 */
@Throws(ParseError::class)
fun parseSms(body: String, pattern: String, flags: Collection<String> = emptyList()): ParsedSms {
    // The length cap is checked before compiling, so an oversized body is rejected without running
    // the regex.
    if (body.length > MAX_SMS_BODY_CHARS) throw ParseError("too_long")
    if (pattern.isBlank()) throw ParseError("no_pattern")
    val compiled = try {
        Pattern.compile(pattern, javaRegexFlags(flags))
    } catch (e: Exception) {
        throw ParseError("bad_pattern")
    }
    val matcher = compiled.matcher(body)
    // find() rather than matches() lets the pattern hit anywhere in the body, and only the first
    // hit is used.
    if (!matcher.find()) throw ParseError("no_match")
    val groups = namedGroups(matcher, compiled)
    return parsedFromGroups(groups)
}

/** Values of the pattern's declared named groups; null where a group
 * cannot be read. */
private fun namedGroups(matcher: Matcher, pattern: Pattern): Map<String, String?> {
    // Names come from the pattern text, so every declared group gets a key even when it took no
    // part in the match.
    val names = namedGroupNames(pattern.pattern())
    return names.associateWith { name ->
        try { matcher.group(name) } catch (_: Exception) { null }
    }
}

/** Extract group names declared as `(?<name>…)` from a pattern string. */
fun namedGroupNames(pattern: String): Set<String> =
    Regex("""\(\?<([A-Za-z][A-Za-z0-9]*)>""").findAll(pattern).map { it.groupValues[1] }.toSet()

/**
 * Takes the phone from phone, phone2 or sender and the amount from amount or amount2, using the
 * first non-null value in that order, then validates both.
 */
@Throws(ParseError::class)
fun parsedFromGroups(groups: Map<String, String?>): ParsedSms {
    val raw = groups["phone"] ?: groups["phone2"] ?: groups["sender"]
    val amountRaw = groups["amount"] ?: groups["amount2"]

    // Only Yemeni rial amounts are accepted: a matched currency group
    // carrying another mark is rejected.
    val currency = groups["currency"]
    // The currency check runs before the missing-field check, so a foreign mark is reported even
    // when other fields are absent.
    if (currency != null && currency != YEMENI_RIAL) throw ParseError("foreign_currency")

    if (raw.isNullOrBlank() || amountRaw.isNullOrBlank()) throw ParseError("missing_fields")
    val phone = identifier(raw) ?: throw ParseError("bad_phone")
    val amount = try {
        // Thousands commas are dropped and a decimal comma becomes a point: "1,500" is 1500, "12,5" 12.5.
        BigDecimal(decimalPointText(amountRaw))
    } catch (e: Exception) {
        throw ParseError("bad_amount")
    }
    // Zero and negative amounts are rejected with the same code as unparsable ones.
    if (amount <= BigDecimal.ZERO) throw ParseError("bad_amount")
    return ParsedSms(phone = phone, amount = amount)
}
