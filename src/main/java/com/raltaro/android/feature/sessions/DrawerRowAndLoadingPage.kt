/*
 * Draws two pieces of the sessions UI: one drawer row for a remote terminal session and a
 * full-screen loading page. The row gets its status dot color and subtitle from statusColor and
 * sessionSubtitle and reports taps through three callbacks: one for the row body and one each for
 * the rename and close icons. Both composables read their colors from cpColors, so they follow the
 * active palette.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltaro.android.core.protocol.RemoteTerminalSession
import com.raltaro.android.core.ui.CpColors
import com.raltaro.android.core.ui.CpComponent
import com.raltaro.android.core.ui.cpColors

/**
 * The row keeps no state of its own; the caller decides which session is selected and handles
 * every callback.
 */
@Composable
private fun DrawerRow(
    session: RemoteTerminalSession,
    selected: Boolean,
    onClick: () -> Unit,
    onRenameClick: () -> Unit,
    onCloseClick: () -> Unit
) {
    val colors = cpColors()
    // The outer padding comes before background, so the rounded highlight is inset 8dp from each
    // side and stacked rows keep a 2dp gap. Clickable comes last, so the tappable area is the
    // padded region only; heightIn takes its minimum from CpComponent.sessionRowHeight and still
    // lets the row grow.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 1.dp)
            .heightIn(min = CpComponent.sessionRowHeight.dp)
            .background(
                if (selected) colors.accentSoft else Color.Transparent,
                RoundedCornerShape(13.dp)
            )
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // RoundedCornerShape(50) means a 50 percent corner radius, which turns the 7dp square into
        // a round dot.
        Box(
            modifier = Modifier
                .padding(start = 12.dp)
                .size(7.dp)
                .background(statusColor(session), RoundedCornerShape(50))
        )

        // weight(1f) gives this column all the width left after the dot and the two icon buttons,
        // so a long name is cut with an ellipsis instead of pushing the buttons off the row.
        Column(
            modifier = Modifier.weight(1f).padding(horizontal = 9.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = session.displayName,
                color = colors.fg,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = sessionSubtitle(session),
                color = colors.fg3,
                fontSize = 12.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        // Both icon buttons sit inside the row's clickable area but handle their own taps, so
        // rename or close does not also fire onClick.
        androidx.compose.material3.IconButton(onClick = onRenameClick) {
            DrawerRowPrimaryAction(session, colors)
        }
        androidx.compose.material3.IconButton(onClick = onCloseClick) {
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = "结束 ${session.displayName}",
                modifier = Modifier.size(17.dp),
                tint = colors.fg2
            )
        }
    }
}

/**
 * The rename icon of a drawer row; like the close icon, its description names the session.
 */
@Composable
private fun DrawerRowPrimaryAction(session: RemoteTerminalSession, colors: CpColors) {
    Icon(
        imageVector = Icons.Outlined.Edit,
        contentDescription = "重命名 ${session.displayName}",
        modifier = Modifier.size(17.dp),
        tint = colors.fg2
    )
}

/**
 * Fills the screen with the bg color and centers a spinner above a title and a smaller, dimmer
 * subtitle.
 */
@Composable
internal fun LoadingPage() {
    val colors = cpColors()
    Column(
        modifier = Modifier.fillMaxSize().background(colors.bg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        CircularProgressIndicator(color = colors.accentText)
        Spacer(modifier = Modifier.height(14.dp))
        Text("正在连接 Mac…", color = colors.fg, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(4.dp))
        Text("正在获取终端会话", color = colors.fg3, fontSize = 14.5.sp)
    }
}
