package com.raltaro.android.feature.terminal

import android.app.Notification
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.raltaro.android.MainActivity
import com.raltaro.android.TerminalForegroundService
import com.raltaro.android.core.data.notifications.NotificationCopy
import com.raltaro.android.core.data.quickcommands.QuickCommandBehavior
import com.raltaro.android.core.network.ConnectionState
import com.raltaro.android.core.network.RelayClient
import com.raltaro.android.core.network.RelayEvent
import com.raltaro.android.core.network.RelayRemoteError
import com.raltaro.android.core.protocol.DeviceRegistration
import com.raltaro.android.feature.settings.SettingsViewModel
import com.raltaro.relaystub.RelayStub
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The terminal (open, control, typing, foreground service) through the real app (MainActivity)
 * against the relay stand-in. Legacy graphics measure a text cell as one pixel: the low density
 * keeps the terminal under the alternate page's 200 lines, so it can scroll, with the whole key
 * panel on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w320dp-h370dp-ldpi")
class TerminalJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val stubs = mutableListOf<RelayStub>()
    private val others = mutableListOf<RelayClient>()

    @After
    fun tearDown() {
        others.forEach { it.shutdown() }
        stubs.forEach { it.shutdown() }
    }

    private fun stub(plain: Boolean = false) = RelayStub(plain = plain).start().also { stubs += it }

    @Test
    fun opensTerminalWithKey() = opensAndEchoes(plain = false)

    @Test
    fun opensTerminalWithoutKey() = opensAndEchoes(plain = true)

    private fun opensAndEchoes(plain: Boolean) {
        val app = TerminalApp(compose, stub(plain)).open()
        // The snapshot is restored as the Mac's transcript shows it.
        assertEquals("Echo shell on Stub Mac (a stand-in: it echoes what you type). Type #help.\n$", app.screen())
        send("echo one")
        send("echo two")
        app.waitFor { app.lines().takeLast(2) == listOf("$ echo two", "$") }
        assertEquals(listOf("$ echo one", "$ echo two", "$"), app.lines().drop(1))
        assertEquals(app.stub.transcript(app.sessionId).replace("\r\n", "\n").trimEnd(), app.screen())
    }

    @Test
    fun secondDeviceLeaseShowsTakeoverAndTakeoverWorks() {
        val stub = stub()
        val other = otherDevice(stub)
        val sessionId = stub.sessions.first().sessionId
        val otherLease = runBlocking { other.acquireControl(sessionId) }.leaseId
        val app = TerminalApp(compose, stub).open(control = false)
        app.waitFor { app.controller.controlText.value == "其他设备控制中" && "控制权由其他设备持有" in app.texts() }

        compose.onNodeWithText("接管").performClick()
        app.waitFor { app.controller.controlText.value == "可控制" && "接管" !in app.texts() }
        val refused = runCatching { runBlocking { other.sendTerminalKey(sessionId, otherLease, "enter") } }.exceptionOrNull()
        assertEquals("lease_invalid", (refused as RelayRemoteError).code)

        // The lease is renewed every 20 s.
        val expires = app.controller.leaseExpiresAtMs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        app.waitFor { app.controller.leaseExpiresAtMs > expires }

        // Taken over by the other device: control.revoked turns the banner back on.
        runBlocking { other.acquireControl(sessionId, takeover = true) }
        app.waitFor { "控制权由其他设备持有" in app.texts() && "控制权已被收回：takeover" in app.texts() }
        assertEquals("其他设备控制中", app.controller.controlText.value)
        compose.onNodeWithText("接管").performClick()
        app.waitFor { app.controller.controlText.value == "可控制" && "控制权已被收回：takeover" !in app.texts() }
        send("mine again")
        app.waitFor { "$ mine again" in app.lines() }

        // Leaving releases the lease (the other device gets it without taking over) and unsubscribes.
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        val deadline = System.currentTimeMillis() + 5_000
        while (stub.sessions.first().clientAttached || runCatching { runBlocking { other.acquireControl(sessionId) } }.isFailure) {
            assertTrue("the app's lease or subscription was kept", System.currentTimeMillis() < deadline)
            Thread.sleep(100)
        }
    }

    @Test
    fun typesKeysAndQuickCommandsAndScrollsTheAlternateBuffer() {
        // A plain pairing keeps the plain transport in the alternate buffer (a keyed one moves to the native one).
        val app = TerminalApp(compose, stub(plain = true)).open()
        ViewModelProvider(compose.activity)[SettingsViewModel::class.java].let { settings ->
            runBlocking { settings.addCommand("say hi", "hi there", QuickCommandBehavior.INPUT) }
        }
        fun last() = app.lines().last()

        // Composer: submit sends the text then enter; insert sends the text alone.
        send("echo one")
        compose.onNode(hasSetTextAction()).performTextInput("abc")
        compose.onNodeWithContentDescription("仅输入，不发送回车").performClick()
        app.waitFor { last() == "$ abc" }
        assertEquals(listOf("$ echo one", "$ abc"), app.lines().takeLast(2))

        // Fixed keys.
        compose.onNodeWithContentDescription("显示快捷键").performClick()
        compose.onNodeWithText("⌫").performClick()
        compose.onNodeWithText("Enter").performClick()
        app.waitFor { app.lines().takeLast(2) == listOf("$ ab", "$") }

        // Quick commands by behaviour: EXECUTE runs it, INSERT fills the composer, INPUT types it unsent.
        compose.onNodeWithText("pwd").performClick()
        app.waitFor { app.lines().takeLast(2) == listOf("$ pwd", "$") }
        compose.onNodeWithContentDescription("显示快捷键").performClick()
        compose.onNodeWithText("cd…").performClick()
        app.waitFor { "[cd ]" in app.texts() }
        assertEquals("$", last())
        compose.onNodeWithContentDescription("显示快捷键").performClick()
        compose.onNodeWithText("say hi").performClick()
        app.waitFor { last() == "$ hi there" && "[]" in app.texts() }
        // Each use is counted: the used ones lead the toolbar, in stored order (added first) among equals.
        compose.onNodeWithContentDescription("显示快捷键").performClick()
        app.waitFor { toolbar().take(4) == listOf("say hi", "cd…", "pwd", "ls") }
        compose.onNodeWithText("Ctrl+C").performClick()
        app.waitFor { app.lines().takeLast(2) == listOf("$ hi there^C", "$") }
        compose.onNodeWithContentDescription("隐藏快捷键").performClick()

        // #alt: the Mac enters the alternate buffer; a drag up scrolls its page down (terminal.scroll).
        send("#alt")
        app.waitFor { app.controller.isAlternateBuffer.value && last().startsWith("-- alternate buffer 1/200") }
        compose.onRoot().performTouchInput { swipeUp(startY = height * 0.45f, endY = 1f) }
        app.waitFor { last().startsWith("-- alternate buffer ") && !last().startsWith("-- alternate buffer 1/") }
        assertEquals("line " + last().removePrefix("-- alternate buffer ").substringBefore('/'), app.lines().first())
    }

    @Test
    fun keyedAlternateBufferMovesToTheNativeTransport() {
        val app = TerminalApp(compose, stub()).open()
        val controller = app.controller
        // The Mac's screen: all its output replayed into a fresh emulator of the app's size.
        fun macScreen() = TerminalSession(object : TerminalSessionClient {
            override fun onTextChanged(session: TerminalSession) = Unit
        }, 100).apply {
            updateSize(controller.emulator.columns, controller.emulator.rows)
            feed(app.stub.transcript(app.sessionId).toByteArray())
        }.emulator.screenText
        fun nativeScreen() = controller.nativeEpoch != null && controller.emulator.screenText == macScreen()

        // Entering the alternate buffer moves to tmux-native-v1; its data frames draw the Mac's screen.
        send("#alt")
        app.waitFor { nativeScreen() && app.lines().first() == "line 1" }
        compose.onRoot().performTouchInput { swipeUp(startY = height * 0.45f, endY = 1f) }
        app.waitFor { nativeScreen() && app.lines().first() != "line 1" }
        // A gap in the native stream subscribes again, under a new epoch, and the Mac redraws its screen.
        val epoch = controller.nativeEpoch!!
        controller.onRelayEvent(RelayEvent.TerminalOutput(epoch, app.sessionId, 1_000, "lost".toByteArray()))
        app.waitFor { controller.nativeEpoch.let { it != null && it != epoch } && nativeScreen() }
        // Leaving the alternate buffer keeps the native stream; typing echoes.
        send("#alt")
        send("echo back")
        app.waitFor { !controller.isAlternateBuffer.value && app.lines().takeLast(2) == listOf("$ echo back", "$") }
        assertEquals(macScreen(), controller.emulator.screenText)
    }

    @Test
    fun foregroundServiceRunsWhileTerminalIsShown() {
        TerminalApp(compose, stub()).open()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        val started = application.nextStartedService
        assertEquals(TerminalForegroundService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(TerminalForegroundService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(NotificationCopy.FOREGROUND_SERVICE_TITLE, notification.extras.getCharSequence(Notification.EXTRA_TITLE))

        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertEquals(TerminalForegroundService::class.java.name, application.nextStoppedService?.component?.className)
    }

    /** The quick commands' titles, left to right. */
    private fun toolbar(): List<String> {
        fun titles(node: SemanticsNode): List<Pair<Float, String>> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { node.boundsInRoot.left to it.text } +
                node.children.flatMap(::titles)
        val row = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("pwd"))).fetchSemanticsNode()
        return titles(row).sortedBy { it.first }.map { it.second }
    }

    /** Types [text] into the composer and presses send. */
    private fun send(text: String) {
        if (text.isNotEmpty()) compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("发送输入").performClick()
    }

    /** A second paired device, connected with its own token. */
    private fun otherDevice(stub: RelayStub): RelayClient = runBlocking {
        val device = stub.registerDevice("other phone")
        RelayClient(OkHttpClient()).also { others += it }.apply {
            start(DeviceRegistration(stub.relayUrl, stub.hostId, device.deviceId, listOf("controller")), device.token, stub.e2eeRootKey)
            withTimeout(10_000) { state.first { it is ConnectionState.Online } }
        }
    }
}
