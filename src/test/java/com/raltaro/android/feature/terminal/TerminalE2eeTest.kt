/*
 * Checks the E2EE rules the terminal relies on, at two levels. Directly, E2ee keys, seals and
 * opens byte blocks bound to a message type, session and sequence. Through the network, a
 * RelayClient connects to a RelayStub that sends either plain or sealed terminal bytes, and must
 * let output through only when its key matches. Every stub and client made is kept in a list so
 * tearDown() can shut it down.
 */
package com.raltaro.android.feature.terminal

import com.raltaro.android.core.crypto.E2ee
import com.raltaro.android.core.network.ConnectionState
import com.raltaro.android.core.network.E2eeValidationException
import com.raltaro.android.core.network.RelayClient
import com.raltaro.android.core.network.RelayEvent
import com.raltaro.android.core.protocol.DeviceRegistration
import com.raltaro.relaystub.RelayStub
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The E2EE "v1" rules the terminal rests on: E2ee's sealing, and RelayClient refusing terminal bytes
 * whose encryption does not match the pairing (downgrades, sealed bytes without a key, a wrong key).
 * Robolectric only keeps kotlinx.coroutines from probing android.os.Build in the shared JVM.
 */
@RunWith(RobolectricTestRunner::class)
class TerminalE2eeTest {
    /**
     * Every stub and client a test makes, for tearDown.
     */
    private val stubs = mutableListOf<RelayStub>()
    private val clients = mutableListOf<RelayClient>()

    @After
    fun tearDown() {
        // Clients are shut down before their stubs.
        clients.forEach { it.shutdown() }
        stubs.forEach { it.shutdown() }
    }

    @Test
    fun sealedBytesOpenOnlyUnderTheirKeyAndContext() {
        // A fresh 32-byte root for each run, so no test depends on a fixed key.
        val root = randomRoot()
        // The key is derived from both the root and the device id, so another device's key
        // differs.
        val key = E2ee.terminalKey(root, "device-a")!!
        // The associated data binds the message type, session id and sequence number; a change in
        // any of the three must fail.
        val aad = E2ee.aad("terminal.output", "s1", 7)
        val sealed = E2ee.seal("ls\r\n".toByteArray(), key, aad)!!
        assertArrayEquals("ls\r\n".toByteArray(), E2ee.open(sealed, key, aad))
        // Another sequence, session or message type, another device's key, a flipped bit: refused.
        assertNull(E2ee.open(sealed, key, E2ee.aad("terminal.output", "s1", 8)))
        assertNull(E2ee.open(sealed, key, E2ee.aad("terminal.output", "s2", 7)))
        assertNull(E2ee.open(sealed, key, E2ee.aad("terminal.snapshot.request", "s1", 7)))
        assertNull(E2ee.open(sealed, E2ee.terminalKey(root, "device-b")!!, aad))
        // A single bit flipped at byte 20 of the sealed copy fails authentication, so open returns
        // null instead of altered bytes.
        assertNull(E2ee.open(sealed.copyOf().also { it[20] = (it[20].toInt() xor 1).toByte() }, key, aad))
        // A root that is not 32 URL-safe Base64 bytes gives no key at all.
        assertNull(E2ee.terminalKey(Base64.getUrlEncoder().encodeToString(ByteArray(16)), "device-a"))
        // Changing the first four characters to '+' and '/' puts characters from the standard
        // Base64 alphabet in place, which the URL-safe decoding refuses.
        assertNull(E2ee.terminalKey("a+b/" + root.drop(4), "device-a"))
    }

    @Test
    fun matchingKeyOpensSnapshotAndOutput() {
        val stub = stub(plain = false)
        // Connects with the same root the stub seals with.
        val relay = connect(stub, stub.e2eeRootKey)
        val sessionId = stub.sessions.first().sessionId
        runBlocking {
            val subscription = relay.subscribeTerminal(sessionId, 80, 24)
            // The subscription's snapshot opens to the echo shell's banner.
            assertTrue(String(subscription.snapshotBytes()).startsWith("Echo shell"))
            // A separate snapshot request must return the Mac's whole transcript.
            assertEquals(stub.transcript(sessionId), String(relay.snapshotTerminal(sessionId).snapshotBytes()))
            relay.unsubscribeTerminal(subscription.subscriptionId)
        }
        // After unsubscribing, the unchecked subscription in outputs() still lets matching output
        // through.
        assertEquals(listOf("secret"), outputs(stub, relay, sessionId))
    }

    /**
     * A keyed client must refuse plain bytes, since accepting them would allow a downgrade.
     */
    @Test
    fun keyedPairingRefusesPlaintext() = refused(stub(plain = true), randomRoot())

    /**
     * A client without a key cannot open sealed bytes and refuses them.
     */
    @Test
    fun sealedBytesWithoutKeyAreRefused() = refused(stub(plain = false), null)

    /**
     * An unrelated root gives a key that cannot open the stub's seal.
     */
    @Test
    fun wrongKeyIsRefused() = refused(stub(plain = false), randomRoot())

    private fun refused(stub: RelayStub, key: String?) {
        val relay = connect(stub, key)
        val sessionId = stub.sessions.first().sessionId
        // Both subscribing and taking a snapshot must throw, not return the bytes.
        assertThrows(E2eeValidationException::class.java) { runBlocking { relay.subscribeTerminal(sessionId, 80, 24) } }
        assertThrows(E2eeValidationException::class.java) { runBlocking { relay.snapshotTerminal(sessionId) } }
        // Output sent on a subscription made without the client's checks must be dropped, so
        // nothing reaches terminalEvents.
        assertEquals(emptyList<String>(), outputs(stub, relay, sessionId))
    }

    /** Output the client lets through when the Mac prints "secret" on a subscription made without checks. */
    private fun outputs(stub: RelayStub, relay: RelayClient, sessionId: String): List<String> = runBlocking {
        val seen = CopyOnWriteArrayList<String>()
        // Unconfined starts the collector at once, so it is listening before the subscribe and
        // print below.
        val collector = launch(Dispatchers.Unconfined) {
            relay.terminalEvents.collect { if (it is RelayEvent.TerminalOutput) seen += String(it.data) }
        }
        // A raw rpc subscribes without subscribeTerminal's checks, so only the output path's own
        // check can stop the bytes.
        relay.rpc("terminal.subscribe", buildJsonObject { put("sessionId", sessionId); put("columns", 80); put("rows", 24) })
        stub.print(sessionId, "secret")
        // Answered on the same socket after the output, so the output has been handled by then.
        relay.requestSessions()
        // Stops collecting before returning what was seen.
        collector.cancel()
        seen
    }

    /**
     * plain selects whether the stub sends terminal bytes in the clear or sealed.
     */
    private fun stub(plain: Boolean) = RelayStub(plain = plain).start().also { stubs += it }

    /**
     * Registers a new device on the stub, starts a client with its token and the given key, or
     * none for null, then waits up to 10 s for Online.
     */
    private fun connect(stub: RelayStub, key: String?): RelayClient = runBlocking {
        val device = stub.registerDevice()
        RelayClient(OkHttpClient()).also { clients += it }.apply {
            start(DeviceRegistration(stub.relayUrl, stub.hostId, device.deviceId), device.token, key)
            withTimeout(10_000) { state.first { it is ConnectionState.Online } }
        }
    }

    /**
     * 32 random bytes in URL-safe Base64 without padding, the form terminalKey accepts as a root.
     */
    private fun randomRoot(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { java.security.SecureRandom().nextBytes(it) })
}
