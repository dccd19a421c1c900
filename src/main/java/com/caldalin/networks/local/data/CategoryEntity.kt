package com.caldalin.networks.local.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A local card catalogue (a "category"): a name and a face price. */
@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey val id: String,
    val name: String,
    // Face price, e.g. "10".
    val price: String,
    val createdAt: Long,
)
