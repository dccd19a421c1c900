/*
 * Describes one device, decoded with kotlinx.serialization; only id is required.
 */
package com.caldalin.networks.local.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key phone_number maps to phoneNumber, and absent optional fields decode as null.
 */
@Serializable
data class DeviceInfo(
    val id: String,
    val name: String? = null,
    @SerialName("phone_number") val phoneNumber: String? = null,
)
