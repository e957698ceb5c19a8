/*
 * Builds real RemoteRepository instances over RelayClient, with no UI. Each uses a
 * PairingRepository paired directly against a local RelayStub, and the tests poll its state flows.
 * They cover list order (active sessions before ended ones, the newest change first),
 * version-checked renames, error and online state when the relay or the Mac is unreachable, and
 * reconnecting after the socket drops. Every stub and repository is recorded, so @After stops the
 * repositories and then shuts the stubs down.
 */
package com.raltaro.android.core.data.session

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.raltaro.android.core.data.notifications.AgentNotifier
import com.raltaro.android.core.data.pairing.PairedHostStore
import com.raltaro.android.core.data.pairing.PairingRepository
import com.raltaro.android.core.data.security.DeviceIdentityStore
import com.raltaro.android.core.data.security.SecureStore
import com.raltaro.android.core.network.ConnectionState
import com.raltaro.android.core.network.RelayClient
import com.raltaro.android.core.network.RelayDisconnectedException
import com.raltaro.android.core.network.RelayRemoteError
import com.raltaro.android.core.protocol.protocolJson
import com.raltaro.relaystub.RelayStub
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the sessions screen rests on: list order, mutations, errors and reconnecting. */
@RunWith(RobolectricTestRunner::class)
class RemoteRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val http = OkHttpClient()
    private val stubs = mutableListOf<RelayStub>()
    private val repositories = mutableListOf<RemoteRepository>()

    @After
    fun shutdown() {
        // Repositories are stopped before the stubs they connect to are shut down.
        repositories.forEach { it.stop() }
        stubs.forEach { it.shutdown() }
    }

    private fun stub(sessions: Int) = RelayStub(initialSessions = sessions, log = {}).start().also { stubs += it }

    /** A repository paired with [stub] the way the app stores a pairing, started. */
    private fun connect(stub: RelayStub, relay: RelayClient = RelayClient(http)): RemoteRepository {
        val store = SecureStore(context)
        val pairing = PairingRepository(http, DeviceIdentityStore(store), PairedHostStore(store, protocolJson))
        // registerDevice creates the device on the stub. Its id and token are stored as a
        // successful claim would store them, with the controller role, and applyPairingSuccess
        // must accept them.
        val device = stub.registerDevice()
        assertTrue(pairing.applyPairingSuccess(stub.offer, device.deviceId, device.token, listOf("controller")))
        return RemoteRepository(pairing, relay, AgentNotifier(context)).also { repositories += it; it.start() }
    }

    /**
     * Polls every 20 ms and throws after 10 s, so a condition that never holds fails the test
     * instead of hanging it.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in 10 s" }
            Thread.sleep(20)
        }
    }

    private fun RemoteRepository.names() = sessions.value.map { it.displayName }

    @Test
    fun activeSessionsComeFirstNewestFirstAndMutationsAreMerged() = runBlocking {
        val stub = stub(sessions = 2)
        val repository = connect(stub)
        await { repository.hasLoadedSessions.value }
        // The 5 ms pauses give each following change a later timestamp than the one before, so
        // newest first is decided by that change and not by a tie.
        Thread.sleep(5)
        stub.command(stub.sessions[0].sessionId, "#idle") // shell 1 becomes the newer of the two, whatever their start times
        await { repository.names() == listOf("shell 1", "shell 2") }
        Thread.sleep(5)
        // The new session is active and the newest, so it heads the list at once.
        val created = repository.createSession()
        assertEquals(listOf("shell 3", "shell 1", "shell 2"), repository.names())
        // Once ended it sorts after every active session, so it is last although it was created
        // last.
        repository.stopSession(created.sessionId)
        assertEquals("shell 3", repository.names().last()) // ended, so last although the newest
        Thread.sleep(5)
        stub.command(stub.sessions[1].sessionId, "#idle") // session.updated makes shell 2 the newest
        await { repository.names() == listOf("shell 2", "shell 1", "shell 3") }
    }

    @Test
    fun renameSendsTheExpectedVersionAndAConflictLeavesTheList() = runBlocking {
        val repository = connect(stub(sessions = 1))
        await { repository.hasLoadedSessions.value }
        val session = repository.sessions.value.single()
        // The rename sends the current version and comes back one higher; a session at version 1
        // returns at 2.
        assertEquals(session.version + 1, repository.renameSession(session.sessionId, "build", session.version).version)
        // The stub's error object carries a field the app does not declare; it still arrives as the remote error.
        val conflict = runCatching { repository.renameSession(session.sessionId, "test", session.version) }.exceptionOrNull()
        assertEquals("version_conflict", (conflict as RelayRemoteError).code)
        assertEquals(listOf("build"), repository.names())
    }

    @Test
    fun anUnreachableRelayShowsItsErrorUntilAListLoads() {
        // Shut down before connecting, so the connection fails: the repository reports Offline
        // with an error and never loads a list.
        val gone = stub(sessions = 0).also { it.shutdown() }
        val offline = connect(gone)
        await { offline.lastError.value != null }
        assertTrue(offline.connectionState.value is ConnectionState.Offline)
        assertFalse(offline.hasLoadedSessions.value)

        val stub = stub(sessions = 1)
        val repository = connect(stub)
        await { repository.hasLoadedSessions.value }
        assertNull(repository.lastError.value)
        // The stub reports the Mac offline while the relay link stays up, so hostOnline goes false
        // and lastError holds the offline message.
        stub.command(stub.sessions.single().sessionId, "#offline 60")
        await { !repository.hostOnline.value && repository.lastError.value == "Mac 上的 RaltaRo 服务已离线" }
        stub.command(stub.sessions.single().sessionId, "#online")
        await { repository.hostOnline.value && repository.lastError.value == null }
    }

    @Test
    fun aDroppedConnectionReconnectsAndFetchesTheListAgain() {
        val stub = stub(sessions = 1)
        val relay = RelayClient(http)
        val repository = connect(stub, relay)
        await { repository.hasLoadedSessions.value }
        // A request in flight (the relay holds it unanswered) fails as disconnected when the connection drops.
        val create = synchronized(stub.lock) {
            // Runs the suspending call on another thread and keeps only its exception, because
            // this thread must go on to close the links.
            val call = CompletableFuture.supplyAsync { runCatching { runBlocking { repository.createSession() } }.exceptionOrNull() }
            // One pending request shows that the create was sent and is waiting for a reply.
            await { relay.pendingRequestCount == 1 }
            // Iterates over a copy, since closing a link may change stub.links.
            stub.links.toList().forEach { it.close() }
            call
        }
        assertTrue(create.get(10, TimeUnit.SECONDS) is RelayDisconnectedException)
        await { repository.connectionState.value is ConnectionState.Offline }
        // Changed while the app is away: no event reaches it, only the list fetched on reconnect.
        stub.command(stub.sessions.single().sessionId, "#wait")
        await { repository.sessions.value.single().agentState == "waiting_permission" }
        // The new state can only arrive with the list fetched after reconnecting, so by then the
        // connection is Online again.
        assertEquals(ConnectionState.Online, repository.connectionState.value)
    }
}
