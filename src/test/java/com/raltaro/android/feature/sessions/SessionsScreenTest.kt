/*
 * Drives the real app under Robolectric against a RelayStub to check the sessions screen: listing
 * sessions in the drawer, creating, renaming and closing them, the empty and error pages, and
 * unpairing. Each test starts its own stub and then calls pair(), which types the stub's pairing
 * code and waits for the drawer button. After that the test drives the UI and checks both what is
 * shown and the stub's own record of sessions and devices. Waits poll the semantics tree for up to
 * TIMEOUT, so relay traffic on other threads has time to reach the screen.
 */
package com.raltaro.android.feature.sessions

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.raltaro.android.MainActivity
import com.raltaro.android.typeCode
import com.raltaro.relaystub.RelayStub
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Listing, creating, renaming and closing sessions, and unpairing, through the real app: pairing
 * with the relay stand-in, then the sessions screen.
 */
// A phone-sized screen: on Robolectric's default 320x470 the pairing screen's 连接 lies below the fold.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SessionsScreenTest {
    /**
     * Launches MainActivity for each test, so every case begins on the pairing screen.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Collects the stub's log lines across its threads, which is why it is a copy-on-write list;
     * the tests count the lines ending in a connected entry to see reconnects.
     */
    private val log = CopyOnWriteArrayList<String>()
    /**
     * Set by each test, so shutdown() checks whether it was ever assigned.
     */
    private lateinit var stub: RelayStub

    @After
    fun shutdown() {
        // Skips shutdown when a test failed before its stub was started and assigned.
        if (::stub.isInitialized) stub.shutdown()
    }

    @Test
    fun afterPairingTheDrawerListsSessionsNewestFirstAndTheMacCardOpensTheHostSheet() {
        // Starts three sessions; the stub's log feeds this test's list.
        stub = RelayStub(initialSessions = 3, log = { log += it }).start()
        val ids = stub.sessions.map { it.sessionId }
        // The pause before each command separates the two updates in time, so shell 2's activity
        // is strictly later than shell 1's and shell 3 stays the oldest.
        for (i in listOf(0, 1)) { // shell 1, then shell 2 become the newest
            Thread.sleep(5)
            stub.command(ids[i], "#idle")
        }
        pair()
        awaitText("Stub Mac · shell 2") // the newest active session is selected and its terminal shown
        openDrawer()
        // Only drawer rows inside a scrollable list count, which keeps the title bar's "Stub Mac ·
        // shell 2" out of the list; the first Text of each node is its label.
        val rows = compose.onAllNodes(hasAnyAncestor(hasScrollToIndexAction()) and hasText("shell ", substring = true))
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }
        assertEquals(listOf("shell 2", "shell 1", "shell 3"), rows)
        awaitText("已连接")
        // The Mac card, marked by its 切换 Mac description, opens the sheet of paired Macs.
        compose.onNodeWithContentDescription("切换 Mac").performClick()
        awaitText("已配对的 Mac")
    }

    @Test
    fun newSessionFromTheDrawerAppearsAndIsSelected() {
        stub = RelayStub(initialSessions = 1).start()
        pair()
        awaitText("Stub Mac · shell 1")
        openDrawer()
        compose.onNodeWithContentDescription("新建会话").performClick()
        awaitText("Stub Mac · shell 2")
        // The stub must hold the new session too, not only the screen.
        assertEquals(2, stub.sessions.size)
        assertTrue(shows("shell 2"))
    }

    @Test
    fun renameSendsTheCurrentVersionAndTheNameShowsEverywhere() {
        stub = RelayStub(initialSessions = 1).start()
        pair()
        val id = stub.sessions.single().sessionId
        awaitText("Stub Mac · shell 1")
        // Waiting for 空闲 below makes sure the app has taken this update before the rename starts,
        // so the rename is made against version 2.
        stub.command(id, "#idle") // version 1 -> 2, pushed as session.updated
        awaitText("Terminal · 空闲")
        openDrawer()
        compose.onNodeWithText("重命名").performClick()
        // The rename field takes focus when the dialog opens; the padded "  build " checks that
        // the name is trimmed before it is sent.
        compose.onNode(hasSetTextAction() and isFocused()).performTextReplacement("  build ")
        compose.onNodeWithText("保存").performClick()
        awaitText("Stub Mac · build")
        assertEquals("build", stub.sessions.single().displayName)
        assertTrue(shows("build"))
    }

    @Test
    fun closeEndsTheSessionAndLeavesTheEmptyPage() {
        stub = RelayStub(initialSessions = 1).start()
        pair()
        awaitText("Stub Mac · shell 1")
        openDrawer()
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("关闭会话").performClick()
        awaitText("还没有会话")
        // Closing ends the session on the stub but keeps it in the stub's list, which is why
        // single() still finds it.
        assertEquals("ended", stub.sessions.single().lifecycleState)
        assertFalse(shows("shell 1"))
    }

    @Test
    fun emptyPageResyncsAndCreatesASession() {
        stub = RelayStub(initialSessions = 0, log = { log += it }).start()
        pair()
        awaitText("还没有会话")
        compose.onNodeWithText("重新同步").performClick()
        // Resync reconnects, so the stub logs a second connection; the page stays empty because
        // there are still no sessions.
        compose.waitUntil(TIMEOUT) { log.count { it.endsWith("\") connected") } == 2 }
        awaitText("还没有会话")
        compose.onNodeWithText("新建会话").performClick()
        awaitText("Stub Mac · shell 1")
    }

    @Test
    fun errorPageReconnectsAndRepairs() {
        stub = RelayStub(initialSessions = 1, log = { log += it }).start()
        val id = stub.sessions.single().sessionId
        // Ending the only session under the stub's lock leaves the app with nothing active, so it
        // opens on the empty page.
        synchronized(stub.lock) { stub.mac.session(id).lifecycle = "ended" }
        pair()
        awaitText("还没有会话")
        // Sent to the ended session to make the stub report the Mac service as offline; the
        // reconnect below finds it still offline.
        stub.command(id, "#offline 60")
        awaitText("Mac 服务离线")
        awaitText("Mac 上的 RaltaRo 服务已离线")
        compose.onNodeWithText("重新连接").performClick()
        compose.waitUntil(TIMEOUT) { log.count { it.endsWith("\") connected") } == 2 }
        awaitText("Mac 服务离线")
        compose.onNodeWithText("重新配对").performClick()
        awaitText("连接")
        // Re-pairing returns to the pairing screen, and the stub records the old device as
        // revoked.
        compose.waitUntil(TIMEOUT) { stub.revokedDevices.isNotEmpty() }
    }

    @Test
    fun revokeTypedIntoASessionReturnsToPairing() {
        stub = RelayStub(initialSessions = 1).start()
        pair()
        awaitText("Stub Mac · shell 1")
        // Matches the send button only once it is enabled, which happens after the app holds the
        // control lease.
        val send = hasContentDescription("发送输入") and SemanticsMatcher.keyNotDefined(SemanticsProperties.Disabled)
        // Typing "#revoke" into the composer makes the stub unpair this device when it is sent.
        compose.onNode(hasSetTextAction()).performTextInput("#revoke")
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(send).fetchSemanticsNodes().isNotEmpty() } // control acquired
        compose.onNode(send).performClick()
        awaitText("连接")
        assertTrue(stub.pairedDevices.isEmpty())
        assertFalse(shows("Stub Mac · shell 1"))
    }

    /** Types the stand-in's code into the pairing field and presses 连接, as a user does. */
    private fun pair() {
        awaitText("连接")
        compose.typeCode(stub.pairingCode)
        // The drawer button appears only once pairing has reached the sessions screen.
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasContentDescription("打开终端任务")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun openDrawer() {
        compose.onNodeWithContentDescription("打开终端任务").performClick()
        // Lets the drawer's opening animation finish before the test looks for rows.
        compose.waitForIdle()
    }

    /**
     * Compares whole texts, so "shell 1" does not match "Stub Mac · shell 1".
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun awaitText(text: String) = compose.waitUntil(TIMEOUT) { shows(text) }

    private companion object {
        /**
         * Twenty seconds, in milliseconds, for every wait in this class.
         */
        const val TIMEOUT = 20_000L
    }
}
