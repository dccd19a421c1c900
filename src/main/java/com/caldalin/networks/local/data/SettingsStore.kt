/*
 * Exposes each setting in the shared localSettingsStore DataStore as a Flow mapped from its
 * preferences, applying defaults on read, and writes them through suspend edit calls. All members
 * use the same store and the private keys below. Setters normalize or filter their input first, so
 * readers only ever see cleaned values.
 */
package com.caldalin.networks.local.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.caldalin.networks.core.net.normalizeBaseUrl
import com.caldalin.networks.core.ui.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Local DataStore preferences: base URL, auto-send toggle, theme, latest SMS timestamp and support WhatsApp number. */
class SettingsStore(private val context: Context) {
    /**
     * A missing key reads as an empty string, and any trailing slashes are trimmed, so callers can
     * append paths.
     */
    val baseUrl: Flow<String> = context.localSettingsStore.data.map { it[BASE_URL].orEmpty().trimEnd('/') }
    /**
     * Reads as true until setAutoSend has stored a value.
     */
    val autoSend: Flow<Boolean> = context.localSettingsStore.data.map { it[AUTO_SEND] ?: true }
    /**
     * ThemeMode.fromStored gets both the THEME string and the DARK_MODE boolean, either of which
     * may be null.
     */
    val themeMode: Flow<String> = context.localSettingsStore.data.map { ThemeMode.fromStored(it[THEME], it[DARK_MODE]) }
    /**
     * Null until noteLatestSms first stores a value.
     */
    val latestSmsAt: Flow<Long?> = context.localSettingsStore.data.map { it[LATEST_SMS] }
    val supportWhatsapp: Flow<String> = context.localSettingsStore.data.map { it[SUPPORT_WHATSAPP].orEmpty() }

    suspend fun setBaseUrl(value: String) {
        context.localSettingsStore.edit { it[BASE_URL] = normalizeBaseUrl(value) }
    }

    suspend fun setAutoSend(value: Boolean) {
        context.localSettingsStore.edit { it[AUTO_SEND] = value }
    }

    suspend fun setTheme(value: String) {
        context.localSettingsStore.edit {
            it[THEME] = ThemeMode.normalize(value)
            // Dropping DARK_MODE means later reads resolve the theme from THEME alone.
            it.remove(DARK_MODE)
        }
    }

    /** Stores the support WhatsApp number; a blank value keeps the previous one. */
    suspend fun setSupportWhatsapp(value: String) {
        val clean = value.trim()
        if (clean.isEmpty()) return
        context.localSettingsStore.edit { it[SUPPORT_WHATSAPP] = clean }
    }

    /** Remembers the newest stored SMS timestamp; an older value never replaces a newer one. */
    suspend fun noteLatestSms(receivedAt: Long) {
        context.localSettingsStore.edit { prefs ->
            val current = prefs[LATEST_SMS]
            // Read and write happen inside one edit transaction. For example, with current 1000,
            // 900 or 1000 leaves it unchanged and 1200 replaces it.
            if (current == null || receivedAt > current) prefs[LATEST_SMS] = receivedAt
        }
    }

    /**
     * These strings are the stored key names, so renaming one makes previously saved values
     * unreadable.
     */
    private companion object {
        val BASE_URL = stringPreferencesKey("base_url")
        val AUTO_SEND = booleanPreferencesKey("auto_send")
        val THEME = stringPreferencesKey("theme_mode")
        val DARK_MODE = booleanPreferencesKey("dark_mode")
        val LATEST_SMS = longPreferencesKey("latest_sms_at")
        val SUPPORT_WHATSAPP = stringPreferencesKey("support_whatsapp")
    }
}
