/*
 * Keeps one device token per wallet id in an EncryptedSharedPreferences file that is opened lazily
 * on first use. Every public call switches to the io dispatcher, so opening and disk commits run
 * off the caller's thread. If the file cannot be opened, it is deleted and recreated empty.
 * consumeRebuilt then reports that rebuild once.
 */
package com.caldalin.networks.local.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Encrypted <wallet-id → device token> map in a separate prefs file. */
class TokenStore(
    context: Context,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val app = context.applicationContext
    /** Set when opening [prefs] had to rebuild an unreadable store — consume once
     * via [consumeRebuilt]. */
    private val rebuilt = AtomicBoolean(false)

    // Touch the EncryptedSharedPreferences scheme under withContext(io) only.
    //
    // If the store file exists but can't be opened, recover to a fresh, empty store.
    private val prefs by lazy {
        // Either exception from opening leads to a rebuild; the default synchronized lazy runs
        // this at most once per successful open.
        try {
            createPrefs()
        } catch (e: GeneralSecurityException) {
            recreatePrefs()
        } catch (e: IOException) {
            recreatePrefs()
        }
    }

    private fun recreatePrefs(): SharedPreferences {
        // Deleting first matters because reopening the same unreadable file would fail again;
        // every stored token is lost here.
        app.deleteSharedPreferences(PREFS_NAME)
        rebuilt.set(true)
        // A fresh store should always create; one failure here is unrecoverable → fatal.
        return try {
            createPrefs()
        } catch (e: GeneralSecurityException) {
            throw IllegalStateException("تعذر فتح مخزن التوكن", e)
        } catch (e: IOException) {
            throw IllegalStateException("تعذر فتح مخزن التوكن", e)
        }
    }

    /**
     * Pref keys use AES256-SIV, which is deterministic, so the same walletId always maps to the
     * same encrypted key for lookups.
     */
    private fun createPrefs(): SharedPreferences = EncryptedSharedPreferences.create(
        app,
        PREFS_NAME,
        MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /** One-shot: true if opening [prefs] rebuilt an unreadable store since the last call. */
    suspend fun consumeRebuilt(): Boolean = withContext(io) { prefs; rebuilt.getAndSet(false) }

    /**
     * Null when no token was saved for this wallet, including after a rebuild.
     */
    suspend fun get(walletId: String): String? = withContext(io) { prefs.getString(walletId, null) }

    suspend fun put(walletId: String, token: String) = withContext(io) {
        // commit writes synchronously and returns false on failure, which error turns into an
        // IllegalStateException.
        if (!prefs.edit().putString(walletId, token).commit()) error("تعذر حفظ التوكن")
    }

    suspend fun remove(walletId: String) = withContext(io) {
        if (!prefs.edit().remove(walletId).commit()) error("تعذر حذف التوكن")
    }

    /**
     * Renaming this file orphans every token already stored under the old name.
     */
    companion object { private const val PREFS_NAME = "t4l_local_wallet_tokens" }
}
