/*
 * Room row for one card; status holds one of the companion strings, and the CardDao queries repeat
 * those strings as literals.
 */
package com.caldalin.networks.local.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A card inside a local catalogue: its id, credentials, status, and reservation. */
@Entity(tableName = "cards")
data class CardEntity(
    @PrimaryKey val id: String,
    val categoryId: String,
    val username: String,
    val password: String,
    // AVAILABLE | RESERVED | SOLD.
    val status: String,
    val reservedInboxId: String?,
    val createdAt: Long,
) {
    /**
     * Changing a value here also requires changing the matching literals in the CardDao queries.
     */
    companion object {
        const val AVAILABLE = "available"
        const val RESERVED = "reserved"
        const val SOLD = "sold"
    }
}
