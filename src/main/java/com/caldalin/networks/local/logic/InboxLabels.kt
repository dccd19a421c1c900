/*
 * Builds the Arabic inbox label for a category and normalises the price through parseAmount and
 * formatAmount.
 */
package com.caldalin.networks.local.logic

import com.caldalin.networks.stock.formatAmount
import com.caldalin.networks.stock.parseAmount

/** "فئة <price> ريال - متبقي <n> كرت"; uses the trimmed name when the price does not parse. */
fun inboxCategoryLabel(name: String, price: String, remaining: Int): String {
    val display = parseAmount(price)?.let { formatAmount(it) } ?: name.trim()
    return "فئة $display ريال - متبقي $remaining كرت"
}
