/*
 * Pairs an InboxMessage with an offsetX value; data-class equality compares both.
 */
package com.caldalin.networks.local.ui

import com.caldalin.networks.local.data.InboxMessage

internal data class PendingDelete(
    val message: InboxMessage,
    val offsetX: Float,
)
