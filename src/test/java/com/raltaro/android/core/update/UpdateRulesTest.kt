/*
 * Checks the pure helpers in UpdateRules and UpdateSignature, plus the manifest JSON settings,
 * with no Android runtime or network. It covers the newer and required comparisons, percentage
 * rollout over 2000 made-up device ids, a file's SHA-256, signature checks with a DeviceIdentity
 * key pair, and the manifest's defaults and required fields.
 */
package com.raltaro.android.core.update

import com.raltaro.android.core.crypto.DeviceIdentity
import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the update job rests on: build comparison, staged rollout, checksum, signature. */
class UpdateRulesTest {
    @Test
    fun newerAndRequiredCompareAgainstTheRunningBuild() {
        val m = UpdateManifest(build = 11, minSupportedBuild = 10)
        // isNewer holds when build is above the running build: 11 > 10 holds, while 11 against 11
        // does not.
        assertTrue(UpdateRules.isNewer(m, 10))
        assertFalse(UpdateRules.isNewer(m, 11))
        // requiresUpdate holds when the running build is below minSupportedBuild: 9 < 10 holds,
        // while 10 < 10 does not.
        assertFalse(UpdateRules.requiresUpdate(m, 10))
        assertTrue(UpdateRules.requiresUpdate(m, 9))
    }

    @Test
    fun rolloutIsClampedStableAndGrowsWithThePercentage() {
        assertTrue(UpdateRules.rolloutHit(100, "any"))
        assertFalse(UpdateRules.rolloutHit(0, "any"))
        val ids = (1..2000).map { "device-$it" }
        val hits = ids.count { UpdateRules.rolloutHit(25, it) }
        // 25 percent of 2000 ids is 500; the 400..600 window allows for the spread of the hash.
        assertTrue("about a quarter of devices: $hits", hits in 400..600)
        // A device once in stays in as the rollout widens, and the answer never changes for it.
        ids.filter { UpdateRules.rolloutHit(25, it) }.forEach {
            assertTrue(UpdateRules.rolloutHit(60, it))
            assertTrue(UpdateRules.rolloutHit(25, it))
        }
        // The platform is part of the hash: the same devices do not all land alike on another platform.
        assertTrue(ids.any { UpdateRules.rolloutHit(25, it) != UpdateRules.rolloutHit(25, it, "ios") })
    }

    @Test
    fun sha256IsLowerHexOrNullForAMissingFile() {
        val f = File.createTempFile("upd", ".bin").apply { writeText("abc"); deleteOnExit() }
        // Lower-case hex digest of the three bytes written, with no separators.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", UpdateRules.sha256(f))
        // A missing file gives null instead of an exception.
        assertNull(UpdateRules.sha256(File(f.path + ".missing")))
    }

    @Test
    fun signatureAcceptsOnlyTheKeysSignatureOverTheExactBytes() {
        val key = DeviceIdentity.generate()
        val pub = Base64.getEncoder().encodeToString(key.publicKeyRaw())
        val body = """{"build":11}""".toByteArray()
        // The trailing newline means verify must accept signature text that ends in whitespace.
        val sig = Base64.getEncoder().encodeToString(key.sign(body)) + "\n"
        assertTrue(UpdateSignature.verify(body, sig, pub))
        // A changed body, another key, or text that is not Base64 each give false rather than
        // throwing.
        assertFalse(UpdateSignature.verify("""{"build":12}""".toByteArray(), sig, pub))
        assertFalse(UpdateSignature.verify(body, sig, DeviceIdentity.generate().publicKeyBase64))
        assertFalse(UpdateSignature.verify(body, "not base64!", pub))
    }

    @Test
    fun manifestJsonSkipsUnknownFieldsAndNeedsAWholeArtifact() {
        // updateJson ignores the unknown extra field; rollout then defaults to 100 and artifact to
        // null.
        val m = updateJson.decodeFromString(UpdateManifest.serializer(), """{"build":11,"extra":1}""")
        assertEquals(11L, m.build)
        assertEquals(100, m.rollout)
        assertNull(m.artifact)
        assertTrue(runCatching {
            // An artifact with only url and size, without its checksum, must fail to decode.
            updateJson.decodeFromString(UpdateManifest.serializer(), """{"build":11,"artifact":{"url":"u","size":1}}""")
        }.isFailure)
    }
}
