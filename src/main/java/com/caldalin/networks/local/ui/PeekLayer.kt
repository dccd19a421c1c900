/*
 * Bundles an InboxMessage with its peekIndex and absIndex as one immutable value.
 */
package com.caldalin.networks.local.ui

import com.caldalin.networks.local.data.InboxMessage

internal data class PeekLayer(val peekIndex: Int, val message: InboxMessage, val absIndex: Int)
