/*
 * Turns horizontal swipes on a message card into a shared offset: each gesture waits past the
 * touch slop, keeps only mostly horizontal drags, and moves offsetX while reporting reveal
 * progress. On release, it either sets settled and asks for deletion, or snaps the card back. Once
 * settled is true, later drags stop.
 */
package com.caldalin.networks.local.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

internal suspend fun PointerInputScope.swipeMessageCardGestures(
    offsetX: MutableFloatState,
    thresholdPx: Float,
    onAskDelete: (Float) -> Unit,
    settled: MutableState<Boolean>,
    onSwipeReveal: (Float) -> Unit,
    revealRangePx: Float,
    scope: CoroutineScope,
    anim: Animatable<Float, AnimationVector1D>,
) {
    val touchSlop = viewConfiguration.touchSlop
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        var totalDx = 0f
        var totalDy = 0f
        var started = false

        while (true) {
            val event = awaitPointerEvent()
            // Stop if the first pointer is no longer in this event.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (change.changedToUp()) break

            val delta = change.positionChange()
            totalDx += delta.x
            totalDy += delta.y

            if (!started) {
                // Wait until the pointer has moved past the touch slop, then only claim horizontal drags.
                if (abs(totalDx) < touchSlop && abs(totalDy) < touchSlop) continue
                // A tie counts as vertical, so a 10px by 10px move ends the gesture.
                if (abs(totalDy) >= abs(totalDx)) break
                started = true
            }

            // Checked on every event, so a card already waiting on deletion stops following the
            // finger.
            if (settled.value) break
            change.consume()
            val nextX = offsetX.floatValue + delta.x
            offsetX.floatValue = nextX
            updateReveal(onSwipeReveal, revealRangePx, nextX)
        }

        // Drags that never started, or were stopped by settled, do nothing on release.
        if (!started || settled.value) return@awaitEachGesture

        val finalX = offsetX.floatValue
        // Either direction counts: with thresholdPx 200, a finalX of -250 asks for deletion.
        if (abs(finalX) >= thresholdPx) {
            settled.value = true
            onAskDelete(finalX)
        } else {
            snapHome(scope, anim, offsetX, onSwipeReveal, revealRangePx, settled)
        }
    }
}
