/*
 * Room access to categories, listed oldest first either as a live Flow or as a one-shot list;
 * upsert inserts a row or replaces the one with the same id.
 */
package com.caldalin.networks.local.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface CategoryDao {
    @Query("SELECT * FROM categories ORDER BY createdAt ASC")
    fun observeAll(): Flow<List<CategoryEntity>>

    @Query("SELECT * FROM categories ORDER BY createdAt ASC")
    suspend fun listAll(): List<CategoryEntity>

    @Query("SELECT * FROM categories WHERE id = :id")
    suspend fun get(id: String): CategoryEntity?

    @Upsert
    suspend fun upsert(row: CategoryEntity)

    /**
     * Leaves cards with this categoryId untouched; CardDao.deleteIn clears those.
     */
    @Query("DELETE FROM categories WHERE id = :id")
    suspend fun delete(id: String)
}
