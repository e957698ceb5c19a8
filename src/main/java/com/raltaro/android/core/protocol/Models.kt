/*
 * Provides the shared JSON setup and Base64 helpers for protocol models: decoding skips unknown
 * keys, while encoding writes default values but leaves out null fields.
 */
package com.raltaro.android.core.protocol

import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

val protocolJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
    isLenient = false
}

fun base64Encode(value: ByteArray): String = Base64.getEncoder().encodeToString(value)

fun base64Decode(value: String): ByteArray = Base64.getDecoder().decode(value)

/**
 * JvmName stops these extensions from clashing on the JVM with the top-level functions that have
 * the same name and parameter.
 */
@JvmName("base64EncodeBytes") fun ByteArray.base64Encode(): String = base64Encode(this)
@JvmName("base64DecodeString") fun String.base64Decode(): ByteArray = base64Decode(this)

/**
 * Gives null for JSON null, where content would give the text "null".
 */
internal val JsonPrimitive.contentOrNull: String?
    get() = if (this is JsonNull) null else content
