package com.caldalin.networks.local.ui

/** A named wallet filter; `ids` are the wallet ids it covers. */
internal data class WalletNameFilter(val key: String, val name: String, val ids: Set<String>)
