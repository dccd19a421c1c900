package com.caldalin.networks.local.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Lease with its issue time, optional expiry and signature. */
@Serializable
data class LeaseInfo(
    @SerialName("issued_at") val issuedAt: String,
    @SerialName("expire_at") val expireAt: String? = null,
    val signature: String,
)
