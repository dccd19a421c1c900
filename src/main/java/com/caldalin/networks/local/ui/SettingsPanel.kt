/*
 * The Inbox tab's settings: the auto-send switch, the theme choice, the sync button with its
 * progress and outcome, and a button to the system's battery-optimisation settings.
 */
package com.caldalin.networks.local.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldalin.networks.core.ui.ThemeMode
import com.caldalin.networks.local.LocalUiState
import com.caldalin.networks.local.data.LocalSnapshot

/**
 * Holds no state of its own: every value comes in as a parameter and every change leaves through a
 * callback, which InboxTab wires to the view model.
 */
@Composable
internal fun SettingsPanel(
    snapshot: LocalSnapshot,
    ui: LocalUiState,
    theme: String,
    onAutoSend: (Boolean) -> Unit,
    onTheme: (String) -> Unit,
    onSync: () -> Unit,
    onBatterySettings: () -> Unit,
) {
    Card(Modifier.fillMaxWidth().padding(8.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // toggleable on the whole row lets a tap anywhere on it flip auto-send. The Switch
            // gets a null onCheckedChange, so it only shows the value while the row handles clicks
            // and accessibility.
            Row(
                Modifier.fillMaxWidth().toggleable(snapshot.autoSend, onValueChange = onAutoSend),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("الإرسال التلقائي")
                Switch(checked = snapshot.autoSend, onCheckedChange = null)
            }
            Text("المظهر")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is one chip per ThemeMode value, in its listed order. The chip equal to
                // the current theme is selected, and a tap passes that mode to onTheme.
                ThemeMode.values.forEach { mode -> HistoryChip(theme == mode, { onTheme(mode) }, ThemeMode.label(mode)) }
            }
            SyncRow(ui, onSync)
            OutlinedButton(onClick = onBatterySettings) { Text("إعدادات توفير البطارية") }
        }
    }
}

/** Sync button, a spinner while loading, and the last sync's message or error. */
@Composable
internal fun SyncRow(ui: LocalUiState, onSync: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The button is disabled while a sync is loading, so a second sync cannot start on top of
        // it.
        Button(onClick = onSync, enabled = !ui.loading) { Text("مزامنة") }
        if (ui.loading) CircularProgressIndicator(Modifier.size(24.dp))
    }
    (ui.syncError ?: ui.syncMessage)?.let {
        // An error takes precedence over the message, and the same check picks the colour: with
        // both set, the error shows in the error colour.
        Text(it, color = if (ui.syncError != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
    }
}
