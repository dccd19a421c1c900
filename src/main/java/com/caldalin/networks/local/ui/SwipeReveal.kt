/*
 * Helpers of the card swipe: the reveal progress reported while dragging, and the animated return
 * of a card to its place, after which it may be swiped again.
 */
package com.caldalin.networks.local.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reports how far the card is dragged, from 0 at home to 1 at revealRangePx either way. */
internal fun updateReveal(onSwipeReveal: (Float) -> Unit, revealRangePx: Float, x: Float) {
    onSwipeReveal(if (revealRangePx <= 0f) 0f else (abs(x) / revealRangePx).coerceIn(0f, 1f))
}

/** Animates the card from its offset back to 0, then clears settled. */
internal fun snapHome(
    scope: CoroutineScope,
    anim: Animatable<Float, AnimationVector1D>,
    offsetX: MutableFloatState,
    onSwipeReveal: (Float) -> Unit,
    revealRangePx: Float,
    settled: MutableState<Boolean>,
) {
    scope.launch {
        anim.snapTo(offsetX.floatValue)
        anim.animateTo(0f) {
            offsetX.floatValue = value
            updateReveal(onSwipeReveal, revealRangePx, value)
        }
        settled.value = false
    }
}
