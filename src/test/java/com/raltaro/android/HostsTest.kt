package com.raltaro.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.raltaro.android.core.data.push.PushRegistrar
import com.raltaro.relaystub.RelayStub
import com.umeng.message.push.PushService
import dagger.hilt.EntryPoints
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Switching and removing hosts, and push registration, with two paired Macs: the first paired
 * through the pairing screen, the second through the host switcher's pairing sheet.
 */
@RunWith(RobolectricTestRunner::class)
class HostsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val a = RelayStub(initialSessions = 0, log = {}).start()
    private val b = RelayStub(initialSessions = 0, log = {}).start()

    private fun addB() {
        compose.openHostSheet()
        compose.onNodeWithText("添加 Mac").performClick()
        compose.pair(b, "Mac B")
    }

    @After
    fun stop() {
        a.shutdown()
        b.shutdown()
    }

    @Test
    fun switchesAndRemovesHosts() {
        compose.pair(a, "Mac A")
        addB()
        assertEquals(listOf("Mac A", "Mac B"), compose.app.pairingCatalog.value.hosts.map { it.name })
        compose.openHostSheet()
        compose.onNodeWithText("Mac A").performClick()
        compose.await { compose.app.pairingCatalog.value.selectedHostId == a.hostId }

        val bDevice = b.pairedDevices.single().deviceId
        compose.openHostSheet()
        compose.onNodeWithContentDescription("移除 Mac B").performClick()
        compose.onNodeWithText("解除配对").performClick()
        // The relay is told to revoke B's device token; A stays paired and active.
        compose.await { b.revokedDevices == listOf(bDevice) }
        assertEquals(listOf(a.hostId), compose.app.pairingCatalog.value.hosts.map { it.id })
        assertTrue(compose.app.paired.value)
    }

    @Test
    fun registersThePushTokenWithEachHostThrottled() {
        val registrar: PushRegistrar = EntryPoints.get(compose.activity.application, PushTokenEntryPoint::class.java).pushRegistrar()
        // The app's start registered with the push service, which hands over this install's kept token.
        val token = CompletableFuture<String>()
        PushService.register(compose.activity) { token.complete(it) }
        // Each Mac gets it when its pairing completes, for production (a release build).
        compose.pair(a, "Mac A")
        compose.await { a.pushRegistrations.size == 1 }
        // Within the interval a sync posts nothing.
        runBlocking { registrar.sync() }
        assertEquals(1, a.pushRegistrations.size)
        addB()
        compose.await { b.pushRegistrations.size == 1 }
        // A new token goes to every Mac at once.
        registrar.onUmengToken("token-2", production = false)
        compose.await { a.pushRegistrations.last().token == "token-2" && b.pushRegistrations.size == 2 }
        val registered = b.pushRegistrations.map { listOf(it.deviceId, it.platform, it.provider, it.token, it.production) }
        val device = b.pairedDevices.single().deviceId
        val first = token.get(5, TimeUnit.SECONDS)
        assertEquals(listOf(listOf(device, "android", "umeng", first, true), listOf(device, "android", "umeng", "token-2", false)), registered)
        assertEquals(first, a.pushRegistrations.first().token)
    }
}
