/*
 * Wraps a call to LocalScreenContent in a composable lambda object that holds the snapshot, UI
 * state, list, label and nineteen callbacks as fields. Each time its scope recomposes, invoke
 * passes those stored values straight through, so the content always sees the values captured when
 * this object was built.
 */
package com.caldalin.networks.local.ui

import androidx.compose.runtime.Composable
import com.caldalin.networks.local.LocalUiState
import com.caldalin.networks.local.data.LocalSnapshot

// Re-runs LocalScreenContent with the captured arguments when its scope recomposes.
private class LocalScreenLambda26(
    private val snapshot: LocalSnapshot,
    private val state: LocalUiState,
    private val list: List<*>,
    private val label: String,
    private val action4: (String) -> Unit,
    private val action5: (String) -> Unit,
    private val action6: (String) -> Unit,
    private val action7: (String) -> Unit,
    private val action8: () -> Unit,
    private val action9: (String) -> Unit,
    private val action10: () -> Unit,
    private val action11: () -> Unit,
    private val action12: (String?, String?) -> Unit,
    private val action13: (String) -> Boolean,
    private val action14: (String, String) -> Unit,
    private val action15: (CustomerSeller, String) -> Unit,
    private val action16: (Double, Double) -> Unit,
    private val action17: (String) -> String?,
    private val action18: (String) -> Unit,
    private val action19: (String, String) -> Unit,
    private val action20: (LocalDiagnosticItem, Int) -> Unit,
    private val action21: () -> Unit,
    private val action22: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments go by position in declaration order. Several callbacks share the (String) ->
        // Unit type, so swapping any two of them still compiles but sends events to the wrong
        // handler. Keep this order matched to LocalScreenContent's parameter list.
        LocalScreenContent(
            snapshot,
            state,
            list,
            label,
            action4,
            action5,
            action6,
            action7,
            action8,
            action9,
            action10,
            action11,
            action12,
            action13,
            action14,
            action15,
            action16,
            action17,
            action18,
            action19,
            action20,
            action21,
            action22,
        )
    }
}
