/*
 * Holds one wallet's record: its display fields, an SMS sender with a parse pattern and flag
 * string, and its activation, listing and server status.
 */
package com.caldalin.networks.local.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "wallets")
data class WalletEntity(
    @PrimaryKey val id: String,
    val name: String,
    val icon: String?,
    val smsSender: String?,
    val parseRegex: String?,
    val regexFlags: String,
    val updatedAt: String?,
    val activated: Boolean = false,
    val listed: Boolean = true,
    val serverActive: Boolean = true,
    val inactiveReason: String? = null,
    val expireAt: String? = null,
)
