/*
 * Keeps a device token and a JSON-encoded profile in encrypted shared preferences, running every
 * read and write on the injected dispatcher. The preferences are opened lazily on first use. If
 * opening fails with a security or I/O error, the file is deleted and created once more, and a
 * flag records that the stored session was lost. That flag stays set until consumeRebuilt reads
 * it. Writes commit synchronously and throw when the commit reports failure.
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
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Encrypted store for the device session: the `device_token` and the cached
 * `DeviceProfile`, kept in EncryptedSharedPreferences. Every call hops to [io].
 *
 * If the prefs file can't be opened with the current master key, it is wiped
 * and rebuilt instead of failing; the lost session is reported once through
 * [consumeRebuilt].
 */
class SecretStore(
    context: Context,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val json: Json = Json {
        /**
         * Saved profiles that carry fields this model lacks still decode instead of failing.
         */
        ignoreUnknownKeys = true
        explicitNulls = false
    },
) {
    private val app = context.applicationContext

    // Set by recreatePrefs and cleared by consumeRebuilt; getAndSet ensures only one caller sees
    // true per rebuild.
    private val rebuilt = AtomicBoolean(false)

    // The default lazy is synchronized, so only one thread opens or rebuilds the file.
    private val prefs: SharedPreferences by lazy {
        try {
            createPrefs()
        } catch (e: GeneralSecurityException) {
            recreatePrefs()
        } catch (e: IOException) {
            recreatePrefs()
        }
    }

    private fun recreatePrefs(): SharedPreferences {
        // Deleting first discards data the current master key cannot read, so the retry starts
        // from an empty file.
        app.deleteSharedPreferences(PREFS_NAME)
        rebuilt.set(true)
        return try {
            createPrefs()
        } catch (e: GeneralSecurityException) {
            // A second failure is not retried here; it escapes the lazy initializer, so the next
            // access to prefs tries again.
            throw IllegalStateException("تعذر فتح مخزن الجهاز", e)
        } catch (e: IOException) {
            throw IllegalStateException("تعذر فتح مخزن الجهاز", e)
        }
    }

    private fun createPrefs(): SharedPreferences = EncryptedSharedPreferences.create(
        app,
        PREFS_NAME,
        MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Returns true exactly once after prefs were rebuilt.
     */
    suspend fun consumeRebuilt(): Boolean = withContext(io) {
        // Touching prefs runs the lazy open first, so a rebuild triggered by this call is reported
        // by this same call.
        prefs // force creation/rebuild
        rebuilt.getAndSet(false)
    }

    suspend fun deviceToken(): String? = withContext(io) {
        prefs.getString(KEY_TOKEN, null)
    }

    suspend fun profile(): DeviceProfile? = withContext(io) {
        prefs.getString(KEY_PROFILE, null)?.let {
            // Missing or undecodable JSON yields null rather than an exception.
            runCatching { json.decodeFromString(DeviceProfile.serializer(), it) }.getOrNull()
        }
    }

    /**
     * Token and profile are written in one edit and committed together.
     */
    suspend fun saveSession(token: String, profile: DeviceProfile) = withContext(io) {
        // Both keys go into a single commit, so they are written together.
        val written = prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_PROFILE, json.encodeToString(profile))
            .commit()
        // commit returns false when the write did not succeed; check turns that into an
        // IllegalStateException.
        check(written) { "تعذر حفظ جلسة الجهاز" }
    }

    /** Profile-only refresh; commit so callers can rely on durability. */
    suspend fun saveProfile(profile: DeviceProfile) = withContext(io) {
        // The stored token is left unchanged.
        val written = prefs.edit()
            .putString(KEY_PROFILE, json.encodeToString(profile))
            .commit()
        check(written) { "تعذر حفظ الملف الشخصي" }
    }

    companion object {
        private const val PREFS_NAME = "t4l_local_secrets"
        private const val KEY_TOKEN = "device_token"
        private const val KEY_PROFILE = "device_profile"
    }
}
