/*
 * Four fixed tab choices, declared in order Inbox, Wallets, Stock, History.
 */
package com.caldalin.networks.local.ui

enum class LocalTab { Inbox, Wallets, Stock, History }
