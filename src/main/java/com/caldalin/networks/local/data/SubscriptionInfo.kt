package com.caldalin.networks.local.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Summary subscription block. */
@Serializable
data class SubscriptionInfo(
    val status: String,
    @SerialName("expire_at") val expireAt: String? = null,
    @SerialName("inactive_reason") val inactiveReason: String? = null,
)
