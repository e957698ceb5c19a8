package com.raltaro.android.core.update

import com.raltaro.android.core.crypto.DeviceIdentity
import java.util.Base64

/** Checks the detached Ed25519 signature of an update manifest. */
object UpdateSignature {
    /**
     * [signature] is the Base64 text of the `.sig` file and [publicKey] the Base64 raw 32-byte
     * key. Undecodable input counts as a rejected signature.
     */
    fun verify(bytes: ByteArray, signature: String, publicKey: String): Boolean = runCatching {
        val decoder = Base64.getDecoder()
        DeviceIdentity.verify(decoder.decode(publicKey.trim()), bytes, decoder.decode(signature.trim()))
    }.getOrDefault(false)
}
