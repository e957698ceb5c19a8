/*
 * Drives MainActivity against local RelayStub relays. One test types a stub's pairing code and
 * waits first for the approval wait and then for the empty sessions shell. The other types codes
 * that are too short, not a pairing code, expired, carry a bad key, carry a wrong secret, or are
 * denied, and waits for each refusal text in turn. Every stub goes into relays, including the
 * denying one made partway through a test, so the @After hook shuts each one down.
 */
package com.raltaro.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.raltaro.android.core.protocol.PairingPayload
import com.raltaro.android.core.protocol.protocolJson
import com.raltaro.relaystub.RelayStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pairing from the typed code to the sessions shell, and the codes the app refuses. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val relays = mutableListOf<RelayStub>()

    /**
     * Each call starts a new stub; deny = true makes it refuse the claim, which the last refusal
     * relies on.
     */
    private fun relay(deny: Boolean = false) = RelayStub(deny = deny, initialSessions = 0, log = {}).start().also { relays += it }

    @After
    fun stop() = relays.forEach { it.shutdown() }

    @Test
    fun typedCodePairsAndOpensTheSessionsShell() {
        val relay = relay()
        compose.typeCode(relay.pairingCode)
        compose.awaitText("等待 Mac 确认")
        // Approved: the token is stored, the shell connects with it and lists the (empty) sessions.
        compose.awaitText("还没有会话")
        // Once the shell shows, activeHost must be set, and its registration must name the single
        // device the stub paired.
        val host = compose.app.pairingCatalog.value.activeHost!!
        assertEquals(relay.pairedDevices.single().deviceId, host.registration.deviceId)
        assertEquals("Stub Mac", host.name)
    }

    @Test
    fun refusesBadCodesWithTheirReasons() {
        val relay = relay()
        fun refused(code: String, reason: String) {
            compose.typeCode(code)
            compose.awaitText(reason)
        }
        fun encode(offer: PairingPayload) = protocolJson.encodeToString(PairingPayload.serializer(), offer)
        refused("ab1", "请输入完整的配对码（至少 4 位）")
        refused("not a pairing code", "不是有效的 RaltaRo 配对码")
        // expiresAtMs = 1 puts the expiry at the epoch, long past, while the rest of the offer
        // stays valid, so the only thing that can fail is the expiry check.
        refused(encode(relay.offer.copy(expiresAtMs = 1)), "配对码已过期，请在 Mac 上重新生成")
        refused(encode(relay.offer.copy(e2eeKey = "c2hvcnQ")), "配对码中的加密密钥无效")
        // The relay's own error text is shown as is.
        refused(encode(relay.offer.copy(claimSecret = "wrong")), "配对密钥不正确")
        // Checked last, after every refusal, so that nothing along the way left the app paired.
        refused(relay(deny = true).pairingCode, "Mac 已拒绝配对")
        assertFalse(compose.app.paired.value)
    }
}
