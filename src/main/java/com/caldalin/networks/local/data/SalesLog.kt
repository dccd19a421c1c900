/*
 * Room row in sales_log for one handled SMS: raw message and sender, its timestamps, a success
 * flag, optional parsed sale fields and optional error text.
 */
package com.caldalin.networks.local.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sales_log")
data class SalesLog(
    @PrimaryKey val id: String,

    val walletId: String,
    val rawBody: String,
    val originatingAddress: String,
    val receivedAt: Long,                 // SMS timestamp
    val closedAt: Long,

    val success: Boolean,

    val customerPhone: String?,
    val amount: String?,
    val categoryName: String?,
    val cardUsername: String?,

    val errorMessage: String?
)
