/*
 * Seeds the secure store with the single-host keys an older install wrote, then checks what a
 * later start reads back. Each store() call opens a new SecureStore on the same application
 * context, so values written through one are read through another, as after a restart. One test
 * checks the migrated catalog and that the legacy keys are removed. Another fails each migration
 * write in turn and checks that the legacy pairing survives. The last checks that the device key
 * pair persists.
 */
package com.raltaro.android.core.data

import androidx.test.core.app.ApplicationProvider
import com.raltaro.android.core.data.pairing.PairedHostStore
import com.raltaro.android.core.data.pairing.PairingRepository
import com.raltaro.android.core.data.security.DeviceIdentityStore
import com.raltaro.android.core.data.security.SecureKeyValueStore
import com.raltaro.android.core.data.security.SecureStore
import com.raltaro.android.core.protocol.DeviceRegistration
import com.raltaro.android.core.protocol.protocolJson
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Start-up migration and the device identity: what a new start of the app reads back from the
 * secure store.
 */
@RunWith(RobolectricTestRunner::class)
class StartUpStoresTest {
    private fun store() = SecureStore(ApplicationProvider.getApplicationContext())

    /**
     * The expected host name in the first test, Mac 0451, matches the start of this host id.
     */
    private val legacy = DeviceRegistration("wss://relay.example/v1/host", "0451abcd-0000-4000-8000-000000000001", "device-1", listOf("controller"))

    private fun storeLegacyInstall() = store().apply {
        putString(PairedHostStore.KEY_LEGACY_REGISTRATION, protocolJson.encodeToString(DeviceRegistration.serializer(), legacy))
        putString(PairedHostStore.KEY_LEGACY_TOKEN, "token-1")
        putString(PairedHostStore.KEY_LEGACY_E2EE, "root-key")
    }

    @Test
    fun legacySingleHostInstallBecomesThePairedActiveHost() {
        storeLegacyInstall()
        // Building the repository is what runs the migration, as a start would.
        val pairing = PairingRepository(OkHttpClient(), DeviceIdentityStore(store()), PairedHostStore(store(), protocolJson))
        assertTrue(pairing.isPaired)
        assertEquals(legacy, pairing.registration)
        assertEquals("Mac 0451", pairing.activeHost?.name)
        assertEquals(listOf("token-1", "root-key"), listOf(pairing.deviceToken, pairing.e2eeRootKeyBase64))
        // The legacy keys are gone, so the next start reads the same catalog without migrating again.
        assertNull(store().getString(PairedHostStore.KEY_LEGACY_TOKEN))
        assertEquals(pairing.catalog.value, PairedHostStore(store(), protocolJson).migrateLegacyIfNeeded())
    }

    @Test
    fun aFailedWriteDuringMigrationKeepsTheLegacyPairingForTheNextStart() {
        storeLegacyInstall()
        // Fails the write of the host's end-to-end key first, then the write of the host list; in
        // both cases migration must return an empty catalog.
        for (failing in listOf(PairedHostStore.E2EE_PREFIX + legacy.hostId, PairedHostStore.KEY_HOSTS)) {
            // Delegates every call to a real store and overrides only putString, so only the write
            // to the chosen key throws.
            val writesFail = object : SecureKeyValueStore by store() {
                override fun putString(key: String, value: String) = if (key == failing) error("keystore unavailable") else store().putString(key, value)
            }
            assertTrue(PairedHostStore(writesFail, protocolJson).migrateLegacyIfNeeded().hosts.isEmpty())
        }
        // Both failed attempts must have left the legacy keys in place, so a normal start migrates
        // them and returns the same registration, token and root key.
        val pairing = PairingRepository(OkHttpClient(), DeviceIdentityStore(store()), PairedHostStore(store(), protocolJson))
        assertEquals(legacy, pairing.registration)
        assertEquals(listOf("token-1", "root-key"), listOf(pairing.deviceToken, pairing.e2eeRootKeyBase64))
    }

    @Test
    fun deviceIdentityStaysTheSameAcrossStarts() {
        // loadOrCreate makes a key pair on first use; a second store must load that one instead of
        // generating a new one.
        val first = DeviceIdentityStore(store()).loadOrCreate()
        assertEquals(first.publicKeyBase64, DeviceIdentityStore(store()).loadOrCreate().publicKeyBase64)
    }
}
