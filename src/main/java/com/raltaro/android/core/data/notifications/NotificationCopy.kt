/*
 * Holds the Chinese-language text shown in notification channels, the foreground service and agent
 * status alerts. agentNotice turns an event kind into a title and body pair, and gives null for
 * any kind it does not know. agentNotice and waitingPermission both put the session name through
 * normalizedSessionName. That trims Unicode whitespace and uses a fallback name when nothing is
 * left.
 */
package com.raltaro.android.core.data.notifications

object NotificationCopy {
    const val FOREGROUND_CHANNEL_NAME = "终端连接"
    const val FOREGROUND_CHANNEL_DESCRIPTION = "终端会话打开时保持与 Mac 的连接"
    const val AGENT_CHANNEL_NAME = "Agent 状态"
    const val AGENT_CHANNEL_DESCRIPTION = "Agent 任务完成、需要输入或异常结束时提醒"

    const val FOREGROUND_SERVICE_TITLE = "RaltaRo"
    const val FOREGROUND_SERVICE_TEXT = "终端会话保持连接中"
    const val FALLBACK_SESSION_NAME = "终端会话"

    fun agentNotice(kind: String?, sessionName: String, agent: String?): Text? {
        val session = normalizedSessionName(sessionName)
        val label = agentLabel(agent)
        // Matching is exact and case-sensitive, so "Completed" falls to the null branch.
        return when (kind) {
            "completed" -> Text("$session 已完成", "$label 结束了本轮任务。")
            "input_required" -> Text("$session 等待你的操作", "$label 需要你的选择或回答。")
            "permission_required" -> Text("$session 请求权限", "$label 需要你在终端中确认一项操作。")
            "failed" -> Text("$session 异常结束", "$label 的运行意外中断。")
            else -> null
        }
    }

    fun waitingPermission(sessionName: String): Text = Text(
        "${normalizedSessionName(sessionName)} 等待确认",
        "Agent 正在等待你在终端中处理权限请求。"
    )

    /**
     * A name made only of spaces or non-breaking spaces trims to empty and becomes
     * FALLBACK_SESSION_NAME.
     */
    fun normalizedSessionName(name: String): String = name.trimUnicode().ifEmpty { FALLBACK_SESSION_NAME }

    fun agentLabel(agent: String?): String = when {
        // Null or any value other than a trimmed, case-insensitive "codex" gives "Claude", while "
        // CODEX " gives "Codex".
        agent?.trimUnicode().equals("codex", ignoreCase = true) -> "Codex"
        else -> "Claude"
    }

    // Trims whitespace at both ends, including non-breaking spaces.
    private fun String.trimUnicode(): String {
        var start = 0
        var end = length
        while (start < end && (this[start].isWhitespace() || this[start] == '\u00A0')) start += 1
        // This loop stops at start, so an all-whitespace string gives an empty substring instead
        // of a reversed range.
        while (end > start && (this[end - 1].isWhitespace() || this[end - 1] == '\u00A0')) end -= 1
        return substring(start, end)
    }

    data class Text(val title: String, val text: String)
}
