/*
 * The Inbox tab: the settings panel behind a toggle, then the inbox as a deck. The top message is
 * a full card (category, phone, send, its failure) that a swipe past the threshold offers to
 * delete; the next messages peek out behind it, and a card that was sent or deleted slides away.
 */
package com.caldalin.networks.local.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.caldalin.networks.local.LocalUiState
import com.caldalin.networks.local.LocalViewModel
import com.caldalin.networks.local.data.CardEntity
import com.caldalin.networks.local.data.CategoryEntity
import com.caldalin.networks.local.data.InboxMessage
import com.caldalin.networks.local.data.LocalSnapshot
import com.caldalin.networks.local.data.displayPhone
import com.caldalin.networks.local.logic.AdenTime
import com.caldalin.networks.local.logic.YEMENI_RIAL
import com.caldalin.networks.local.logic.inboxCategoryLabel
import kotlin.math.roundToInt
import kotlin.math.sign

/** How many messages peek out behind the top card. */
private const val PEEKS = 2

/**
 * exits holds cards still sliding away. shown holds the inbox as of the last effect run, so
 * removed messages can be found. pending holds a swiped message awaiting confirmation.
 */
@Composable
internal fun InboxTab(vm: LocalViewModel, snapshot: LocalSnapshot, ui: LocalUiState) {
    val theme by vm.themeMode.collectAsStateWithLifecycle()
    val context = LocalContext.current
    var showSettings by remember { mutableStateOf(false) }
    val exits = remember { mutableStateListOf<ExitingCardState>() }
    var shown by remember { mutableStateOf(snapshot.inbox) }
    var pending by remember { mutableStateOf<PendingDelete?>(null) }
    // The delete threshold is 35% of the screen width in pixels: a 400dp screen at density 2.5 is
    // 1000px wide, giving 350px.
    val widthPx = with(LocalDensity.current) { LocalConfiguration.current.screenWidthDp.dp.toPx() }
    val thresholdPx = widthPx * 0.35f
    // Runs whenever the inbox list changes. A message from the previous list that is gone now and
    // whose id is in acceptedIds gets a Sent exit from offset 0; a confirmed delete adds its own
    // exit instead.
    LaunchedEffect(snapshot.inbox) {
        // A message that left the inbox because its card was sent slides out.
        shown.filter { old -> old.id in snapshot.acceptedIds && snapshot.inbox.none { it.id == old.id } }
            .forEach { exits.add(ExitingCardState(it, 0f, widthPx, ExitReason.Sent)) }
        // Replaced only after the comparison above, so that comparison sees the previous inbox.
        shown = snapshot.inbox
    }
    // The top card is the first inbox message not already exiting, so a deleted message that the
    // inbox still lists is skipped while it slides away.
    val top = snapshot.inbox.firstOrNull { m -> exits.none { it.message.id == m.id } }
    // These four are keyed on the top id, so when another message becomes the top, its offset,
    // settled flag, animation and red reveal start again at zero.
    val offsetX = remember(top?.id) { mutableFloatStateOf(0f) }
    val settled = remember(top?.id) { mutableStateOf(false) }
    val anim = remember(top?.id) { Animatable(0f) }
    var reveal by remember(top?.id) { mutableFloatStateOf(0f) }
    val scope = rememberCoroutineScope()

    Column(Modifier.verticalScroll(rememberScrollState()).padding(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("${snapshot.inbox.size} رسالة في الوارد")
            TextButton(onClick = { showSettings = !showSettings }) { Text("الإعدادات") }
        }
        AnimatedVisibility(showSettings) {
            SettingsPanel(snapshot, ui, theme, vm::setAutoSend, vm::setTheme, { vm.syncProfile() }, { openBatterySettings(context) })
        }
        // The top padding of PEEKS * 10dp, 20dp, leaves room for the peek cards, which sit 10dp
        // higher per layer.
        Box(Modifier.fillMaxWidth().padding(top = (PEEKS * 10).dp)) {
            // Peeks are the first two messages other than the top, labelled by their position in
            // the whole inbox counted from 1. With inbox [A, B, C, D] and A on top, B is layer 1
            // labelled 2 and C is layer 2 labelled 3; asReversed draws C first so B lies over it.
            snapshot.inbox.filter { it.id != top?.id }.take(PEEKS)
                .mapIndexed { i, m -> PeekLayer(i + 1, m, snapshot.inbox.indexOf(m)) }
                .asReversed().forEach { layer ->
                    Card(Modifier.matchParentSize().graphicsLayer {
                        // Each layer rises 10dp and narrows by 5%, so layer 2 sits 20dp up at 90%
                        // width.
                        translationY = -layer.peekIndex * 10.dp.toPx()
                        scaleX = 1f - 0.05f * layer.peekIndex
                    }) {
                        Text("${layer.absIndex + 1}. ${historyResolve(snapshot.wallets, layer.message.walletId).name}", Modifier.padding(8.dp))
                    }
                }
            // key(top.id) gives each top message its own composition slot, so state remembered in
            // MessageCard, such as the open menu, does not carry over to the next message.
            if (top != null) key(top.id) {
                // reveal, set by the swipe gesture, is used as the alpha of the error-coloured
                // layer behind the card.
                Box(Modifier.matchParentSize().background(MaterialTheme.colorScheme.errorContainer.copy(alpha = reveal)))
                MessageCard(
                    top, snapshot, vm,
                    Modifier.offset { IntOffset(offsetX.floatValue.roundToInt(), 0) }.pointerInput(top.id) {
                        // The handler restarts for each top message. The value the gesture reports
                        // is stored with the message as the pending delete, which opens the
                        // confirmation dialog below.
                        swipeMessageCardGestures(offsetX, thresholdPx, { pending = PendingDelete(top, it) }, settled, { reveal = it }, thresholdPx, scope, anim)
                    },
                )
            } else if (exits.isEmpty()) {
                // The empty note waits until no card is sliding out, so it never shows under a
                // leaving card.
                Text("لا رسائل في الوارد", Modifier.padding(16.dp))
            }
            // Exit cards are drawn last, over the deck. key(state) gives each its own animation,
            // and onDone removes it from exits when it finishes.
            exits.forEach { state -> key(state) { ExitingCard(state, snapshot) { exits.remove(state) } } }
        }
    }
    // Dismissing and the cancel button share this lambda: it clears the pending delete and hands
    // the card's offset, reveal setter and animation state to snapHome.
    pending?.let { p ->
        val cancel = {
            pending = null
            snapHome(scope, anim, offsetX, { reveal = it }, thresholdPx, settled)
        }
        // Confirming adds the exit before asking the view model to delete. The card slides out at
        // once from where the swipe left it, a full screen width in the same direction: an offset
        // of -300px ends at -widthPx.
        AlertDialog(
            onDismissRequest = cancel,
            title = { Text("حذف الرسالة؟") },
            text = { Text(p.message.rawBody) },
            confirmButton = {
                TextButton(onClick = {
                    pending = null
                    exits.add(ExitingCardState(p.message, p.offsetX, sign(p.offsetX) * widthPx, ExitReason.Deleted))
                    vm.deleteInbox(p.message.id)
                }) { Text("حذف") }
            },
            dismissButton = { TextButton(onClick = cancel) { Text("إلغاء") } },
        )
    }
}

@Composable
private fun MessageCard(message: InboxMessage, snapshot: LocalSnapshot, vm: LocalViewModel, modifier: Modifier) {
    // The field keeps its own copy per message id, seeded from displayPhone. Each edit also goes
    // to setInboxPhone, so typing is not replaced when the snapshot changes.
    var phone by remember(message.id) { mutableStateOf(message.displayPhone) }
    var menu by remember { mutableStateOf(false) }
    val sending = snapshot.sendingId == message.id
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            MessageSummary(message, snapshot)
            Text(message.rawBody, style = MaterialTheme.typography.bodySmall)
            Box {
                // selected is null when no category is chosen or the chosen id is not among the
                // categories, which shows the placeholder.
                val selected = snapshot.categories.firstOrNull { it.id == message.selectedCategoryId }
                OutlinedButton(onClick = { menu = true }) { Text(selected?.let { categoryLabel(it, snapshot) } ?: "اختر الفئة") }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    snapshot.categories.forEach { category ->
                        DropdownMenuItem(text = { Text(categoryLabel(category, snapshot)) }, onClick = {
                            menu = false
                            vm.setInboxCategory(message.id, category.id)
                        })
                    }
                }
            }
            OutlinedTextField(
                phone,
                { phone = it; vm.setInboxPhone(message.id, it) },
                label = { Text("رقم الهاتف") },
                singleLine = true,
            )
            // Sending uses the text in the field, and the button stays disabled while this message
            // is the one being sent.
            Button(onClick = { vm.send(message.id, phone) }, enabled = !sending) { Text(if (sending) "جارٍ الإرسال…" else "إرسال الكرت") }
            snapshot.failures[message.id]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/** Wallet, amount, phone and time of a message. */
@Composable
private fun MessageSummary(message: InboxMessage, snapshot: LocalSnapshot) {
    Text(historyResolve(snapshot.wallets, message.walletId).name, style = MaterialTheme.typography.titleMedium)
    Text(message.parsedAmount?.let { "$it $YEMENI_RIAL" } ?: "المبلغ غير مقروء")
    Text(message.displayPhone.ifEmpty { "الرقم غير مقروء" })
    Text(AdenTime.format(message.receivedAt), style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun ExitingCard(state: ExitingCardState, snapshot: LocalSnapshot, onDone: () -> Unit) {
    // The animation starts where the card was: 0 for a sent card, the swipe offset for a deleted
    // one. key(state) in InboxTab gives each exit a fresh Animatable.
    val x = remember { Animatable(state.fromOffsetX) }
    LaunchedEffect(state) {
        x.animateTo(state.targetOffsetX)
        onDone()
    }
    Card(Modifier.fillMaxWidth().offset { IntOffset(x.value.roundToInt(), 0) }) {
        Column(Modifier.padding(12.dp)) {
            Text(if (state.reason == ExitReason.Sent) "أُرسل الكرت" else "حُذفت الرسالة")
            MessageSummary(state.message, snapshot)
        }
    }
}

/**
 * Only AVAILABLE cards of the category are counted, so a category with three unused cards passes 3
 * to inboxCategoryLabel.
 */
private fun categoryLabel(category: CategoryEntity, snapshot: LocalSnapshot): String =
    inboxCategoryLabel(category.name, category.price, snapshot.cards.count { it.categoryId == category.id && it.status == CardEntity.AVAILABLE })

private fun openBatterySettings(context: Context) {
    // startActivity throws when no activity handles the action; runCatching turns that into a
    // button that does nothing.
    runCatching { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
}
