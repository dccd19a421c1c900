package com.caldalin.networks.local.ui

import com.caldalin.networks.local.data.InboxMessage

/**
 * Visual-only exit for a swiped card: slides from [fromOffsetX] to [targetOffsetX].
 */
internal data class ExitingCardState(
    val message: InboxMessage,
    val fromOffsetX: Float,
    val targetOffsetX: Float,
    val reason: ExitReason,
)
