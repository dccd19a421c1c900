package com.caldalin.networks.local.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An SMS held in the local inbox, with its raw body and the values parsed or edited from it.
 */
@Entity(tableName = "inbox_messages")
data class InboxMessage(
    @PrimaryKey val id: String,
    val walletId: String,                 // which wallet received it
    val rawBody: String,
    val originatingAddress: String,
    val receivedAt: Long,
    val parsedPhone: String?,
    val parsedAmount: String?,
    val selectedCategoryId: String?,
    val editedPhone: String?,
)
