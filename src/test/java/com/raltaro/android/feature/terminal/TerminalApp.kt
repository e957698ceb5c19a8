/*
 * Test host for the terminal tests, not a test: drives the real app (MainActivity under Robolectric)
 * against a running relay stand-in - types its pairing code, waits for the first session's terminal
 * and reads the text the terminal view draws (legacy graphics record it on the canvas).
 */
package com.raltaro.android.feature.terminal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import com.raltaro.android.MainActivity
import com.raltaro.android.screenTexts
import com.raltaro.android.terminalViewIn
import com.raltaro.android.typeCode
import com.raltaro.relaystub.RelayStub
import org.robolectric.Shadows.shadowOf

internal class TerminalApp(private val compose: AndroidComposeTestRule<*, MainActivity>, val stub: RelayStub) {
    val sessionId: String get() = stub.sessions.first().sessionId

    /** Pairs with [stub] through the pairing screen and waits until the terminal shows its snapshot (and has [control]). */
    fun open(control: Boolean = true): TerminalApp {
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.typeCode(stub.pairingCode)
        waitFor { findView()?.controller != null && "Echo shell" in screen() }
        if (control) waitFor { controller.controlText.value == "可控制" }
        return this
    }

    val view: RaltaRoTerminalView get() = findView()!!
    val controller: TerminalController get() = view.controller!!

    /** The rows the terminal view draws, top to bottom, trailing blank rows dropped. */
    fun screen(): String {
        val view = findView()?.takeIf { it.controller != null && it.width > 0 && it.height > 0 } ?: return ""
        val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        val drawn = shadowOf(canvas)
        return (0 until drawn.textHistoryCount).joinToString("\n") { drawn.getDrawnTextEvent(it).text }.trimEnd()
    }

    /** The screen's lines without trailing blanks. */
    fun lines(): List<String> = screen().lines()

    /** Waits (real time) until [condition] holds; what the relay's threads posted to the main looper runs meanwhile. */
    fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) = try {
        compose.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    } catch (e: Throwable) {
        throw AssertionError("timed out; texts on screen: ${texts()}; terminal:\n${screen()}", e)
    }

    /** Every text on the screen (editable ones in brackets), in semantics order. */
    fun texts(): List<String> = compose.screenTexts()

    private fun findView(): RaltaRoTerminalView? = terminalViewIn(compose.activity.window.decorView)
}
