/*
 * Renders a full-screen error page for a session list that cannot be shown, picking its title,
 * body and status pill from the connection state and whether the host is online. ErrorPage takes
 * its texts from errorTitle and errorBody, which map each ConnectionState case to a fixed string,
 * and from connectionColor and connectionText for the pill. An optional error message appears
 * below, and two actions hand control back through the onReconnect and onRepair callbacks.
 */
package com.raltaro.android.feature.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltaro.android.core.network.ConnectionState
import com.raltaro.android.core.ui.CpPrimaryButton
import com.raltaro.android.core.ui.cpColors

// Error page shown when the connection to the Mac is not usable, along with
// the texts that describe the current connection state.

@Composable
internal fun ErrorPage(
    connection: ConnectionState,
    hostOnline: Boolean,
    hasLoaded: Boolean,
    error: String?,
    onReconnect: () -> Unit,
    onRepair: () -> Unit,
) {
    val colors = cpColors()
    Column(
        Modifier.fillMaxSize().background(colors.bg).padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Outlined.Warning, contentDescription = null, Modifier.size(40.dp), tint = colors.warn)
        Spacer(Modifier.height(12.dp))
        // Title and body come from the same pair of inputs, so they always describe the same case;
        // hasLoaded only affects the pill text.
        Text(errorTitle(connection, hostOnline), color = colors.fg, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(errorBody(connection, hostOnline), color = colors.fg2, fontSize = 14.5.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        // Connection indicator pill.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A 7dp box with a 50 percent corner radius draws as a circle, coloured by the
            // connection state.
            Box(
                Modifier.size(7.dp).background(
                    connectionColor(connection, hostOnline), RoundedCornerShape(50),
                ),
            )
            Text(connectionText(connection, hostOnline, hasLoaded), color = colors.fg3, fontSize = 12.sp)
        }
        // The spacer and message appear only when error is non-null; an empty string still adds
        // the spacer.
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = colors.warn, fontSize = 12.5.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(20.dp))
        CpPrimaryButton(text = "重新连接", onClick = onReconnect)
        Spacer(Modifier.height(12.dp))
        // The secondary action is plain clickable text; heightIn(min = 44.dp) enlarges its touch
        // target without changing the font size.
        Text(
            "重新配对",
            modifier = Modifier.heightIn(min = 44.dp).clickable(onClick = onRepair),
            color = colors.fg2,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textDecoration = TextDecoration.Underline,
        )
    }
}

/**
 * The when has no else branch, so every ConnectionState case must be listed, and adding a case
 * forces an update here and in errorBody. hostOnline matters only for Online: if the host is up it
 * gives the no-sessions title, and if it is down it gives the host-offline one.
 */
private fun errorTitle(connection: ConnectionState, hostOnline: Boolean): String = when (connection) {
    ConnectionState.Unpaired -> "设备未配对"
    is ConnectionState.Offline -> "连接已断开"
    is ConnectionState.Online -> if (hostOnline) "还没有会话" else "Mac 服务离线"
    ConnectionState.Connecting -> "正在连接 Mac…"
}

/**
 * Matches errorTitle case by case, so each title pairs with the body from the same branch.
 */
private fun errorBody(connection: ConnectionState, hostOnline: Boolean): String = when (connection) {
    ConnectionState.Unpaired -> "重新扫描 Mac 上的配对二维码即可恢复。"
    is ConnectionState.Offline -> "请确认 Mac 上的 RaltaRo 正在运行，且手机和 Mac 在同一网络。"
    is ConnectionState.Online -> if (hostOnline) "暂时还没有可接手的会话，可以直接在手机上新建一个。" else "Mac 上的 RaltaRo 没有响应。"
    ConnectionState.Connecting -> "正在获取终端会话。"
}
