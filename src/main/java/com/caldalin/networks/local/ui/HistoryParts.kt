/*
 * Pieces of the History tab that the list, the search and the chip rows share: the log card, the
 * search field and its closing, the filter chip with its labels, and the wallet of a log.
 */
package com.caldalin.networks.local.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldalin.networks.local.data.SalesLog
import com.caldalin.networks.local.data.WalletEntity
import com.caldalin.networks.local.data.sameWalletId
import com.caldalin.networks.local.logic.AdenTime

@Composable
internal fun SalesLogCard(log: SalesLog, iconUrl: String?, name: String, onClick: () -> Unit) {
    // The whole card takes the click; HistoryTab passes a handler that opens the log's detail
    // dialog.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            WalletIcon(iconUrl, name)
            // weight(1f) gives this column the width left between the icon and the result column,
            // so long names and phones wrap here instead of pushing the result off the row.
            Column(Modifier.weight(1f)) {
                Text(name, style = MaterialTheme.typography.titleMedium)
                // The customer phone read from the message wins; without one, the SMS sender's
                // address stands in.
                Text(log.customerPhone ?: log.originatingAddress)
                Text(AdenTime.format(log.closedAt), style = MaterialTheme.typography.bodySmall)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    if (log.success) "نجحت" else "فشلت",
                    color = if (log.success) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                )
                // The amount line appears only when the log carries an amount.
                log.amount?.let { Text(it) }
            }
        }
    }
}

@Composable
internal fun HistorySearchField(value: String, onChange: (String) -> Unit, onClose: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) stretches the field across the row while keeping room for the close button
        // beside it.
        OutlinedTextField(value, onChange, Modifier.weight(1f), label = { Text("رقم الهاتف أو الكرت") }, singleLine = true)
        TextButton(onClick = onClose) { Text("إغلاق") }
    }
}

/** Clears the query and hides the field. */
internal fun closeSearch(search: MutableState<String>, searchOpen: MutableState<Boolean>) {
    // The query is cleared as well as hidden because HistoryTab filters by it whether or not the
    // field is open, so a hidden query would keep narrowing the list.
    search.value = ""
    searchOpen.value = false
}

@Composable
internal fun HistoryChip(selected: Boolean, onClick: () -> Unit, label: String) {
    // SettingsPanel reuses this chip for the theme choice.
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

/**
 * The when lists every PeriodFilter entry with no else, so a new entry fails to compile until it
 * gets a label here; resultLabel below works the same way.
 */
internal fun periodLabel(filter: PeriodFilter): String = when (filter) {
    PeriodFilter.All -> "كل الأوقات"
    PeriodFilter.Today -> "اليوم"
    PeriodFilter.Week -> "هذا الأسبوع"
    PeriodFilter.Month -> "هذا الشهر"
}

internal fun resultLabel(filter: ResultFilter): String = when (filter) {
    ResultFilter.All -> "الكل"
    ResultFilter.Success -> "ناجحة"
    ResultFilter.Fail -> "فاشلة"
}

/** The stored wallet of a log, or one named by its id when the wallet is gone. */
internal fun historyResolve(wallets: List<WalletEntity>, walletId: String): WalletEntity =
    wallets.firstOrNull { sameWalletId(it.id, walletId) } ?: WalletEntity(walletId, walletId, null, null, null, "", null)
