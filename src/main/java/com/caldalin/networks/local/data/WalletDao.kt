/*
 * Provides Room access to the wallets table: a name-sorted Flow that re-emits when the table
 * changes, one-shot reads, and replace-on-conflict writes. It also prunes every row whose id is
 * absent from a given list.
 */
package com.caldalin.networks.local.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WalletDao {
    @Query("SELECT * FROM wallets ORDER BY name")
    fun observeAll(): Flow<List<WalletEntity>>

    @Query("SELECT * FROM wallets")
    suspend fun listAll(): List<WalletEntity>

    /**
     * Returns only activated wallets that have a non-null smsSender.
     */
    @Query("SELECT * FROM wallets WHERE activated = 1 AND smsSender IS NOT NULL")
    suspend fun listActivatedWithSender(): List<WalletEntity>

    @Query("SELECT * FROM wallets WHERE id = :id")
    suspend fun get(id: String): WalletEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(wallet: WalletEntity)

    /**
     * Deletes every row whose id is not in keep; rows listed in keep stay untouched.
     */
    @Query("DELETE FROM wallets WHERE id NOT IN (:keep)")
    suspend fun deleteMissing(keep: List<String>)
}
