/*
 * Renders a full-screen about page with a close button, app name, version and build number, plus a
 * button that raises the diagnostic log as an overlay. One saveable boolean decides whether
 * DiagLogScreen is stacked over the page: the diagnostic button sets it and the overlay's close
 * callback clears it. Leaving the page is handed to the caller through onClose, which both the
 * close icon and the system back gesture call.
 */
package com.raltaro.android.feature.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltaro.android.core.ui.CpComponent
import com.raltaro.android.core.ui.cpColors

/** About page; the diagnostic log opens as an overlay on top of it. */
@Composable
fun AboutScreen(
    versionName: String,
    buildNumber: Int,
    onClose: () -> Unit,
) {
    val colors = cpColors()
    // rememberSaveable keeps this flag across configuration changes such as rotation, so an open
    // diagnostic log is still open after the activity is recreated.
    var showDiagLog by rememberSaveable { mutableStateOf(false) }
    // This handler calls onClose directly and does not look at showDiagLog.
    BackHandler(onBack = onClose)

    // The Box lets the overlay below share the same full-screen area; since statusBarsPadding is
    // applied here, both the page and the overlay stay clear of the status bar.
    Box(modifier = Modifier.fillMaxSize().background(colors.bg).statusBarsPadding()) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The weighted spacer takes all free width in the row, pushing the close button to
                // the trailing edge.
                Spacer(modifier = Modifier.weight(1f))
                // The clickable area is the full iconButton size rather than just the 20dp glyph,
                // so the touch target is larger than the icon.
                Box(
                    modifier = Modifier.size(CpComponent.iconButton.dp).clickable(onClick = onClose),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = "关闭关于页面",
                        modifier = Modifier.size(20.dp),
                        tint = colors.fg2,
                    )
                }
            }
            // This spacer and the one after the info block each have weight 1f, so leftover height
            // is split evenly and the block sits midway between the top row and the footer.
            Spacer(modifier = Modifier.weight(1f))
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A null contentDescription marks the logo as decorative, so accessibility
                // services skip it.
                Image(
                    painter = painterResource(R.drawable.about_logo),
                    contentDescription = null,
                    modifier = Modifier.size(120.dp).clip(RoundedCornerShape(27.dp)),
                )
                Text(
                    "RaltaRo",
                    modifier = Modifier.padding(top = 18.dp),
                    color = colors.fg,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "版本 $versionName",
                    modifier = Modifier.padding(top = 12.dp),
                    color = colors.fg2,
                    fontSize = 14.5.sp,
                )
                Text(
                    "构建 $buildNumber",
                    modifier = Modifier.padding(top = 3.dp),
                    color = colors.fg3,
                    fontSize = 12.5.sp,
                )
                // Modifier order matters here: the top padding comes before border, so the gap
                // lies outside the outline. The inner padding comes after clickable, so taps
                // anywhere inside the outline open the log.
                Box(
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .border(1.dp, colors.line, RoundedCornerShape(12.dp))
                        .clickable { showDiagLog = true }
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        "诊断日志",
                        color = colors.accentText,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Spacer(modifier = Modifier.weight(1f))
            Text(
                "远程终端 · 手机与 Mac 协同",
                modifier = Modifier.fillMaxWidth().padding(bottom = 28.dp),
                color = colors.fg3,
                fontSize = 12.5.sp,
                textAlign = TextAlign.Center,
            )
        }
        // Composed after the Column inside the same Box, the overlay draws on top of the about
        // content, which stays composed underneath while the log is shown.
        if (showDiagLog) {
            DiagLogScreen(onClose = { showDiagLog = false })
        }
    }
}
