/*
 * Combines a device's details with its network, subscription, wallets and lease into one
 * serializable profile.
 */
package com.caldalin.networks.local.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs device, subscription and lease; network and supportWhatsapp default to null, and
 * wallets defaults to an empty list.
 */
@Serializable
data class DeviceProfile(
    val device: DeviceInfo,
    val network: NetworkInfo? = null,
    val subscription: SubscriptionInfo,
    val wallets: List<WalletProfile> = emptyList(),
    val lease: LeaseInfo,
    @SerialName("support_whatsapp") val supportWhatsapp: String? = null,
)
