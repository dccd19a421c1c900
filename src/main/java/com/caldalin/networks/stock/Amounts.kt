/*
 * Reads, prints and compares money amounts as BigDecimal, so "10", "10.0" and "10,00" are one
 * amount.
 */
package com.caldalin.networks.stock

import java.math.BigDecimal

/** A positive amount from text (a decimal comma is read as a point), or null. */
fun parseAmount(text: String): BigDecimal? =
    text.trim().replace(',', '.').toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO }

/** Without trailing zeros or exponent: 10.50 prints as "10.5", 1E+2 as "100". */
fun formatAmount(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()

/** True when the price text parses to the same amount, whatever its scale. */
fun amountsEqual(amount: BigDecimal, price: String): Boolean =
    parseAmount(price)?.let { it.compareTo(amount) == 0 } ?: false
