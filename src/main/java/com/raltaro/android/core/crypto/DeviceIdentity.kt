package com.raltaro.android.core.crypto

import java.security.SecureRandom
import java.util.Base64

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * This device's own Ed25519 identity keypair. A new identity is generated
 * on-device from a secure random seed; the seed can be persisted and the
 * identity rebuilt from it later.
 */
class DeviceIdentity private constructor(private val privateKey: Ed25519PrivateKeyParameters) {
    /** Standard (padded) Base64 of the 32-byte Ed25519 public key. */
    val publicKeyBase64: String =
        Base64.getEncoder().encodeToString(privateKey.generatePublicKey().encoded)

    /** The raw 32-byte private key seed, from which [fromSeed] rebuilds this identity. */
    val privateKeySeed: ByteArray = privateKey.encoded

    /** Signs [message] with this identity key (Ed25519, pure). */
    fun sign(message: ByteArray): ByteArray {
        // A fresh signer per call keeps each call's buffered message separate, so concurrent calls
        // cannot mix their input.
        val signer = Ed25519Signer()
        signer.init(true, privateKey)
        signer.update(message, 0, message.size)
        return signer.generateSignature()
    }

    /** Raw 32-byte public key. */
    fun publicKeyRaw(): ByteArray = privateKey.generatePublicKey().encoded

    companion object {
        /** Generates a brand-new identity from a cryptographically secure random seed. */
        fun generate(): DeviceIdentity {
            val seed = ByteArray(32).also { SecureRandom().nextBytes(it) }
            // The seed is exactly 32 bytes, so the size guard in fromSeed passes, and any 32 bytes
            // form a valid Ed25519 seed.
            return fromSeed(seed)!!
        }

        /** Rebuilds an identity from a persisted 32-byte seed, or null if it's malformed. */
        fun fromSeed(seed: ByteArray): DeviceIdentity? {
            // The key constructor reads 32 bytes from offset 0, so without this check a longer
            // array would be accepted by silently using only its first 32 bytes.
            if (seed.size != 32) return null
            return runCatching { DeviceIdentity(Ed25519PrivateKeyParameters(seed, 0)) }.getOrNull()
        }

        /** Verifies an Ed25519 [signature] over [message] against a 32-byte [publicKey]. */
        fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
            // A longer array would otherwise be truncated to its first 32 bytes. This returns
            // false instead of letting a wrong-length key through.
            if (publicKey.size != 32) return false
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(publicKey, 0))
            verifier.update(message, 0, message.size)
            // A signature that is not 64 bytes long gives false rather than an exception.
            return verifier.verifySignature(signature)
        }
    }
}
