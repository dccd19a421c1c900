/*
 * Builds endpoint URLs from a base URL, sends them through the shared JsonHttp, and decodes the
 * replies with its json instance. Activation posts the fingerprint and app version with the given
 * token and returns the device token that profile then requires. The catalog and icon calls pass
 * no token.
 */
package com.caldalin.networks.local.data

import com.caldalin.networks.core.net.JsonHttp
import com.caldalin.networks.core.net.normalizeBaseUrl

/**
 * Backend client over [JsonHttp] for the device-side calls: [catalog],
 * [activateWallet], [profile], and wallet icons.
 */
class DeviceApi(private val http: JsonHttp = JsonHttp()) {
    /** Unauthenticated catalogue of wallet types. */
    suspend fun catalog(baseUrl: String): List<WalletCatalogItem> {
        val url = normalizeBaseUrl(baseUrl) + "/ingest/v1/wallets"
        // Unwraps the wallets list from the response envelope.
        return http.json.decodeFromString(WalletCatalogResponse.serializer(), http.get(url)).wallets
    }

    /** Activation returns the device token and profile in one step. */
    suspend fun activateWallet(
        baseUrl: String,
        walletId: String,
        token: String,
        fingerprint: String,
        appVersion: String,
    ): ActivateOut {
        val url = normalizeBaseUrl(baseUrl) + "/device/v1/wallets/$walletId/activate"
        val body = http.json.encodeToString(WalletActivateIn.serializer(),
            WalletActivateIn(fingerprint, appVersion))
        // A reply that does not match ActivateOut makes decodeFromString throw, and the exception
        // propagates to the caller.
        return http.json.decodeFromString(ActivateOut.serializer(), http.post(url, body, token))
    }

    suspend fun profile(baseUrl: String, deviceToken: String): DeviceProfile {
        val url = normalizeBaseUrl(baseUrl) + "/device/v1/profile"
        return http.json.decodeFromString(DeviceProfile.serializer(), http.get(url, deviceToken))
    }

    /** Unauthenticated icon download URL, or null when no icon is set. */
    fun iconUrl(baseUrl: String, icon: String?): String? {
        // Null and blank names both end up empty: "  " trims to "" and returns null, while " a.png
        // " becomes "a.png".
        val name = icon?.trim().orEmpty()
        if (name.isEmpty()) return null
        return normalizeBaseUrl(baseUrl) + "/hotspot/v1/wallet-icons/$name"
    }

    suspend fun downloadIcon(baseUrl: String, icon: String?): ByteArray? {
        // With no icon, no request is made.
        val url = iconUrl(baseUrl, icon) ?: return null
        return http.getBytes(url)
    }
}
