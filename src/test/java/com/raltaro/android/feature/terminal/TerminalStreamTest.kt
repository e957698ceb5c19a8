package com.raltaro.android.feature.terminal

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.raltaro.android.MainActivity
import com.raltaro.android.core.network.RelayEvent
import com.raltaro.relaystub.RelayStub
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The open terminal's stream rules: TerminalOutputCursor as the controller applies it (the next chunk
 * is fed, a repeated one dropped, a gap or terminal.gap restores the Mac's snapshot), and a new
 * subscription with control again once the Mac is back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class TerminalStreamTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val stub = RelayStub().start()
    private val watch = CoroutineScope(Dispatchers.Unconfined)

    @After
    fun tearDown() {
        watch.cancel()
        stub.shutdown()
    }

    @Test
    fun nextIsFedRepeatsDroppedAndGapsRestoreTheSnapshot() {
        val app = TerminalApp(compose, stub).open()
        val controller = app.controller
        val received = CopyOnWriteArrayList<RelayEvent.TerminalOutput>()
        watch.launch { controller.relay.terminalEvents.collect { if (it is RelayEvent.TerminalOutput) received += it } }
        stub.print(app.sessionId, "a")
        app.waitFor { app.lines().last() == "$ a" }
        val live = received.single()
        fun output(sequence: Long, text: String) =
            controller.onRelayEvent(RelayEvent.TerminalOutput(live.subscriptionId, live.sessionId, sequence, text.toByteArray()))

        output(live.sequence, "DUP")
        output(live.sequence + 1, "b")
        assertEquals("$ ab", app.lines().last())
        // The Mac's own next chunk now repeats the one fed: dropped.
        stub.print(app.sessionId, "X")
        app.waitFor { received.size == 2 }
        compose.waitForIdle()
        assertEquals("$ ab", app.lines().last())

        // A gap: the snapshot is fetched and restored, and output goes on from its sequence.
        output(live.sequence + 5, "GAP")
        app.waitFor { app.screen() == macScreen() }
        assertEquals("$ aX", app.lines().last())
        stub.print(app.sessionId, "c")
        app.waitFor { app.lines().last() == "$ aXc" }

        // terminal.gap does the same.
        output(received.last().sequence + 1, "Z")
        assertEquals("$ aXcZ", app.lines().last())
        controller.onRelayEvent(RelayEvent.TerminalGap(live.subscriptionId, received.last().sequence))
        app.waitFor { app.screen() == macScreen() }
    }

    @Test
    fun macBackOnlineResubscribesAndRegainsControl() {
        val app = TerminalApp(compose, stub).open()
        compose.onNode(hasSetTextAction()).performTextInput("#offline 1")
        compose.onNodeWithContentDescription("发送输入").performClick()
        app.waitFor { app.controller.controlText.value == "Mac 已离线" }
        app.waitFor { app.controller.controlText.value == "可控制" }
        compose.onNode(hasSetTextAction()).performTextInput("back")
        compose.onNodeWithContentDescription("发送输入").performClick()
        app.waitFor { app.lines().takeLast(2) == listOf("$ back", "$") }
        assertEquals(macScreen(), app.screen())
    }

    /** The Mac's transcript as a terminal shows it. */
    private fun macScreen() = stub.transcript(stub.sessions.first().sessionId).replace("\r\n", "\n").trimEnd()
}
