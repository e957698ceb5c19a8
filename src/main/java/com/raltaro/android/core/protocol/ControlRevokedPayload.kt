package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

/** 控制权撤销载荷。 */
@Serializable
data class ControlRevokedPayload(val sessionId: String, val reason: String? = null)
