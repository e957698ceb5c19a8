/*
 * Models one remote terminal session for kotlinx.serialization, with defaults so missing fields
 * still decode, and derives labels from its string states.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RemoteTerminalSession(
    val sessionId: String,
    val displayName: String = "",
    val version: Long = 0,
    val terminalBundleId: String = "",
    val lifecycleState: String = "",
    val activityState: String = "",
    val clientAttached: Boolean = false,
    val agentState: String? = null,
    val agent: String? = null,
    val updatedAtMs: Long = 0,
    val createdAtMs: Long = 0,
    val agentNotice: AgentNotice? = null,
) {
    /**
     * Only "active" or "starting" count; an empty or unknown lifecycleState is inactive.
     */
    val isActive: Boolean
        get() = lifecycleState == "active" || lifecycleState == "starting"

    /**
     * Any other lifecycleState, including the empty default, yields the ended label.
     */
    val statusText: String
        get() = when (lifecycleState) {
            "starting" -> "启动中"
            "active" -> if (clientAttached) "终端已连接" else "会话运行中"
            else -> "已结束"
        }

    val agentStatusText: String?
        get() {
            // Any agent other than "codex", including null, is labelled Claude.
            val who = if (agent == "codex") "Codex" else "Claude"
            // A null or unrecognized agentState gives null.
            return when (agentState) {
                "working" -> "$who 工作中"
                "idle" -> "$who 空闲"
                "waiting_permission" -> "等待 Mac 端确认"
                else -> null
            }
        }
}
