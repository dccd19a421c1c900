/*
 * One category's id, price text and stock count, as read by decideAutoSend.
 */
package com.caldalin.networks.local.logic

data class CategoryPrice(
    val id: String,
    val price: String,
    val availableCount: Int,
)
