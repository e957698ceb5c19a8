/*
 * Lists the kept diagnostic log days with their sizes, opens one day's file as scrollable text,
 * and can clear every log. A single nullable openDay drives the view: null shows the list or an
 * empty message, and a day string shows that day's text. A LaunchedEffect loads that text on the
 * IO dispatcher whenever openDay changes. The back gesture and the header arrow both step from a
 * day back to the list, while the close button leaves at once.
 */
package com.raltaro.android.feature.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltaro.android.core.data.diag.DiagLog
import com.raltaro.android.core.ui.CpComponent
import com.raltaro.android.core.ui.cpColors
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Diagnostic log overlay of the About page: the kept days (newest first, with their size), one
 * day's file, and clearing them. Back from a day's file returns to the list; close returns to About.
 */
@Composable
fun DiagLogScreen(onClose: () -> Unit) {
    val colors = cpColors()
    // The day list is read once, in the first composition, and is not re-read while the screen
    // stays open. Only the clear button changes it.
    var days by remember { mutableStateOf(DiagLog.days()) }
    // This survives recreation while text does not, so after recreation the effect below runs
    // again for the restored day and reloads its file.
    var openDay by rememberSaveable { mutableStateOf<String?>(null) }
    // Opening another day does not reset this, so the previous file's text stays on screen until
    // the new read finishes.
    var text by remember { mutableStateOf("") }
    BackHandler { if (openDay != null) openDay = null else onClose() }

    // The file is read off the main thread whenever another day is opened.
    LaunchedEffect(openDay) {
        // With no day open, the effect ends at once and leaves text as it was.
        val day = openDay ?: return@LaunchedEffect
        text = withContext(Dispatchers.IO) {
            // A missing day or missing file gives an empty string. An existing file is read whole
            // into one string.
            DiagLog.file(day)?.takeIf { it.exists() }?.readText().orEmpty()
        }
    }

    Column(Modifier.fillMaxSize().background(colors.bg).navigationBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).height(56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (openDay != null) {
                Box(Modifier.size(CpComponent.iconButton.dp).clickable { openDay = null }, contentAlignment = Alignment.Center) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回日志列表", Modifier.size(20.dp), tint = colors.fg)
                }
            }
            Text(
                openDay ?: "诊断日志",
                modifier = Modifier.padding(start = 12.dp),
                color = colors.fg,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            // Clear is offered only in the list view, and only when there are days to clear.
            if (openDay == null && days.isNotEmpty()) {
                Box(
                    Modifier.clickable {
                        DiagLog.clear()
                        // The list is emptied locally instead of being reloaded, which switches
                        // the body to the empty message.
                        days = emptyList()
                    }.padding(horizontal = 12.dp, vertical = 10.dp),
                ) {
                    Text("清空", color = colors.danger, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // Close calls onClose even with a day open, skipping the list.
            Box(Modifier.size(CpComponent.iconButton.dp).clickable(onClick = onClose), contentAlignment = Alignment.Center) {
                Icon(Icons.Outlined.Close, "关闭诊断日志", Modifier.size(20.dp), tint = colors.fg2)
            }
        }

        // A local copy lets the branch below smart-cast the delegated openDay to a non-null
        // String.
        val day = openDay
        when {
            // Scrolling in both directions gives the text unbounded width, so long log lines stay
            // on one line instead of wrapping.
            day != null -> Text(
                text,
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                color = colors.fg2,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
            days.isEmpty() -> Text(
                "暂无诊断日志",
                modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
                color = colors.fg3,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            else -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
                // Rows are keyed by day string, so each day in days must be unique. Tapping a row
                // opens that day.
                items(days, key = { it.day }) { d ->
                    Row(
                        modifier = Modifier.fillMaxWidth().height(52.dp).clickable { openDay = d.day },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(d.day, color = colors.fg, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        Text(formatLogSize(d.bytes), color = colors.fg3, fontSize = 12.5.sp)
                    }
                    HorizontalDivider(color = colors.lineSoft)
                }
            }
        }
    }
}

/**
 * Shows whole bytes below 1024, otherwise kilobytes to one decimal, with Locale.US so the
 * separator is a dot. For example, 1023 gives "1023 B" and 1536 gives "1.5 KB". Larger files stay
 * in KB, so 5,242,880 bytes shows as "5120.0 KB".
 */
private fun formatLogSize(bytes: Long): String =
    if (bytes < 1024) "$bytes B" else String.format(Locale.US, "%.1f KB", bytes / 1024.0)
