/*
 * Shared pieces for the session screens: an outlined accent button, and helpers that turn a
 * session or a connection state into a color or a short label. The session helpers check isActive
 * first, so an ended session gets the grey color and the ended label whatever agent state it still
 * carries. connectionColor and connectionText branch on the same four ConnectionState cases, and
 * only the text also depends on hasLoaded. The color helpers are composable because they read the
 * theme colors; the text helpers are plain functions.
 */
package com.raltaro.android.feature.sessions

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltaro.android.core.network.ConnectionState
import com.raltaro.android.core.protocol.RemoteTerminalSession
import com.raltaro.android.core.ui.CpComponent
import com.raltaro.android.core.ui.CpRadius
import com.raltaro.android.core.ui.cpColors

/**
 * heightIn sets only a minimum, so the 14dp vertical padding can make the box taller than the
 * button height, and clickable comes before padding so the padded area is tappable too.
 */
@Composable
internal fun AccentOutlineButton(text: String, onClick: () -> Unit) {
    val colors = cpColors()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = CpComponent.buttonHeight.dp)
            .border(1.dp, colors.accentText, RoundedCornerShape(CpRadius.large.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = colors.fg,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
internal fun statusColor(
    session: RemoteTerminalSession
) : Color {
    val colors = cpColors()
    // An ended session is always grey, whatever agentState it still carries.
    if (!session.isActive) return colors.fg3
    return when (session.agentState) {
        "working" -> colors.accentText
        "waiting_permission" -> colors.warn
        else -> colors.fg3
    }
}

internal fun sessionSubtitle(session: RemoteTerminalSession): String {
    // Any agent value other than the two listed, including an unknown one, is labelled as a plain
    // terminal.
    val agentLabel = when (session.agent) {
        "claude" -> "Claude Code"
        "codex" -> "Codex"
        else -> "Terminal"
    }
    val state = if (!session.isActive) {
        "已结束"
    } else {
        // For an active session with an unlisted agentState, clientAttached decides between the
        // running label and the connecting label.
        when (session.agentState) {
            "waiting_permission" -> "等待授权"
            "working" -> "运行中"
            "idle" -> "空闲"
            else -> if (session.clientAttached) "运行中" else "连接中"
        }
    }
    // For example "Codex · 空闲" for an idle Codex session.
    return "$agentLabel · $state"
}

@Composable
internal fun connectionColor(
    state: ConnectionState,
    hostOnline: Boolean,
): Color {
    val colors = cpColors()
    // Online with the host down shares the warn color with Connecting, so only the text tells
    // those two apart.
    return when (state) {
        is ConnectionState.Unpaired -> colors.fg3
        is ConnectionState.Connecting -> colors.warn
        is ConnectionState.Offline -> colors.danger
        is ConnectionState.Online -> if (hostOnline) colors.accentText else colors.warn
    }
}

internal fun connectionText(
    state: ConnectionState,
    hostOnline: Boolean,
    hasLoaded: Boolean,
): String = when (state) {
    is ConnectionState.Unpaired -> "未连接"
    is ConnectionState.Connecting -> "连接中"
    is ConnectionState.Offline -> "重连中"
    is ConnectionState.Online -> when {
        // Online alone is not shown as connected: until the first load finishes the text says
        // syncing, and only then is host availability checked.
        !hasLoaded -> "同步中"
        !hostOnline -> "服务离线"
        else -> "已连接"
    }
}
