/*
 * Serializable notice record; every field has a default, so a payload missing any key still
 * decodes, and agent and session fields may be null.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AgentNotice(
    val noticeId: String = "",
    val kind: String = "",
    val agent: String? = null,
    val sessionId: String? = null,
    val sessionName: String? = null,
    val createdAtMs: Long = 0,
)
