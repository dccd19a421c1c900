/*
 * Describes one wallet entry decoded from serialized JSON, mapping snake_case keys and filling
 * missing optional fields with defaults.
 */
package com.caldalin.networks.local.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WalletCatalogItem(
    val id: String,
    val name: String,
    val icon: String? = null,
    @SerialName("sms_sender") val smsSender: String? = null,
    @SerialName("is_active") val isActive: Boolean = true,
)
