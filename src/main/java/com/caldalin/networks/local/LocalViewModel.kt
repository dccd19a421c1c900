/*
 * Holds the screen state for the local wallet app and turns user actions into repository calls on
 * viewModelScope. Fields that exist only in the UI live in a private MutableStateFlow exposed
 * read-only as ui, while snapshot, theme and logs come straight from the repository. Repository
 * errors and one-off notices share a buffered channel read as messages, so each item reaches only
 * one collector. Activation, profile sync and the two timed messages each keep their Job, so a new
 * call cancels the previous one before starting.
 */
package com.caldalin.networks.local

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caldalin.networks.core.net.describeConnectionError
import com.caldalin.networks.local.data.LocalRepository
import com.caldalin.networks.local.data.LocalSnapshot
import com.caldalin.networks.local.data.SalesLog
import com.caldalin.networks.local.data.takeAvailableThenDeleteCategories
import com.caldalin.networks.local.ui.LocalTab
import com.caldalin.networks.stock.CategoryStockTake
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LocalViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the Application to be a LocalApp; any other Application makes construction
     * throw ClassCastException.
     */
    private val repo: LocalRepository = (application as LocalApp).repository
    private val _ui = MutableStateFlow(LocalUiState())

    val ui: StateFlow<LocalUiState> = _ui.asStateFlow()
    val snapshot: StateFlow<LocalSnapshot> = repo.snapshot
    val themeMode: StateFlow<String> = repo.themeMode
    /**
     * Logs are collected only while observed and kept for 5 seconds after the last subscriber
     * leaves, so a quick configuration change does not restart the query; the value starts as an
     * empty list.
     */
    val logs: StateFlow<List<SalesLog>> = repo.observeLogs().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * BUFFERED lets trySend succeed without suspending while nobody collects, until the buffer
     * fills; after that trySend fails and the message is dropped.
     */
    private val toasts = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = toasts.receiveAsFlow()
    private var syncJob: Job? = null
    private var activateJob: Job? = null
    private var importFlashJob: Job? = null
    private var stockFlashJob: Job? = null

    init {
        viewModelScope.launch {
            // Forwards each repository error to the same channel as the view model's own notices.
            repo.errors.collect { message -> toasts.trySend(message) }
        }
        viewModelScope.launch {
            // Prefill the server field from the stored base URL only while the user has not typed one.
            repo.baseUrl.collect { base ->
                if (_ui.value.serverUrl.isBlank() && base.isNotBlank()) {
                    _ui.update { it.copy(serverUrl = base) }
                }
            }
        }
        // Runs one sync at creation without the loading flag or an error toast; a failure still
        // sets syncError and synced = false.
        syncProfile(silent = true)
    }

    fun selectTab(tab: LocalTab) = _ui.update { it.copy(tab = tab) }
    fun setActivateToken(value: String) = _ui.update { it.copy(activateToken = value) }
    /**
     * Selecting a wallet clears the token and any error left over from another wallet.
     */
    fun selectWallet(id: String) = _ui.update { it.copy(selectedWalletId = id, activateToken = "", activateError = null) }
    fun cancelActivate() = _ui.update { it.copy(selectedWalletId = null, activateToken = "", activateError = null, activating = false) }

    fun setServerUrl(value: String) {
        _ui.update { it.copy(serverUrl = value) }
    }

    fun setAutoSend(value: Boolean) {
        viewModelScope.launch { repo.setAutoSend(value) }
    }

    fun setTheme(value: String) {
        viewModelScope.launch { repo.setTheme(value) }
    }

    /**
     * Needs a selected wallet and otherwise returns with no state change. A non-blank server field
     * wins over the stored base URL: with serverUrl "   ", which is blank, snapshot.value.baseUrl
     * is used. On success the selection and token are cleared; on failure only activating and
     * activateError change.
     */
    fun activate() {
        val token = _ui.value.activateToken
        val walletId = _ui.value.selectedWalletId ?: return
        val url = (_ui.value.serverUrl.takeIf { it.isNotBlank() } ?: snapshot.value.baseUrl)
        // Cancelling a previous attempt keeps two activations from racing to write activating and
        // activateError.
        activateJob?.cancel()
        _ui.update { it.copy(activating = true, activateError = null) }
        activateJob = viewModelScope.launch {
            try {
                repo.activateWallet(url, walletId, token)
                _ui.update { it.copy(activating = false, activateToken = "", selectedWalletId = null, syncError = null) }
                toasts.trySend("تم تفعيل المحفظة")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _ui.update { it.copy(activating = false, activateError = describeConnectionError(error)) }
            }
        }
    }

    /**
     * Picks the URL the same way as activate and stores it when non-blank, then refreshes the
     * profile. On failure, the described reason goes into both syncError and syncMessage.
     */
    fun syncProfile(silent: Boolean = false) {
        val url = (_ui.value.serverUrl.takeIf { it.isNotBlank() } ?: snapshot.value.baseUrl)
        syncJob?.cancel()
        // Silent calls leave loading and the earlier messages untouched, so a background refresh
        // shows no spinner.
        if (!silent) _ui.update { it.copy(loading = true, syncError = null, syncMessage = null) }
        syncJob = viewModelScope.launch {
            try {
                // When both the field and the stored URL are blank, nothing is stored, and
                // refreshProfile runs with whatever the repository already holds.
                if (url.isNotBlank()) repo.setBaseUrl(url)
                repo.refreshProfile()
                _ui.update {
                    it.copy(
                        loading = false,
                        syncError = null,
                        syncMessage = "تم التحديث",
                        synced = true
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                val reason = describeConnectionError(error)
                _ui.update { it.copy(loading = false, syncError = reason, syncMessage = reason, synced = false) }
                if (!silent) toasts.trySend(reason)
            }
        }
    }

    fun send(messageId: String, phone: String? = null) {
        // Hands off to the repository directly, outside viewModelScope, so no result or error
        // comes back here.
        repo.sendAsync(messageId, phone)
    }

    fun deleteInbox(messageId: String) {
        viewModelScope.launch {
            repo.deleteInbox(messageId)
        }
    }

    fun setInboxCategory(messageId: String, categoryId: String?) {
        viewModelScope.launch { repo.setInboxCategory(messageId, categoryId) }
    }

    fun setInboxPhone(messageId: String, phone: String) {
        viewModelScope.launch { repo.setInboxPhone(messageId, phone) }
    }

    fun addCategory(name: String, price: String) {
        viewModelScope.launch {
            try {
                repo.addCategory(name, price)
                flashStock("أُضيفت الفئة")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                toasts.trySend(error.message ?: "تعذر إضافة الفئة")
            }
        }
    }

    /**
     * A single delete goes through the list path, so failures get the same toast.
     */
    fun deleteCategory(id: String) = deleteCategories(listOf(id))

    fun deleteCategories(ids: List<String>) {
        viewModelScope.launch {
            try {
                repo.deleteCategories(ids)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                toasts.trySend(error.message ?: "تعذر حذف الفئة")
            }
        }
    }

    /**
     * onReady receives the stock taken before deletion and runs only if the repository call
     * returns; if it throws, only a toast is sent.
     */
    fun extractThenDelete(ids: List<String>, onReady: (List<CategoryStockTake>) -> Unit) {
        viewModelScope.launch {
            try {
                onReady(repo.takeAvailableThenDeleteCategories(ids))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                toasts.trySend(error.message ?: "تعذر حذف الفئة")
            }
        }
    }

    fun importCards(categoryId: String, text: String) {
        viewModelScope.launch {
            try {
                // The counts are destructured in the order added, duplicate, invalid; a result of
                // (3, 1, 0) puts 3, 1 and 0 into the message in that order.
                val (added, duplicate, invalid) = repo.importCards(categoryId, text)
                flashImport("أُضيف $added — مكرر $duplicate — غير صالح $invalid")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                toasts.trySend(error.message ?: "تعذر استيراد الكروت")
            }
        }
    }

    fun clearImportResult() {
        // Cancelling the timer first stops a pending clear from firing after the user has
        // dismissed the result.
        importFlashJob?.cancel()
        _ui.update { it.copy(importResult = null) }
    }

    private fun flashStock(message: String) {
        // Shows the message for four seconds, unless a newer one replaced it meanwhile.
        _ui.update { it.copy(stockMessage = message) }
        stockFlashJob?.cancel()
        stockFlashJob = viewModelScope.launch {
            delay(4_000)
            // Flashing the same text twice cancels the first timer, so only the newest timer
            // clears it; a different, newer text is left in place.
            _ui.update { if (it.stockMessage == message) it.copy(stockMessage = null) else it }
        }
    }

    private fun flashImport(message: String) {
        // Same timed display as flashStock, for the import result.
        _ui.update { it.copy(importResult = message) }
        importFlashJob?.cancel()
        importFlashJob = viewModelScope.launch {
            delay(4_000)
            _ui.update { if (it.importResult == message) it.copy(importResult = null) else it }
        }
    }
}
