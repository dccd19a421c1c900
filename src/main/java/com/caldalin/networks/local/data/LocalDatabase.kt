/*
 * Defines the app's Room database over cards, wallets, inbox messages, categories and sales logs,
 * and builds it with migrations that bring older files up to version 3. Room runs the migrations
 * in order when opening an older file, and each only adds wallet columns, so existing rows stay
 * valid.
 */
package com.caldalin.networks.local.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising the version needs a matching migration in create, or opening an older file fails.
 */
@Database(
    entities = [CardEntity::class, WalletEntity::class, InboxMessage::class, CategoryEntity::class, SalesLog::class],
    version = 3,
    exportSchema = true,
)
abstract class LocalDatabase : RoomDatabase() {
    abstract fun cards(): CardDao
    abstract fun wallets(): WalletDao
    abstract fun inbox(): InboxDao
    abstract fun categories(): CategoryDao
    abstract fun logs(): SalesLogDao

    companion object {
        const val NAME = "t4l-local.db"

        /** v1 -> v2: adds the activated, listed and serverActive wallet flags. */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE wallets ADD COLUMN activated INTEGER NOT NULL DEFAULT 0")
                // NOT NULL columns need defaults for old rows, so existing wallets become listed
                // and server-active but not activated.
                db.execSQL("ALTER TABLE wallets ADD COLUMN listed INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE wallets ADD COLUMN serverActive INTEGER NOT NULL DEFAULT 1")
            }
        }

        /** v2 -> v3: adds the inactive reason and lease expiry columns. */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Nullable TEXT columns need no default, so old rows read null.
                db.execSQL("ALTER TABLE wallets ADD COLUMN inactiveReason TEXT")
                db.execSQL("ALTER TABLE wallets ADD COLUMN expireAt TEXT")
            }
        }

        /**
         * Each call builds a new instance opened on the same file name.
         */
        fun create(context: Context): LocalDatabase =
            Room.databaseBuilder(context, LocalDatabase::class.java, NAME)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                .build()
    }
}
