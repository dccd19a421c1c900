/*
 * Response body of wallet activation: a device token together with the device profile.
 */
package com.caldalin.networks.local.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ActivateOut(
    @SerialName("device_token") val deviceToken: String,
    val profile: DeviceProfile,
)
