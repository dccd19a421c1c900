/*
 * Generic holder naming five values wallets, inbox, categories, cards, auto.
 */
package com.caldalin.networks.local.data

data class Quint<A, B, C, D, E>(val wallets: A, val inbox: B, val categories: C, val cards: D, val auto: E)
