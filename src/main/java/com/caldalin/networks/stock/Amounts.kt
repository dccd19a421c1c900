/*
 * Reads, prints and compares money amounts as BigDecimal, so "10", "10.0" and "10,00" are one
 * amount, and "1,000" is a thousand.
 */
package com.caldalin.networks.stock

import java.math.BigDecimal

/** A positive amount from text (read through [decimalPointText]), or null. */
fun parseAmount(text: String): BigDecimal? =
    decimalPointText(text.trim()).toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO }

/**
 * Commas before three-digit groups separate thousands and are dropped ("12,500.00" → "12500.00");
 * any other comma is a decimal comma and becomes a point ("12,5" → "12.5").
 */
fun decimalPointText(text: String): String =
    if (Regex("""\d{1,3}(,\d{3})+(\.\d+)?""").matches(text)) text.replace(",", "") else text.replace(',', '.')

/** Without trailing zeros or exponent: 10.50 prints as "10.5", 1E+2 as "100". */
fun formatAmount(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()

/** True when the price text parses to the same amount, whatever its scale. */
fun amountsEqual(amount: BigDecimal, price: String): Boolean =
    parseAmount(price)?.let { it.compareTo(amount) == 0 } ?: false
