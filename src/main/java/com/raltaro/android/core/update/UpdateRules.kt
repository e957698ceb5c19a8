package com.raltaro.android.core.update

import java.io.File
import java.security.MessageDigest

/** Pure update-decision rules. */
object UpdateRules {
    /** True when the published build is newer than the running build. */
    fun isNewer(manifest: UpdateManifest, currentBuild: Long): Boolean =
        manifest.build > currentBuild

    /** True when the running build is below the forced minimum supported. */
    fun requiresUpdate(manifest: UpdateManifest, currentBuild: Long): Boolean =
        manifest.minSupportedBuild > currentBuild

    /** Stable staged rollout: hash(deviceId|platform) % 100 < rollout. */
    fun rolloutHit(rollout: Int, deviceId: String, platform: String = "android"): Boolean {
        // Out-of-range values clamp here without hashing.
        if (rollout >= 100) return true
        if (rollout <= 0) return false
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$deviceId|$platform".toByteArray())
        // Big-endian value of the first two digest bytes (0..65535), reduced to 0..99. For
        // example, bytes 0x01,0x2C give 300, which is bucket 0. The same device and platform
        // always land in the same bucket.
        val bucket = ((digest[0].toInt() and 0xFF) shl 8 or (digest[1].toInt() and 0xFF)) % 100
        return bucket < rollout
    }

    /** Lower-case hex SHA-256 of the file, or null if it cannot be read. */
    fun sha256(file: File): String? = runCatching {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            var n: Int
            // read returns -1 only at end of stream.
            while (ins.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
        }
        md.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()
}
