/*
 * Serializable network record; billingMode reads the billing_mode key and stays null when absent.
 */
package com.caldalin.networks.local.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NetworkInfo(
    val id: String,
    val name: String,
    @SerialName("billing_mode") val billingMode: String? = null,
)
