/*
 * Compares two sender strings exactly, never matching when either is empty.
 */
package com.caldalin.networks.local.logic

/**
 * True when both senders are non-empty and identical.
 */
fun sendersMatch(incoming: String, stored: String): Boolean {
    if (incoming.isEmpty() || stored.isEmpty()) return false
    return incoming == stored
}
