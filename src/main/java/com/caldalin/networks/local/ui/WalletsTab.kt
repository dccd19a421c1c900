/*
 * The Wallets tab: the server address and sync, the wallets with their logo and effective status,
 * the activation dialog for a wallet that takes a token, and the support WhatsApp link.
 */
package com.caldalin.networks.local.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.caldalin.networks.local.LocalUiState
import com.caldalin.networks.local.LocalViewModel
import com.caldalin.networks.local.data.LocalSnapshot
import com.caldalin.networks.local.logic.EffectiveStatusKind
import com.caldalin.networks.local.logic.allowsTokenEntry
import com.caldalin.networks.local.logic.walletEffectiveStatus
import com.caldalin.networks.local.logic.whatsappUri

/**
 * Lists every wallet with a status computed from the wallet's own flags and the profile's
 * subscription. Only wallets whose status kind allows token entry can be tapped. The activation
 * dialog is driven entirely by ui state: it shows whenever ui.selectedWalletId is non-null, and
 * its field, progress bar, error and buttons all read from ui and call back into vm.
 */
@Composable
internal fun WalletsTab(vm: LocalViewModel, snapshot: LocalSnapshot, ui: LocalUiState) {
    val context = LocalContext.current
    Column(Modifier.verticalScroll(rememberScrollState()).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each keystroke goes through vm.setServerUrl, and the field shows whatever ui.serverUrl
        // holds afterwards.
        OutlinedTextField(ui.serverUrl, vm::setServerUrl, Modifier.fillMaxWidth(), label = { Text("عنوان الخادم") }, singleLine = true)
        SyncRow(ui) { vm.syncProfile() }
        // There is a single subscription for the profile, and its status applies to every wallet.
        // It is null when there is no profile.
        val subscription = snapshot.profile?.subscription
        snapshot.wallets.forEach { wallet ->
            val status = walletEffectiveStatus(wallet.activated, wallet.serverActive, wallet.inactiveReason, subscription?.status, subscription?.expireAt ?: wallet.expireAt)
            // The same flag enables the card's click and shows the activation hint, so the two
            // always agree.
            val canActivate = allowsTokenEntry(status.kind)
            Card(Modifier.fillMaxWidth().clickable(enabled = canActivate) { vm.selectWallet(wallet.id) }) {
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A wallet with no entry in iconUrls gets null here, and WalletIcon then falls
                    // back to the letter badge.
                    WalletIcon(snapshot.iconUrls[wallet.id], wallet.name)
                    Column(Modifier.weight(1f)) {
                        Text(wallet.name, style = MaterialTheme.typography.titleMedium)
                        Text(status.label, color = statusColor(status.kind))
                    }
                    if (canActivate) Text("تفعيل", color = MaterialTheme.colorScheme.primary)
                }
            }
        }
        // When whatsappUri returns null, no support button is shown. runCatching keeps a missing
        // handler for the link from crashing the tab.
        whatsappUri(snapshot.supportWhatsapp)?.let { uri ->
            TextButton(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) } }) { Text("الدعم عبر واتساب") }
        }
    }
    ui.selectedWalletId?.let { id ->
        AlertDialog(
            onDismissRequest = vm::cancelActivate,
            title = { Text("تفعيل ${snapshot.wallets.firstOrNull { it.id == id }?.name ?: id}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(ui.activateToken, vm::setActivateToken, label = { Text("رمز التفعيل") }, singleLine = true)
                    // The progress bar shows while ui.activating is true.
                    if (ui.activating) LinearProgressIndicator(Modifier.fillMaxWidth())
                    ui.activateError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                Button(onClick = vm::activate, enabled = !ui.activating && ui.activateToken.isNotBlank()) { Text("تفعيل") }
            },
            dismissButton = { TextButton(onClick = vm::cancelActivate) { Text("إلغاء") } },
        )
    }
}

/**
 * Active uses the primary colour, Pending and Unbound use tertiary, and every other kind falls to
 * the error colour.
 */
@Composable
private fun statusColor(kind: EffectiveStatusKind): Color = when (kind) {
    EffectiveStatusKind.Active -> MaterialTheme.colorScheme.primary
    EffectiveStatusKind.Pending, EffectiveStatusKind.Unbound -> MaterialTheme.colorScheme.tertiary
    else -> MaterialTheme.colorScheme.error
}
