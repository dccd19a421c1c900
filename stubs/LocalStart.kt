/*
 * HOST LAUNCHER, not a test (see README, "Start"): runs the app under Robolectric, which stands in
 * for the device. It installs the keystore stand-in, starts the device-server stand-in (port from
 * -DdevicePort, else a free one), starts LocalActivity, types the server URL into the Wallets tab
 * and syncs, then prints as text what each of the four tabs shows.
 */
package com.caldalin.networks.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.caldalin.networks.local.LocalActivity
import com.caldalin.networks.local.LocalViewModel
import com.caldalin.networks.local.ui.LocalTab
import com.caldalin.networks.local.ui.tabLabel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStart {
    init {
        FakeAndroidKeyStore.install()
    }

    @get:Rule val rule = createAndroidComposeRule<LocalActivity>()

    @Test
    fun start() {
        val server = DeviceServer(System.getProperty("devicePort")?.toIntOrNull() ?: 0)
        try {
            rule.onNodeWithText(tabLabel(LocalTab.Wallets)).performClick()
            rule.onNode(hasSetTextAction()).performTextReplacement(server.url)
            rule.onNodeWithText("مزامنة").performClick()
            rule.waitUntil(15_000) { rule.activity.viewModel().ui.value.let { !it.loading && (it.synced || it.syncError != null) } }
            for (tab in LocalTab.entries) {
                rule.onNodeWithText(tabLabel(tab)).performClick()
                rule.waitForIdle()
                println("===== ${tabLabel(tab)} =====")
                printTexts(rule.onRoot().fetchSemanticsNode())
            }
        } finally {
            server.stop()
        }
    }

    private fun LocalActivity.viewModel() = ViewModelProvider(this)[LocalViewModel::class.java]

    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[$it]") }
            ?: node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()
        texts.filter { it.isNotBlank() }.forEach { println(it) }
        node.children.forEach { printTexts(it) }
    }
}
