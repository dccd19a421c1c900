/*
 * Room access to cards, which move from available to reserved to sold; the update methods return
 * the number of changed rows, so a transition that did not apply returns 0.
 */
package com.caldalin.networks.local.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CardDao {
    @Query("SELECT * FROM cards ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<CardEntity>>

    @Query("SELECT * FROM cards WHERE categoryId = :categoryId AND status = 'available' ORDER BY createdAt ASC")
    suspend fun listAvailableIn(categoryId: String): List<CardEntity>

    /**
     * Takes the oldest available card first, so cards leave a category in insertion order; returns
     * null when none is available.
     */
    @Query("SELECT * FROM cards WHERE categoryId = :categoryId AND status = 'available' ORDER BY createdAt ASC LIMIT 1")
    suspend fun firstAvailable(categoryId: String): CardEntity?

    @Query("SELECT username FROM cards")
    suspend fun listUsernames(): List<String>

    @Query("SELECT COUNT(*) FROM cards WHERE categoryId = :categoryId AND status = 'available'")
    suspend fun availableCount(categoryId: String): Int

    @Insert
    suspend fun insert(row: CardEntity): Long

    /**
     * Sells a card that is either available or reserved and clears its reservation; 0 means the
     * card was already sold or the id is unknown.
     */
    @Query("UPDATE cards SET status = 'sold', reservedInboxId = NULL WHERE id = :cardId AND status != 'sold'")
    suspend fun markSold(cardId: String): Int

    /**
     * Only an available card can be reserved, so 0 means the card was not available at the time of
     * the update.
     */
    @Query("UPDATE cards SET status = 'reserved', reservedInboxId = :inboxId WHERE id = :cardId AND status = 'available'")
    suspend fun reserve(cardId: String, inboxId: String): Int

    @Query("UPDATE cards SET status = 'available', reservedInboxId = NULL WHERE id = :cardId AND status = 'reserved'")
    suspend fun unreserve(cardId: String): Int

    /**
     * LIMIT 1 returns a single card even if several cards are reserved for the same inbox.
     */
    @Query("SELECT * FROM cards WHERE reservedInboxId = :inboxId AND status = 'reserved' LIMIT 1")
    suspend fun reservedFor(inboxId: String): CardEntity?

    @Query("DELETE FROM cards WHERE categoryId = :categoryId AND status != 'sold'")
    suspend fun deleteAvailableIn(categoryId: String)

    @Query("DELETE FROM cards WHERE categoryId = :categoryId")
    suspend fun deleteIn(categoryId: String)
}
