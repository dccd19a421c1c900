/*
 * Helpers for local records: stable SMS ids, loose wallet id matching, the phone to display, and
 * entity-to-stock conversion.
 */
package com.caldalin.networks.local.data

import com.caldalin.networks.stock.StockCard
import com.caldalin.networks.stock.StockCategory
import java.util.UUID

/**
 * Name-based UUID from sender, receive time and body, so the same SMS always maps to the same id.
 */
fun inboxMessageId(originatingAddress: String, rawBody: String, receivedAt: Long): String {
    // Newlines keep the fields apart, so address "1" at time 23 differs from address "12" at time
    // 3.
    val key = "$originatingAddress\n$receivedAt\n$rawBody".toByteArray(Charsets.UTF_8)
    // nameUUIDFromBytes hashes the bytes into a version 3 UUID, so equal input always gives the
    // same id.
    return UUID.nameUUIDFromBytes(key).toString()
}

/** Compares wallet ids ignoring surrounding whitespace and case. */
fun sameWalletId(local: String, remote: String): Boolean =
    local.trim().equals(remote.trim(), ignoreCase = true)

/** Edited phone when set and not blank, otherwise the parsed phone (or empty). */
val InboxMessage.displayPhone: String
    get() = editedPhone?.takeIf { it.isNotBlank() }
        ?: parsedPhone.orEmpty()

fun CategoryEntity.toStock(): StockCategory = StockCategory(id, name, price)

fun CardEntity.toStock(): StockCard = StockCard(id, categoryId, username, password, status, createdAt)
