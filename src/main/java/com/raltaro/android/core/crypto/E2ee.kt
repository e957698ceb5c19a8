package com.raltaro.android.core.crypto

import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

/**
 * AES-GCM end-to-end encryption with 32-byte subkeys derived by HKDF-SHA256
 * from a shared root key. Sealed data uses a 12-byte random nonce and the
 * `nonce || ciphertext || tag` layout, with the AAD
 * `"<messageType>|<sessionId>|<sequence>"`.
 */
object E2ee {
    const val KEY_SIZE = 32
    private const val NONCE_SIZE = 12
    private const val TAG_BITS = 128

    /** Derives a 32-byte subkey from the shared root, namespaced by purpose + context (a deviceId). */
    fun deriveKey(root: ByteArray, purpose: String, context: String): ByteArray? {
        if (root.size != KEY_SIZE) return null
        // Every peer must build this exact string. Changing the prefix, the order or the separator
        // changes every derived key.
        val info = "codepilot-e2ee-v1|$purpose|$context".toByteArray(Charsets.UTF_8)
        // A null salt means a zero salt of 32 bytes inside the HKDF.
        return hkdfSha256(root, salt = null, info = info, length = KEY_SIZE)
    }

    /** Derives the per-device terminal key from a Base64-encoded root key. */
    fun terminalKey(rootBase64: String, deviceId: String): ByteArray? {
        val root = decodeRawBase64(rootBase64) ?: return null
        return deriveKey(root, "terminal", deviceId)
    }

    /** The AAD bound into a sealed message: `"<messageType>|<sessionId>|<sequence>"`. */
    fun aad(messageType: String, sessionId: String, sequence: Long): ByteArray =
        "$messageType|$sessionId|$sequence".toByteArray(Charsets.UTF_8)

    /**
     * Seals [plaintext] under [key], returning `nonce || ciphertext || tag`,
     * or null if the key is malformed or encryption fails.
     */
    fun seal(plaintext: ByteArray, key: ByteArray, aad: ByteArray): ByteArray? {
        if (key.size != KEY_SIZE) return null
        return runCatching {
            // A fresh random nonce for every seal. Reusing a nonce under the same key breaks
            // AES-GCM confidentiality and integrity.
            val nonce = ByteArray(NONCE_SIZE).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
            cipher.updateAAD(aad)
            // doFinal appends the 16-byte tag, so the output is 12 + plaintext + 16 bytes. A
            // 5-byte plaintext gives 33 bytes.
            nonce + cipher.doFinal(plaintext)
        }.getOrNull()
    }

    /**
     * Opens a [sealed] `nonce || ciphertext || tag` blob under [key], checking
     * [aad]. Null when the key is wrong, the AAD doesn't match, or the data was
     * tampered with — AES-GCM's tag check is what makes this tamper-evident.
     */
    fun open(sealed: ByteArray, key: ByteArray, aad: ByteArray): ByteArray? {
        // Only the nonce length is checked here. A body shorter than the tag fails in doFinal and
        // comes back as null.
        if (key.size != KEY_SIZE || sealed.size < NONCE_SIZE) return null
        return runCatching {
            val nonce = sealed.copyOfRange(0, NONCE_SIZE)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The tag length must match the one used in seal, or every open fails.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
            cipher.updateAAD(aad)
            // A tag or AAD mismatch throws, and runCatching turns that into null. No partial
            // plaintext is returned.
            cipher.doFinal(sealed, NONCE_SIZE, sealed.size - NONCE_SIZE)
        }.getOrNull()
    }

    /** Decodes URL-safe Base64 (padding optional), or null if it's malformed. */
    fun decodeRawBase64(value: String): ByteArray? {
        // Only the URL-safe alphabet is accepted. Input that uses '+' or '/' decodes to null.
        return runCatching { Base64.getUrlDecoder().decode(value) }.getOrNull()
    }

    /** Minimal RFC 5869 HKDF (extract-then-expand) over HMAC-SHA256. */
    fun hkdfSha256(secret: ByteArray, salt: ByteArray?, info: ByteArray, length: Int): ByteArray {
        val algorithm = "HmacSHA256"
        val mac = Mac.getInstance(algorithm)

        // Extract: PRK = HMAC-SHA256(salt, IKM). A null salt is the same as a
        // zero-filled one (RFC 5869 section 2.2).
        val effectiveSalt = salt ?: ByteArray(32) // SHA-256 output length
        mac.init(SecretKeySpec(effectiveSalt, algorithm))
        // The PRK is 32 bytes, the SHA-256 output length.
        val prk = mac.doFinal(secret)

        // Expand: T(i) = HMAC-SHA256(PRK, T(i-1) || info || i)
        val output = ByteArray(length)
        var written = 0
        // T(0) is the empty string.
        var previous = ByteArray(0)
        var counter = 1
        // RFC 5869 limits length to 255 blocks (8160 bytes), and the counter is written as a
        // single byte. A length of 32 takes one pass.
        while (written < length) {
            // The MAC was keyed with the salt for the extract step. Every expand block is keyed
            // with the PRK.
            mac.init(SecretKeySpec(prk, algorithm))
            mac.update(previous)
            mac.update(info)
            mac.update(counter.toByte())
            previous = mac.doFinal()
            // The last block is cut short. For a length of 40 that is 32 bytes, then 8.
            val toCopy = minOf(previous.size, length - written)
            previous.copyInto(output, destinationOffset = written, startIndex = 0, endIndex = toCopy)
            written += toCopy
            counter++
        }
        return output
    }
}
