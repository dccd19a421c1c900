/*
 * Declares an empty class with no members, constructor parameters or state.
 */
package com.caldalin.networks.stock

class `AmountsKt$$ExternalSyntheticBackportWithForwarding0`
