/*
 * The local screen: the lock reason when sending is locked, a tab bar over LocalTab, the selected
 * tab's body, and the view model's messages as snackbars.
 */
package com.caldalin.networks.local.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.caldalin.networks.local.LocalViewModel

@Composable
fun LocalScreen(vm: LocalViewModel) {
    // Both flows are collected with the lifecycle, so updates stop while the screen is below
    // STARTED.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val snapshot by vm.snapshot.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Collects for as long as the screen is composed. showSnackbar suspends until the bar is
    // dismissed, so messages appear one at a time in arrival order.
    LaunchedEffect(vm) { vm.messages.collect { snackbar.showSnackbar(it) } }
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The lock reason shows above the tabs only while the snapshot reports sending as
            // locked.
            if (snapshot.locked) {
                Text(
                    snapshot.lockReason,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer).padding(12.dp),
                )
            }
            // The selected index is the tab's ordinal, which matches because the tabs below are
            // laid out in LocalTab.entries order.
            PrimaryTabRow(selectedTabIndex = ui.tab.ordinal) {
                LocalTab.entries.forEach { tab ->
                    Tab(selected = ui.tab == tab, onClick = { vm.selectTab(tab) }, text = { Text(tabLabel(tab)) })
                }
            }
            // Only the selected tab is composed, so the others' remembered state is dropped when
            // switching away.
            when (ui.tab) {
                LocalTab.Inbox -> InboxTab(vm, snapshot, ui)
                LocalTab.Wallets -> WalletsTab(vm, snapshot, ui)
                LocalTab.Stock -> StockTab(vm, snapshot, ui)
                // The log list is collected only while History is on screen.
                LocalTab.History -> HistoryTab(vm.logs.collectAsStateWithLifecycle().value, snapshot)
            }
        }
    }
}

/**
 * Listing every LocalTab without else makes a new tab fail to compile until it has a label here.
 */
fun tabLabel(tab: LocalTab): String = when (tab) {
    LocalTab.Inbox -> "الوارد"
    LocalTab.Wallets -> "المحافظ"
    LocalTab.Stock -> "المخزون"
    LocalTab.History -> "السجل"
}
