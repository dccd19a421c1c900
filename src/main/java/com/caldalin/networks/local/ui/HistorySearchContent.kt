/*
 * Shows HistorySearchField inside an animated-visibility block, giving it the current search text
 * and callbacks that update the text or close the search.
 */
package com.caldalin.networks.local.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class HistorySearchContent(
    private val search: MutableState<String>,
    private val searchOpen: MutableState<Boolean>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // Reading the state here makes this block recompose whenever the text changes.
        val text = search.value
        val onSearchChange = remember { { it: String -> search.value = it } }
        val onClose = remember { { closeSearch(search, searchOpen) } }
        HistorySearchField(text, onSearchChange, onClose)
    }
}
