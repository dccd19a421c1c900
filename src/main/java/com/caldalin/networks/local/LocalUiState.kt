/*
 * Holds the immutable state of the local screen: the selected tab, activation and sync progress,
 * status messages and the chosen wallet.
 */
package com.caldalin.networks.local

import com.caldalin.networks.local.ui.LocalTab

/**
 * Defaults give the starting screen: Inbox tab, nothing running, empty token and URL, no errors.
 */
data class LocalUiState(
    val tab: LocalTab = LocalTab.Inbox,
    val loading: Boolean = false,
    val activating: Boolean = false,
    val activateError: String? = null,
    val activateToken: String = "",
    val selectedWalletId: String? = null,
    val catalogError: String? = null,
    /** عنوان الخادم المحلي. */
    val serverUrl: String = "",
    val syncMessage: String? = null,
    val syncError: String? = null,
    val synced: Boolean = false,
    /** رسالة حالة المخزون. */
    val stockMessage: String? = null,
    /** ملخص نتيجة الاستيراد. */
    val importResult: String? = null,
)
