/*
 * Declares a serializable type with no fields, for parameter-less payloads.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

@Serializable
class EmptyParams
