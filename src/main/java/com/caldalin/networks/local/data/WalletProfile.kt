/*
 * Holds one wallet profile as kotlinx.serialization data, mapping snake_case JSON keys onto the
 * properties; only id and name must be present.
 */
package com.caldalin.networks.local.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent optional keys decode to null, while a missing regex_flags decodes to an empty list, never
 * null.
 */
@Serializable
data class WalletProfile(
    val id: String,
    val name: String,
    val icon: String? = null,
    @SerialName("sms_sender") val smsSender: String? = null,
    @SerialName("parse_regex") val parseRegex: String? = null,
    @SerialName("regex_syntax") val regexSyntax: String? = null,
    @SerialName("regex_flags") val regexFlags: List<String> = emptyList(),
    @SerialName("updated_at") val updatedAt: String? = null
)
