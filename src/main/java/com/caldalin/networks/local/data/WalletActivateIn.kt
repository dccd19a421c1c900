/*
 * Serializable activation payload; appVersion is encoded under the field name app_version.
 */
package com.caldalin.networks.local.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WalletActivateIn(
    val fingerprint: String,
    @SerialName("app_version") val appVersion: String = "0.1.0",
)
