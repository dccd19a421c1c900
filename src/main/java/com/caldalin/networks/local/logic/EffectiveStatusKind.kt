package com.caldalin.networks.local.logic

/** Kinds of effective wallet status. */
enum class EffectiveStatusKind { Pending, Active, Disabled, Unbound, Expired, WalletStopped }
