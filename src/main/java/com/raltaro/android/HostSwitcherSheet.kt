/*
 * Shows a modal bottom sheet for picking one of the paired hosts in a catalog, unpairing one, or
 * starting to add another. The public entry point passes every argument unchanged to a private
 * content composable, which holds the only local state: the host waiting for removal confirmation.
 * Each catalog host becomes a HostRow. Tapping a row reports its id through onSelect, while its
 * remove button only stores the host so a confirmation dialog opens, and onRemove runs only after
 * the user confirms. Connection state and hostOnline affect only the row marked as selected,
 * through its dot colour and the status text from hostStatus.
 */
package com.raltaro.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.raltaro.android.core.data.pairing.PairedHost
import com.raltaro.android.core.data.pairing.PairedHostCatalog
import com.raltaro.android.core.network.ConnectionState
import com.raltaro.android.core.ui.CpRadius
import com.raltaro.android.core.ui.cpColors

// Bottom sheet listing paired hosts with their status: select one, remove one after
// confirmation, or add another.
@Composable
fun HostSwitcherSheet(
    catalog: PairedHostCatalog,
    connection: ConnectionState,
    hostOnline: Boolean,
    onSelect: (String) -> Unit,
    onRemove: (PairedHost) -> Unit,
    onAdd: () -> Unit,
    onDismiss: () -> Unit
) {
    // This is pure delegation with no added state or defaults, so callers and the content
    // composable receive identical callbacks.
    HostSwitcherSheetContent(catalog, connection, hostOnline, onSelect, onRemove, onAdd, onDismiss)
}

@Composable
private fun HostSwitcherSheetContent(
    catalog: PairedHostCatalog,
    connection: ConnectionState,
    hostOnline: Boolean,
    onSelect: (String) -> Unit,
    onRemove: (PairedHost) -> Unit,
    onAdd: () -> Unit,
    onDismiss: () -> Unit
) {
    val colors = cpColors()
    // Holds the host whose removal is awaiting confirmation, and null means no dialog is shown. It
    // is remembered per composition, so it resets if this composable leaves composition.
    var removeTarget by remember { mutableStateOf<PairedHost?>(null) }
    // Skipping the partially expanded state makes the sheet open straight to full expansion, which
    // suits the fixed height set below.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The host list sits directly above the Add action inside the same sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = CpRadius.sheet.dp, topEnd = CpRadius.sheet.dp),
        containerColor = colors.surface,
        contentColor = colors.fg,
        dragHandle = {
            Box(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) {
                Box(Modifier.size(width = 36.dp, height = 4.dp).background(colors.line, CircleShape))
            }
        }
    ) {
        // Fixed half-screen sheet height; the host list scrolls within it when needed.
        val sheetHeight = LocalConfiguration.current.screenHeightDp.dp * 0.5f
        // The height is applied before navigationBarsPadding, so the padding shrinks the usable
        // space instead of growing the sheet. This keeps the bottom Add row clear of the system
        // navigation bar. For example, an 800dp tall screen gives a 400dp sheet.
        Column(Modifier.fillMaxWidth().height(sheetHeight).navigationBarsPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(56.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("已配对的 Mac", color = colors.fg, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // This button only calls onDismiss and never hides the sheet through sheetState,
                // so closing depends on the caller reacting to that callback.
                IconButton(onClick = onDismiss) {
                    Icon(
                        Icons.Outlined.Close,
                        "关闭 Mac 列表",
                        Modifier.size(20.dp),
                        tint = colors.fg2
                    )
                }
            }
            // weight(1f) gives the list whatever height is left after the 56dp header and the Add
            // section, and only this column scrolls. verticalScroll comes before padding, so the
            // padding scrolls along with the content. An empty catalog leaves this area blank.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(top = 4.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // A row counts as current when its id equals selectedHostId. If no id matches, no
                // row is marked and every row shows the neutral status. The remove lambda only
                // sets removeTarget and does not unpair anything.
                catalog.hosts.forEach { host ->
                    HostRow(
                        host = host,
                        current = host.id == catalog.selectedHostId,
                        connection = connection,
                        hostOnline = hostOnline,
                        onClick = { onSelect(host.id) },
                        onRemove = { removeTarget = host }
                    )
                }
            }
            // The Add section sits outside the scrolling column, so it stays visible however many
            // hosts are listed.
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
                HorizontalDivider(color = colors.lineSoft)
                // The whole row, at least 52dp tall, triggers onAdd. The sheet itself does not
                // close here, so dismissing it is left to the caller.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onAdd)
                        .heightIn(min = 52.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Outlined.Add, null, Modifier.size(16.dp), tint = colors.accentText)
                    Spacer(Modifier.width(8.dp))
                    Text("添加 Mac", color = colors.accentText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }

    // The dialog shows while removeTarget is non-null. Confirming clears removeTarget before
    // calling onRemove, so the dialog closes even if onRemove changes the catalog. The host
    // captured by let is still passed to the callback. Dismissing the dialog or pressing Cancel
    // only clears the target.
    removeTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { removeTarget = null },
            confirmButton = {
                TextButton(onClick = { removeTarget = null; onRemove(target) }) {
                    Text("解除配对", color = colors.danger, fontWeight = FontWeight.SemiBold)
                }
            },
            dismissButton = {
                TextButton(onClick = { removeTarget = null }) { Text("取消", color = colors.fg2) }
            },
            title = { Text("移除 ${target.name}？") },
            text = {
                Text(
                    "只会解除这台 Mac 的配对，其他 Mac 不受影响。需要重新扫码才能再次连接。",
                    color = colors.fg2
                )
            },
            containerColor = colors.surface
        )
    }
}

// One host row: status dot, name and status line, current marker and remove button.
@Composable
private fun HostRow(
    host: PairedHost,
    current: Boolean,
    connection: ConnectionState,
    hostOnline: Boolean,
    onClick: () -> Unit,
    onRemove: () -> Unit
) {
    val colors = cpColors()
    // The same shape is used for the background and the border so the outline follows the rounded
    // fill.
    val shape = RoundedCornerShape(13.dp)
    // clickable comes after background and border but before padding, so the touch area and ripple
    // cover the whole padded row. The selected row is tinted with accentSoft and a translucent
    // accent border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (current) colors.accentSoft else colors.surface2, shape)
            .border(
                1.dp,
                if (current) colors.accentText.copy(alpha = 0.35f) else colors.line,
                shape
            )
            .clickable(onClick = onClick)
            .padding(start = 14.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Rows that are not current always get the grey fg3 dot. The current row's dot depends
        // only on hostOnline, not on connection. For example, a current row with connection Online
        // but hostOnline false gets the warn colour.
        Box(
            Modifier.size(8.dp).background(
                when {
                    !current -> colors.fg3
                    hostOnline -> colors.accentText
                    else -> colors.warn
                },
                CircleShape
            )
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the text column take the remaining width, so a long name is cut to one
        // ellipsized line instead of pushing the icons out.
        Column(Modifier.weight(1f)) {
            Text(
                host.name,
                color = colors.fg,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(hostStatus(current, connection, hostOnline), color = colors.fg3, fontSize = 12.5.sp)
        }
        // The check icon appears only on the current row, and its content description names it as
        // the current Mac.
        if (current) Icon(Icons.Outlined.Check, "当前 Mac", Modifier.size(18.dp), tint = colors.accentText)
        // Every row has a remove button, including the current one. Its onRemove only opens the
        // confirmation dialog.
        IconButton(onClick = onRemove) {
            Icon(Icons.Outlined.Close, "移除 ${host.name}", Modifier.size(16.dp), tint = colors.fg3)
        }
    }
}

/**
 * Rows that are not current get one fixed label whatever the connection state. For the current
 * row, the when expression must cover every ConnectionState. Offline is matched with is, so every
 * Offline instance maps to the same reconnecting text. hostOnline refines only the Online case:
 * Online with true reads as connected, and Online with false reads as the service being offline.
 */
private fun hostStatus(current: Boolean, connection: ConnectionState, hostOnline: Boolean): String {
    if (!current) return "已配对 · 点击切换"
    return when (connection) {
        ConnectionState.Online -> if (hostOnline) "当前 · 已连接" else "当前 · 服务离线"
        ConnectionState.Connecting -> "当前 · 连接中"
        is ConnectionState.Offline -> "当前 · 重连中"
        ConnectionState.Unpaired -> "当前 · 未连接"
    }
}
