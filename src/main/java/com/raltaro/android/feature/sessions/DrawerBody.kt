/*
 * Lays out the session drawer as one vertical column: a title row with a connection spinner and an
 * add button, a host status card, a pull-to-refresh list of sessions, and a settings row pinned to
 * the bottom. DrawerBody holds no session data of its own. It renders the list and flags it is
 * given and passes each tap to a caller lambda such as onSelect, onCreate, onRename or onStop. Its
 * only local state is the refresh flag. The two private helpers draw the action chips on each row
 * and the placeholder shown for an empty list, which uses the same enabling rule as the add
 * button.
 */
package com.raltaro.android.feature.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltaro.android.core.network.ConnectionState
import com.raltaro.android.core.protocol.RemoteTerminalSession
import com.raltaro.android.core.ui.CpColors
import com.raltaro.android.core.ui.cpColors
import kotlinx.coroutines.launch

// Drawer body composable: the sessions header with the new-session button, the MAC status card,
// the pull-to-refresh session list and the settings row.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DrawerBody(
    sessions: List<RemoteTerminalSession>,
    onRefresh: () -> Unit,
    selectedSessionId: String?,
    connectionState: ConnectionState,
    macReachable: Boolean,
    hasLoaded: Boolean,
    macName: String,
    creating: Boolean,
    canControl: Boolean,
    onSelect: (RemoteTerminalSession) -> Unit,
    onCreate: () -> Unit,
    onRename: (RemoteTerminalSession) -> Unit,
    onStop: (RemoteTerminalSession) -> Unit,
    onSettings: () -> Unit,
    onMacStatusClick: () -> Unit,
) {
    val colors = cpColors()
    // The refresh flag is local state, not a parameter, so the caller only sees onRefresh. It is
    // set true just before onRefresh runs and false after it returns, both inside one launched
    // coroutine.
    var isRefreshing by remember { mutableStateOf(false) }
    val scope = androidx.compose.runtime.rememberCoroutineScope() // 下拉刷新触发的状态切换协程。
    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Uses the same 18dp horizontal padding as the status card below, so the title and the
        // card edges line up.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .padding(top = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text("会话", color = colors.fg, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // The spinner appears only in the Connecting state; any other state shows nothing
                // here, and the trailing 8dp spacer goes away with it.
                if (connectionState is ConnectionState.Connecting) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = colors.accentText, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                // Disabled while a create is in progress or when canControl is false. For example,
                // creating = true with canControl = true still gives enabled = false.
                // EmptySessions applies the same test to its link.
                IconButton(onClick = onCreate, enabled = !creating && canControl) {
                    Icon(Icons.Outlined.Add, contentDescription = "新建会话", modifier = Modifier.size(22.dp), tint = colors.accentText)
                }
            }
        }

        MacStatusCard(
            title = macName,
            state = connectionState,
            hostOnline = macReachable,
            hasLoaded = hasLoaded,
            onClick = onMacStatusClick,
            modifier = Modifier
                .padding(horizontal = 18.dp)
                .padding(top = 20.dp, bottom = 22.dp),
        )

        // weight(1f) gives the list all the height left after the header, the card and the
        // settings row, which keeps the settings row at the bottom even when there are few
        // sessions.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = {
                scope.launch { isRefreshing = true; onRefresh(); isRefreshing = false }
            },
            modifier = Modifier.weight(1f),
        ) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // sessionId is the item key, so rows keep their state when the list is reordered.
                // LazyColumn rejects duplicate keys, so ids must be unique within the list.
                items(sessions, key = { it.sessionId }) { session ->
                    val active = session.sessionId == selectedSessionId
                    // Modifier order matters here. The outer 8dp/2dp padding is a margin outside
                    // the card. clip comes before background so the fill is rounded. clickable
                    // comes before the inner 12dp/10dp padding, so the whole card, padding
                    // included, is the tap target.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 2.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (active) colors.accentSoft else colors.surface)
                            .border(1.dp, if (active) colors.line else colors.lineSoft, RoundedCornerShape(10.dp))
                            .clickable { onSelect(session) }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Outlined.Terminal,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = if (active) colors.fg else colors.fg2,
                        )
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) lets the text column shrink so the badge and chips keep their
                        // width; long names are cut to one line with an ellipsis.
                        Column(Modifier.weight(1f)) {
                            Text(session.displayName, color = colors.fg, fontSize = 13.5.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The agent and its state, e.g. "Codex · 空闲".
                            Text(sessionSubtitle(session), color = colors.fg3, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(if (active) colors.fg else colors.line)
                                .padding(horizontal = 9.dp, vertical = 4.dp),
                        ) {
                            // The badge text and colours depend only on whether this row is the
                            // selected one, not on connectionState.
                            Text(if (active) "在线" else "待连接", color = if (active) colors.bg else colors.fg2, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                        }
                        Spacer(Modifier.width(8.dp))
                        Row {
                            // Both chips sit inside the row's clickable area, and a tap on a chip
                            // runs that chip's own handler with this row's session.
                            DrawerActionChip("重命名", enabled = true) { onRename(session) }
                            Spacer(Modifier.width(8.dp))
                            // This chip uses the danger styling and calls onStop with the row's
                            // session.
                            DrawerActionChip("删除", enabled = true, dangerous = true) { onStop(session) }
                        }
                    }
                }
                // The placeholder is added as an item of the same LazyColumn, so it sits inside
                // the refreshable list rather than replacing it.
                if (sessions.isEmpty()) {
                    item {
                        EmptySessions(colors = colors, creating = creating, canControl = canControl, onCreate = onCreate)
                    }
                }
            }
        }

        HorizontalDivider(color = colors.lineSoft)
        // The 48dp minimum height applies inside the 12dp horizontal padding, and clickable wraps
        // both, so the full-width row is the tap target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onSettings)
                .padding(horizontal = 12.dp)
                .heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Settings, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.fg2)
            Spacer(Modifier.width(10.dp))
            Text("设置", color = colors.fg2, fontSize = 14.5.sp)
        }
    }
}

/**
 * The dangerous flag switches the border and text together to the danger colour. The enabled flag
 * only gates clicks and does not change how the chip looks.
 */
@Composable
private fun DrawerActionChip(
    text: String,
    enabled: Boolean,
    dangerous: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = cpColors()
    // Follows the same order as the session row: clip before background for rounded corners, and
    // clickable before the inner 9dp/4dp padding so the padding is part of the tap area.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(colors.surface3)
            .border(1.dp, if (dangerous) colors.danger else colors.lineSoft, RoundedCornerShape(6.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 4.dp),
    ) {
        Text(text, color = if (dangerous) colors.danger else colors.fg2, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
    }
}

/**
 * The list's placeholder when the host has no active session; its link follows the same rules as
 * the header's add button.
 */
@Composable
private fun EmptySessions(colors: CpColors, creating: Boolean, canControl: Boolean, onCreate: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 24.dp)) {
        Text("暂无会话", color = colors.fg2, fontSize = 14.5.sp)
        // heightIn sets a 44dp floor on the whole link, and that floor includes the 8dp top
        // padding; the clickable region lies inside that padding.
        Text(
            "新建一个",
            modifier = Modifier
                .heightIn(min = 44.dp)
                .padding(top = 8.dp)
                .clickable(enabled = !creating && canControl, onClick = onCreate),
            color = if (!creating && canControl) colors.accentText else colors.fg3,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
