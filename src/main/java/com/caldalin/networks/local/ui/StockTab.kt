/*
 * The Stock tab: a form that adds a category, then each category with its price and card counts
 * and its actions: import cards from text, delete, and extract-then-delete, which copies the
 * available cards it took out to the clipboard and shows them.
 */
package com.caldalin.networks.local.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.caldalin.networks.local.LocalUiState
import com.caldalin.networks.local.LocalViewModel
import com.caldalin.networks.local.data.CardEntity
import com.caldalin.networks.local.data.CategoryEntity
import com.caldalin.networks.local.data.LocalSnapshot
import com.caldalin.networks.stock.CategoryStockTake
import com.caldalin.networks.stock.formatAmount
import com.caldalin.networks.stock.parseAmount

/**
 * Shows the stock form and the category cards, and opens at most one dialog at a time from its own
 * remembered state. The three dialog states (importInto, toDelete, toExtract) each hold the
 * category whose dialog is open, with null meaning closed, and the card buttons only set them. The
 * dialogs are composed after the scrolling Column, so they sit outside the scrolled content.
 */
@Composable
internal fun StockTab(vm: LocalViewModel, snapshot: LocalSnapshot, ui: LocalUiState) {
    val context = LocalContext.current
    // The form texts are kept raw, and nothing in this tab clears them after a category is added.
    var name by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    var importInto by remember { mutableStateOf<CategoryEntity?>(null) }
    var toDelete by remember { mutableStateOf<CategoryEntity?>(null) }
    var toExtract by remember { mutableStateOf<CategoryEntity?>(null) }
    // Holds the text of the last extraction, and its dialog stays open while this is non-null.
    var extracted by remember { mutableStateOf<String?>(null) }
    // The column scrolls because the category cards can outgrow the screen.
    Column(Modifier.verticalScroll(rememberScrollState()).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("اسم الفئة") }, singleLine = true)
        OutlinedTextField(
            price, { price = it }, Modifier.fillMaxWidth(), label = { Text("السعر") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        // The name and price go to the view model exactly as typed, because this tab does no
        // checking or parsing of its own.
        Button(onClick = { vm.addCategory(name, price) }) { Text("إضافة الفئة") }
        ui.stockMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // The import result stays on screen until the hide button clears it through
        // vm.clearImportResult.
        ui.importResult?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(it, Modifier.weight(1f))
                TextButton(onClick = vm::clearImportResult) { Text("إخفاء") }
            }
        }
        // Each category's cards are found by filtering the whole card list, so the work grows with
        // categories times cards.
        snapshot.categories.forEach { category ->
            val cards = snapshot.cards.filter { it.categoryId == category.id }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(category.name, style = MaterialTheme.typography.titleMedium)
                    // The price is shown normalised when it parses: "10.50" becomes 10.50, which
                    // formatAmount prints as "10.5". Text that is not a positive amount, such as
                    // "0" or "abc", is shown exactly as stored.
                    Text("السعر ${parseAmount(category.price)?.let(::formatAmount) ?: category.price} ريال")
                    // Counts the cards with status AVAILABLE against all of the category's cards:
                    // 3 available out of 5 cards shows 3 and 5.
                    Text("المتاح ${cards.count { it.status == CardEntity.AVAILABLE }} من ${cards.size}")
                    // None of these buttons acts directly; each only opens its dialog, and the
                    // action runs on confirmation.
                    Row {
                        TextButton(onClick = { importInto = category }) { Text("استيراد") }
                        TextButton(onClick = { toExtract = category }) { Text("سحب ثم حذف") }
                        TextButton(onClick = { toDelete = category }) { Text("حذف") }
                    }
                }
            }
        }
    }
    // text is remembered inside this block, so it leaves composition when the dialog closes and a
    // reopened dialog starts empty.
    importInto?.let { category ->
        var text by remember { mutableStateOf("") }
        // Confirming passes the raw text to vm.importCards and closes the dialog at once, without
        // waiting for the import to finish.
        AlertDialog(
            onDismissRequest = { importInto = null },
            title = { Text("استيراد كروت إلى ${category.name}") },
            text = { OutlinedTextField(text, { text = it }, label = { Text("سطر لكل كرت: المستخدم وكلمة المرور") }, minLines = 5) },
            confirmButton = {
                Button(onClick = {
                    vm.importCards(category.id, text)
                    importInto = null
                }) { Text("استيراد") }
            },
            dismissButton = { TextButton(onClick = { importInto = null }) { Text("إلغاء") } },
        )
    }
    // The lambda captures category, so deletion still targets the right category even though
    // ConfirmDialog clears toDelete first.
    toDelete?.let { category ->
        ConfirmDialog("حذف الفئة ${category.name} وكل كروتها؟", { toDelete = null }) { vm.deleteCategory(category.id) }
    }
    toExtract?.let { category ->
        ConfirmDialog("سحب الكروت المتاحة من ${category.name} ثم حذفها؟", { toExtract = null }) {
            // Only this one category is passed to the view model. The callback gets its stock
            // takes, turns them into text with stockTakeText, and keeps the result.
            vm.extractThenDelete(listOf(category.id)) { takes ->
                val text = stockTakeText(takes)
                // If the clipboard service is missing, the safe call skips copying, but the text
                // is still shown.
                context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("cards", text))
                // Setting extracted opens the result dialog below, which stays open until it is
                // dismissed.
                extracted = text
            }
        }
    }
    extracted?.let {
        AlertDialog(
            onDismissRequest = { extracted = null },
            title = { Text("الكروت المسحوبة (نُسخت إلى الحافظة)") },
            text = { Text(it) },
            confirmButton = { TextButton(onClick = { extracted = null }) { Text("تم") } },
        )
    }
}

/**
 * Confirm calls onClose before onConfirm, so the dialog state is cleared first. The action still
 * works because its caller's lambda has already captured what it needs.
 */
@Composable
private fun ConfirmDialog(question: String, onClose: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        text = { Text(question) },
        confirmButton = {
            TextButton(onClick = {
                onClose()
                onConfirm()
            }) { Text("تأكيد") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("إلغاء") } },
    )
}

/** Each category's name, then one "username password" line per card taken out of it. */
internal fun stockTakeText(takes: List<CategoryStockTake>): String =
    takes.joinToString("\n\n") { take ->
        (listOf(take.category.name) + take.taken.map { "${it.username} ${it.password}".trim() }).joinToString("\n")
    }
