/*
 * Pairs a status label with its EffectiveStatusKind.
 */
package com.caldalin.networks.local.logic

data class WalletEffectiveStatus(val label: String, val kind: EffectiveStatusKind)
