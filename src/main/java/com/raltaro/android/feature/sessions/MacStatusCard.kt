/*
 * Draws a full-width rounded card with a small status dot, a one-line title over a status line,
 * and a trailing chevron. The dot colour and status text come from connectionColor and
 * connectionText, which are given the connection state, the hostOnline flag and, for the text,
 * hasLoaded. Taps anywhere on the row go straight to onClick. A private helper can also drop
 * repeat taps by sharing a MutableState flag with a coroutine that clears it.
 */
package com.raltaro.android.feature.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltaro.android.core.network.ConnectionState
import com.raltaro.android.core.ui.cpColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads and writes the state's value directly, so any composable reading the flag recomposes when
 * it changes.
 */
private var MutableState<Boolean>.tapInProgress: Boolean
    get() = value
    set(v) { value = v }

// Ignores further taps while the flag is set; the launched job clears it again.
private fun guardedClick(onClick: () -> Unit, scope: CoroutineScope, state: MutableState<Boolean>) {
    // A tap that arrives while the flag is still set does nothing, so onClick cannot run twice
    // before the reset below.
    if (state.tapInProgress) return
    state.tapInProgress = true
    onClick()
    // The reset runs only when the scope dispatches the job, not inline, so taps before that
    // dispatch are dropped.
    scope.launch { state.tapInProgress = false }
}

@Composable
internal fun MacStatusCard(
    title: String,
    state: ConnectionState,
    hostOnline: Boolean,
    hasLoaded: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cp = cpColors()
    // The caller's modifier comes first, and padding comes after clickable, so the padded area is
    // still part of the touch target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(cp.surface2, RoundedCornerShape(14.dp))
            .border(1.dp, cp.line, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(7.dp)
                .background(connectionColor(state, hostOnline), RoundedCornerShape(50)),
        )
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the column all leftover width, so a long title is cut off with an
        // ellipsis rather than pushing the chevron off the row.
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                color = cp.fg,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = connectionText(state, hostOnline, hasLoaded),
                color = cp.fg3,
                fontSize = 11.5.sp,
            )
        }
        Icon(
            imageVector = Icons.Outlined.ChevronRight,
            contentDescription = "切换 Mac",
            modifier = Modifier.size(18.dp),
            tint = cp.fg3,
        )
    }
}
