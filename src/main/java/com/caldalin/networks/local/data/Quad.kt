/*
 * Generic holder naming four values url, failures, sending and profile.
 */
package com.caldalin.networks.local.data

data class Quad<A, B, C, D>(val url: A, val failures: B, val sending: C, val profile: D)
