/*
 * Shows a confirmation bottom sheet before a session is closed, warning that running processes
 * will end and cannot be recovered. The caller owns both actions. Cancelling, swiping the sheet
 * away or tapping outside it only calls onDismiss. The danger button calls onDismiss and then
 * onClose. SheetGrabber draws the sheet's drag handle and is public, so other sheets can use it
 * too.
 */
package com.raltaro.android.feature.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltaro.android.core.ui.CpDangerButton
import com.raltaro.android.core.ui.CpRadius
import com.raltaro.android.core.ui.cpColors

@Composable
internal fun CloseSessionSheet(sessionName: String, onDismiss: () -> Unit, onClose: () -> Unit) {
    val c = cpColors()
    // Only the top corners take the shared sheet radius, and the bottom corners stay square
    // against the screen edge. onDismiss doubles as the sheet's dismiss request, so swipe-down and
    // scrim taps act like Cancel.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = c.surface,
        contentColor = c.fg,
        shape = RoundedCornerShape(topStart = CpRadius.sheet.dp, topEnd = CpRadius.sheet.dp),
        dragHandle = { SheetGrabber() },
    ) {
        // navigationBarsPadding keeps both buttons above the system navigation bar.
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text("关闭这个会话？", color = c.fg, fontSize = 20.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
            Text("正在运行的进程会随之结束，且无法恢复。", color = c.fg2, fontSize = 14.5.sp,
                modifier = Modifier.padding(top = 6.dp))
            Spacer(Modifier.height(18.dp))
            // Cancel never reaches onClose, so the session stays open.
            AccentOutlineButton("取消", onDismiss)
            Spacer(Modifier.height(8.dp))
            // Dismiss the sheet first, then close the session
            CpDangerButton(text = "关闭会话", onClick = { onDismiss(); onClose() })
            Spacer(Modifier.height(10.dp))
        }
    }
}

@Composable
fun SheetGrabber() {
    val c = cpColors()
    // The outer box spans the full width only to center the 36 by 4 dp bar. The 2 dp corner radius
    // is half the bar's height, which gives it fully rounded ends.
    Box(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier.size(width = 36.dp, height = 4.dp)
                .background(c.line, RoundedCornerShape(2.dp)),
        )
    }
}
