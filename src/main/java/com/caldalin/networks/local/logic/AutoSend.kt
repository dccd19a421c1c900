/*
 * Decides whether a parsed SMS should trigger sending a card. It checks the price match, then the
 * phone, then stock, so the first failing gate names the outcome.
 */
package com.caldalin.networks.local.logic

import com.caldalin.networks.stock.amountsEqual

/**
 * Auto-send decision for a parsed SMS.
 *
 * Rules:
 *  1. Match the received amount to a category price (MUST).
 *  2. Validate phone (MUST).
 *  3. Check stock (MUST).
 *  If all pass → Send(categoryId, phone) for the first matching category in stock.
 */
fun decideAutoSend(parsed: ParsedSms?, categories: List<CategoryPrice>): AutoSendDecision =
    when {
        parsed == null -> AutoSendDecision.Unparsed
        else -> {
            // Several categories may share a price, and all are kept so that a later one with
            // stock can still be chosen.
            val matching = categories.filter {
                amountsEqual(parsed.amount, it.price)
            }
            when {
                matching.isEmpty() -> AutoSendDecision.NoMatchingCategory
                // The phone is checked only after a price match, so an unmatched amount reports
                // NoMatchingCategory even when the phone is also bad.
                !isYemeniMobile(parsed.phone) -> AutoSendDecision.NonYemeniPhone
                else -> {
                    // Takes the first match in list order that has stock. For example, matches A
                    // (0 left) and B (3 left) send B.
                    val send = matching.firstOrNull { it.availableCount > 0 }
                    if (send != null) AutoSendDecision.Send(send.id, parsed.phone)
                    else AutoSendDecision.OutOfStock
                }
            }
        }
    }
