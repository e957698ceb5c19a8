package com.raltaro.android.feature.terminal

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View

/**
 * Draws its controller's emulator as monospace rows: the last screen rows that fit, with the
 * scrollback above them when the view is taller. Its size in cells goes to the controller, which
 * redraws it when output arrives.
 */
class RaltaRoTerminalView(context: Context) : View(context) {
    /** Set by the controller's attachView / detachView. */
    var controller: TerminalController? = null
        internal set(value) {
            field = value
            invalidate()
        }

    /** Size in cells; 0 until the view is laid out. */
    internal var columns = 0
        private set
    internal var rows = 0
        private set

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.MONOSPACE
        color = 0xFFD8DEE9.toInt()
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, resources.displayMetrics)
    }
    private val cursorPaint = Paint().apply { color = 0x99F0C674.toInt() }

    private val cellWidth: Float get() = textPaint.measureText("M").coerceAtLeast(1f)
    private val lineHeight: Float get() = textPaint.fontSpacing.coerceAtLeast(1f)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        columns = ((w - paddingLeft - paddingRight) / cellWidth).toInt().coerceAtLeast(1)
        rows = ((h - paddingTop - paddingBottom) / lineHeight).toInt().coerceAtLeast(1)
        controller?.resize(columns, rows)
    }

    override fun onDraw(canvas: Canvas) {
        val emulator = controller?.emulator ?: return
        // Rows below 0 are scrollback; a screen taller than the view shows its bottom rows.
        val first = maxOf(-emulator.activeTranscriptRows, emulator.rows - rows)
        val baseline = -textPaint.ascent()
        var top = paddingTop.toFloat()
        for (row in first until emulator.rows) {
            if (row == emulator.cursorRow) {
                val left = paddingLeft + emulator.cursorCol * cellWidth
                canvas.drawRect(left, top, left + cellWidth, top + lineHeight, cursorPaint)
            }
            canvas.drawText(emulator.getRowText(row), paddingLeft.toFloat(), top + baseline, textPaint)
            top += lineHeight
        }
    }
}
