/*
 * Fills an animated-visibility block with SettingsPanel, passing on the snapshot, UI state,
 * current theme name and the callbacks for auto-send, theme change, sync and battery settings.
 */
package com.caldalin.networks.local.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.caldalin.networks.local.LocalUiState
import com.caldalin.networks.local.data.LocalSnapshot

private class InboxSettingsContent(
    private val snapshot: LocalSnapshot,
    private val ui: LocalUiState,
    private val theme: String,
    private val onAutoSend: (Boolean) -> Unit,
    private val onTheme: (String) -> Unit,
    private val onSync: () -> Unit,
    private val onBatterySettings: () -> Unit,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // Arguments are positional, so keep them in SettingsPanel's parameter order.
        SettingsPanel(
            snapshot,
            ui,
            theme,
            onAutoSend,
            onTheme,
            onSync,
            onBatterySettings,
        )
    }
}
