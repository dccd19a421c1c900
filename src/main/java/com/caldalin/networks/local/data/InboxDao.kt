/*
 * Gives Room access to stored inbox messages: inserts that either keep or overwrite an existing
 * row, a newest-first live stream, lookup by id, single-column edits and deletion.
 */
package com.caldalin.networks.local.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface InboxDao {
    /** Insert; ignored if the id already exists. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(message: InboxMessage): Long

    /**
     * Overwrites every column of an existing row with the same id, including user edits.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(message: InboxMessage)

    /**
     * Re-emits the full list each time the table changes.
     */
    @Query("SELECT * FROM inbox_messages ORDER BY receivedAt DESC")
    fun observeAll(): Flow<List<InboxMessage>>

    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM inbox_messages WHERE id = :id")
    suspend fun get(id: String): InboxMessage?

    @Query("UPDATE inbox_messages SET editedPhone = :phone WHERE id = :id")
    suspend fun setEditedPhone(id: String, phone: String?)

    @Query("UPDATE inbox_messages SET selectedCategoryId = :categoryId WHERE id = :id")
    suspend fun setCategory(id: String, categoryId: String?)

    @Query("DELETE FROM inbox_messages WHERE id = :id")
    suspend fun delete(id: String)
}
