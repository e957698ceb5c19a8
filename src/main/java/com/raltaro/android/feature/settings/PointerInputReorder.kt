package com.raltaro.android.feature.settings

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

// Reads the current value of a command row's float state.
private fun MutableFloatState.commandRowFloatValue(): Float = floatValue

// Lets a command row be reordered by a vertical drag: once the accumulated drag passes
// the threshold, the row moves one position and the threshold is taken off the accumulator.
fun Modifier.pointerInputReorder(
    commandId: String,
    currentIndex: () -> Int,
    lastIndex: Int,
    threshold: Float,
    accum: () -> Float,
    setAccum: (Float) -> Unit,
    onMove: (Int, Int) -> Unit,
): Modifier = pointerInput(commandId) {
    detectVerticalDragGestures(
        onDragStart = { setAccum(0f) },
        onDragEnd = { setAccum(0f) },
        onDragCancel = { setAccum(0f) },
        onVerticalDrag = { change, dragAmount ->
            change.consume()
            val newAccum = accum() + dragAmount
            var idx = currentIndex()
            if (newAccum >= threshold && idx < lastIndex) {
                // Arguments evaluate left to right, so idx++ passes the old index then the next
                // one: at index 2 this calls onMove(2, 3).
                onMove(idx++, idx)
                // Keep the overshoot so a long drag keeps moving: threshold 40, accum 55 gives one
                // move and 15 left.
                setAccum(newAccum - threshold)
            } else if (newAccum <= -threshold && idx > 0) {
                // Same evaluation order downward: at index 2 this calls onMove(2, 1).
                onMove(idx--, idx)
                setAccum(newAccum + threshold)
            } else {
                setAccum(newAccum)
            }
        },
    )
}
