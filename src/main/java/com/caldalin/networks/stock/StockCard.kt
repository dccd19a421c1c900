/*
 * One card of the stock: its category, credentials, status string and creation time.
 */
package com.caldalin.networks.stock

data class StockCard(
    val id: String,
    val categoryId: String,
    val username: String,
    val password: String,
    val status: String,
    val createdAt: Long,
)
