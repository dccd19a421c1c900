/*
 * Draws one HistoryChip per PeriodFilter entry, in enum order, and marks the one equal to the
 * shared period state as selected.
 */
package com.caldalin.networks.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class PeriodFilterChips(
    private val period: MutableState<PeriodFilter>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        PeriodFilter.entries.forEach { filter ->
            val selected = period.value == filter
            // The lambda is keyed on the entry so each chip keeps a stable click handler. A click
            // writes that entry into the state.
            val onClick = remember(filter) { { period.value = filter } }
            HistoryChip(selected, onClick, periodLabel(filter))
        }
    }
}
