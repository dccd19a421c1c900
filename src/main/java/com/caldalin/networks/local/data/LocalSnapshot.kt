/*
 * Holds one immutable picture of local app state: stored wallets, inbox, categories and cards,
 * plus settings, send progress, activation and lock status.
 */
package com.caldalin.networks.local.data

/**
 * With no arguments it is an empty, unlocked, inactive state with autoSend on.
 */
data class LocalSnapshot(
    val wallets: List<WalletEntity> = emptyList(),
    val inbox: List<InboxMessage> = emptyList(),
    val categories: List<CategoryEntity> = emptyList(),
    val cards: List<CardEntity> = emptyList(),
    val autoSend: Boolean = true,
    val baseUrl: String = "",
    val failures: Map<String, String> = emptyMap(),
    val sendingId: String? = null,
    val acceptedIds: Set<String> = emptySet(),
    val profile: DeviceProfile? = null,
    val activated: Boolean = false,
    val locked: Boolean = false,
    val lockReason: String = "",
    val iconUrls: Map<String, String> = emptyMap(),
    val loggedWalletIds: List<String> = emptyList(),
    val supportWhatsapp: String = "",
)
