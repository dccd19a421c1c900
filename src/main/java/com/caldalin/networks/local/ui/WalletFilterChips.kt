/*
 * Draws a fixed first chip that clears the wallet choice, then one chip per wallet filter, with
 * the shared walletKey state deciding which is selected.
 */
package com.caldalin.networks.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class WalletFilterChips(
    private val walletFilters: List<WalletNameFilter>,
    private val walletKey: MutableState<String?>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // A null key means no wallet filter is applied, so only this first chip is selected then.
        val allSelected = walletKey.value == null
        val onAll = remember { { walletKey.value = null } }
        HistoryChip(allSelected, onAll, "كل المحافظ")
        for (filter in walletFilters) {
            val selected = walletKey.value == filter.key
            val onClick = remember(filter) { { walletKey.value = filter.key } }
            HistoryChip(selected, onClick, filter.name)
        }
    }
}
