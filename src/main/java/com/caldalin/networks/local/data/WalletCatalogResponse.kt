/*
 * Holds the decoded catalog wallets; a missing wallets key yields an empty list.
 */
package com.caldalin.networks.local.data

import kotlinx.serialization.Serializable

@Serializable
data class WalletCatalogResponse(
    val wallets: List<WalletCatalogItem> = emptyList(),
)
