/*
 * Room access to sales_log: writes attempt rows, streams them newest-closed first, and answers
 * aggregate lookups over the logged SMS columns.
 */
package com.caldalin.networks.local.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SalesLogDao {
    /**
     * REPLACE makes inserting an existing id overwrite that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(row: SalesLog)

    /**
     * The Flow re-emits the wallet's full list on table changes; ties in closedAt have no defined
     * order.
     */
    @Query("""
        SELECT * FROM sales_log
        WHERE walletId = :walletId
        ORDER BY closedAt DESC
    """)
    fun observeWallet(walletId: String): Flow<List<SalesLog>>

    @Query("SELECT * FROM sales_log ORDER BY closedAt DESC")
    fun observeAll(): Flow<List<SalesLog>>

    /** Distinct walletIds with at least one logged attempt. */
    @Query("SELECT DISTINCT walletId FROM sales_log")
    fun observeLoggedWalletIds(): Flow<List<String>>

    /** Newest logged SMS timestamp, or null when nothing is logged. */
    @Query("SELECT MAX(receivedAt) FROM sales_log")
    suspend fun latestLoggedSms(): Long?

    /**
     * Counts logged rows for this exact originating SMS, identified by
     * sender, body and timestamp together.
     */
    @Query("""
        SELECT COUNT(*) FROM sales_log
        WHERE originatingAddress = :sender AND rawBody = :rawBody AND receivedAt = :receivedAt
    """)
    /**
     * Matching needs exact equality on all three columns; zero means this SMS is not logged.
     */
    suspend fun countForSms(sender: String, rawBody: String, receivedAt: Long): Int

}
