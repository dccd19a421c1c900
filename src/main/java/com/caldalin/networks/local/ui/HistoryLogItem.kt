/*
 * Renders the sales log at a lazy-list index as a card. It resolves the log's wallet from the
 * snapshot to get a display name and icon URL, and stores the log in logDetail when the card is
 * tapped.
 */
package com.caldalin.networks.local.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.caldalin.networks.local.data.LocalSnapshot
import com.caldalin.networks.local.data.SalesLog

private class HistoryLogItem(
    private val items: List<SalesLog>,
    private val snapshot: LocalSnapshot,
    private val logDetail: MutableState<SalesLog?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val log = items[index]
        val entity = historyResolve(snapshot.wallets, log.walletId)
        val iconUrl = snapshot.iconUrls[entity.id]
        val onClick = remember(log) { { logDetail.value = log } }
        SalesLogCard(log, iconUrl, entity.name, onClick)
    }
}
