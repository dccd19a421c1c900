/*
 * Bundles four values of independent generic types into one data record.
 */
package com.caldalin.networks.local.data

data class Extra<A, B, C, D>(val accepted: A, val epoch: B, val logged: C, val support: D)
