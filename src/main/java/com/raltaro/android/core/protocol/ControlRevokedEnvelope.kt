package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

/** 控制权撤销信封：{type, payload:{sessionId, reason?}}。 */
@Serializable
data class ControlRevokedEnvelope(val type: String = "", val payload: ControlRevokedPayload)
