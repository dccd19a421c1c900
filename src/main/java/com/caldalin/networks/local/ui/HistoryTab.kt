/*
 * The History tab: the sales log filtered by search, period, result and wallet, drawn as
 * SalesLogCards; a tapped card opens the log's detail.
 */
package com.caldalin.networks.local.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldalin.networks.local.data.LocalSnapshot
import com.caldalin.networks.local.data.SalesLog
import com.caldalin.networks.local.logic.AdenTime
import com.caldalin.networks.local.logic.matchesSalesSearch
import java.time.DayOfWeek
import java.time.Instant
import java.time.temporal.TemporalAdjusters

/**
 * All filter state is plain remember state, so it lives only while this tab is composed.
 * LocalScreen composes just the selected tab, so leaving History and coming back resets the
 * search, the filters and the open dialog.
 */
@Composable
internal fun HistoryTab(logs: List<SalesLog>, snapshot: LocalSnapshot) {
    val search = remember { mutableStateOf("") }
    val searchOpen = remember { mutableStateOf(false) }
    val period = remember { mutableStateOf(PeriodFilter.All) }
    val result = remember { mutableStateOf(ResultFilter.All) }
    val walletKey = remember { mutableStateOf<String?>(null) }
    val logDetail = remember { mutableStateOf<SalesLog?>(null) }
    // Chips group wallet ids by trimmed display name, and the name doubles as the chip key. Ids
    // "a" and "b" whose wallets are named "Cash " and "Cash" give one chip "Cash" covering {a, b};
    // an id with no stored wallet is named by the id itself.
    val walletFilters = snapshot.loggedWalletIds.groupBy { historyResolve(snapshot.wallets, it).name.trim() }
        .map { (name, ids) -> WalletNameFilter(name, name, ids.toSet()) }
    // A selected key that matches no chip, such as after a rename, yields null ids, and
    // historyMatches then applies no wallet filter.
    val ids = walletFilters.firstOrNull { it.key == walletKey.value }?.ids
    // now is read once per composition so every log is compared against the same day boundary; the
    // periods move on only when the tab recomposes.
    val now = System.currentTimeMillis()
    val shown = logs.filter { historyMatches(it, period.value, result.value, ids, search.value, now) }
    Column(Modifier.padding(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("${shown.size} عملية")
            if (!searchOpen.value) TextButton(onClick = { searchOpen.value = true }) { Text("بحث") }
        }
        AnimatedVisibility(searchOpen.value) {
            HistorySearchField(search.value, { search.value = it }, { closeSearch(search, searchOpen) })
        }
        ChipRow { PeriodFilter.entries.forEach { HistoryChip(period.value == it, { period.value = it }, periodLabel(it)) } }
        ChipRow { ResultFilter.entries.forEach { HistoryChip(result.value == it, { result.value = it }, resultLabel(it)) } }
        ChipRow {
            HistoryChip(walletKey.value == null, { walletKey.value = null }, "كل المحافظ")
            walletFilters.forEach { HistoryChip(walletKey.value == it.key, { walletKey.value = it.key }, it.name) }
        }
        if (shown.isEmpty()) Text("لا توجد عمليات مطابقة", Modifier.padding(16.dp))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by log id keeps items stable as the list changes; LazyColumn requires these
            // keys to be unique.
            items(shown, key = { it.id }) { log ->
                val wallet = historyResolve(snapshot.wallets, log.walletId)
                // iconUrls is looked up by the resolved wallet's id, which for a missing wallet is
                // the log's own walletId.
                SalesLogCard(log, snapshot.iconUrls[wallet.id], wallet.name) { logDetail.value = log }
            }
        }
    }
    // The detail dialog sits outside the column and shows while a log is chosen; both dismissing
    // and the button clear the choice.
    logDetail.value?.let { log ->
        AlertDialog(
            onDismissRequest = { logDetail.value = null },
            title = { Text(if (log.success) "عملية ناجحة" else "عملية فاشلة") },
            text = {
                Column {
                    Text("المحفظة: ${historyResolve(snapshot.wallets, log.walletId).name}")
                    Text("المرسل: ${log.originatingAddress}")
                    Text("وصلت: ${AdenTime.format(log.receivedAt)}")
                    Text("أُغلقت: ${AdenTime.format(log.closedAt)}")
                    Text("الهاتف: ${log.customerPhone.orEmpty()}")
                    Text("المبلغ: ${log.amount.orEmpty()}")
                    Text("الفئة: ${log.categoryName.orEmpty()}")
                    Text("الكرت: ${log.cardUsername.orEmpty()}")
                    log.errorMessage?.let { Text("السبب: $it") }
                    Text(log.rawBody)
                }
            },
            confirmButton = { TextButton(onClick = { logDetail.value = null }) { Text("إغلاق") } },
        )
    }
}

@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    // Horizontal scrolling keeps each chip row on one line however many wallet chips it holds.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) { content() }
}

/**
 * A log is shown when it closed within the period (Aden days; weeks start on Saturday), has the
 * chosen result, belongs to one of the wallet ids (null: any) and matches the search.
 */
internal fun historyMatches(log: SalesLog, period: PeriodFilter, result: ResultFilter, walletIds: Set<String>?, query: String, now: Long): Boolean {
    // Today is taken in Aden's zone, so boundaries fall at Aden midnight whatever the device zone.
    // On a Tuesday, Week starts at the Saturday three days earlier; on a Saturday it starts that
    // day.
    val today = Instant.ofEpochMilli(now).atZone(AdenTime.zone).toLocalDate()
    val from = when (period) {
        PeriodFilter.All -> null
        PeriodFilter.Today -> today
        PeriodFilter.Week -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY))
        PeriodFilter.Month -> today.withDayOfMonth(1)
    }
    // Only the start is checked, so any log closed at or after midnight of the start day passes.
    if (from != null && log.closedAt < from.atStartOfDay(AdenTime.zone).toInstant().toEpochMilli()) return false
    // && binds tighter than ||, so this drops a failed log under Success and a successful one
    // under Fail, while All keeps both.
    if (result == ResultFilter.Success && !log.success || result == ResultFilter.Fail && log.success) return false
    if (walletIds != null && log.walletId !in walletIds) return false
    return matchesSalesSearch(query, log.customerPhone, log.cardUsername)
}
