/*
 * Draws a vertically centred empty-state screen whose content is set entirely by the caller's
 * flags, with no state of its own. The connection state and host flag set a status dot and label
 * through connectionColor and connectionText. The creating flags gate the primary button, and a
 * non-null warning inserts an extra line. Taps go straight to the onCreate, onResync and onRepair
 * callbacks, and the caller decides what they do.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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

// Empty-state page shown when there are no sessions yet, with its create button,
// optional warning line and the resync and re-pair links.
@Composable
internal fun EmptyPage(
    canCreate: Boolean,
    creating: Boolean,
    state: ConnectionState,
    hostOnline: Boolean,
    hasLoaded: Boolean,
    warning: String?,
    onCreate: () -> Unit,
    onResync: () -> Unit,
    onRepair: () -> Unit,
) {
    // The palette is read once and shared by every element below, so the background, text tones
    // and warning colour all come from the same cpColors result.
    val colors = cpColors()
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.bg)
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A bar glyph drawn at 55% alpha of the foreground colour as a light decorative mark above
        // the title.
        Text(
            "▍",
            color = colors.fg.copy(alpha = 0.55f),
            fontSize = 40.sp,
            fontWeight = FontWeight.Light,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "还没有会话",
            color = colors.fg,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "新建一个会话，或在 Mac 端开好终端后在这里接手。",
            color = colors.fg2,
            fontSize = 14.5.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        // The dot colour and the label both take state and hostOnline, but only the label also
        // takes hasLoaded, so the text can change while the dot stays the same.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 7dp square with RoundedCornerShape(50), meaning 50% corners, renders as a circle.
            Box(
                Modifier
                    .size(7.dp)
                    .background(connectionColor(state, hostOnline), RoundedCornerShape(50)),
            )
            Text(
                connectionText(state, hostOnline, hasLoaded),
                color = colors.fg3,
                fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(12.dp))
        Box(Modifier.padding(horizontal = 8.dp)) {
            // The button is enabled only when canCreate is true and creating is false; for
            // example, canCreate=true with creating=true leaves it disabled while the caller
            // reports creating.
            CpPrimaryButton("新建会话", enabled = canCreate && !creating, onClick = onCreate)
        }
        // When warning is null, neither the spacer nor the text is emitted, so the button sits
        // 16dp above the links instead of 12dp + warning + 16dp.
        warning?.let {
            Spacer(Modifier.height(12.dp))
            Text(
                it,
                color = colors.warn,
                fontSize = 12.5.sp,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            // heightIn comes before clickable, so the tap area covers the full minimum 44dp height
            // rather than only the shorter 14sp text line.
            Text(
                "重新同步",
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .clickable(onClick = onResync),
                color = colors.fg2,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textDecoration = TextDecoration.Underline,
            )
            Text(
                "重新配对",
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .clickable(onClick = onRepair),
                color = colors.fg2,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textDecoration = TextDecoration.Underline,
            )
        }
    }
}
