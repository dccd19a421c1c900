/*
 * Draws one HistoryChip per ResultFilter entry, in enum order, and marks as selected the entry
 * that equals the shared result state.
 */
package com.caldalin.networks.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class ResultFilterChips(
    private val result: MutableState<ResultFilter>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        ResultFilter.entries.forEach { filter ->
            val selected = result.value == filter
            // Each chip's click handler is remembered per entry and stores that entry in the
            // state, which redraws the row.
            val onClick = remember(filter) { { result.value = filter } }
            HistoryChip(selected, onClick, resultLabel(filter))
        }
    }
}
