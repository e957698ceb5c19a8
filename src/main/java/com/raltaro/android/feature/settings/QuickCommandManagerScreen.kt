/*
 * Shows the quick command list held in viewModel.commands and lets the user create, edit, delete,
 * reorder, import, export and restore default commands. Remembered local flags decide what is
 * drawn: while creating or editing is set, the whole screen is replaced by CommandEditorScreen;
 * otherwise a header, a hint line, the list or an empty message, and a toast overlay are drawn.
 * Import and export go through system document pickers, and their results are handled in
 * coroutines on the composition's scope. Each outcome ends either in showToast or in the error
 * dialog, whose text comes from presentQuickCommandError.
 */
package com.raltaro.android.feature.settings

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.raltaro.android.core.data.quickcommands.QuickCommand
import com.raltaro.android.core.data.quickcommands.QuickCommandException
import com.raltaro.android.core.ui.CpComponent
import com.raltaro.android.core.ui.cpColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun QuickCommandManagerScreen(
    viewModel: SettingsViewModel,
    onClose: () -> Unit,
) {
    val colors = cpColors()
    // The list is read through lifecycle-aware collection, so the screen recomposes whenever the
    // view model publishes a new list, including after add, delete, move, import or reset.
    val commands by viewModel.commands.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // A non-null value means an existing command is open in the editor; creating set to true with
    // this still null means a new one is being written.
    var editing by remember { mutableStateOf<QuickCommand?>(null) }
    var creating by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<String?>(null) }
    // Holds the running dismissal job so a later showToast can cancel it.
    var toastTimer by remember { mutableStateOf<Job?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var showMenu by remember { mutableStateOf(false) }
    // Reset is never run straight from the menu; this flag only opens the confirmation dialog.
    var confirmReset by remember { mutableStateOf(false) }

    // Shows a transient message at the bottom of the screen
    fun showToast(msg: String) {
        // Each call replaces the previous message and its 2-second timer, so an older timer cannot
        // clear a newer message early.
        toast = msg
        toastTimer?.cancel()
        toastTimer = scope.launch {
            delay(2000)
            toast = null
        }
    }

    // The picker hands back a null uri when the user cancels, and that case does nothing.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Reading and parsing both happen inside the catching chain, so any exception from either
        // one ends in the error dialog. If no stream is returned, empty bytes are passed to
        // importCommands.
        scope.launch {
            // The number returned by importCommands is what the success toast reports.
            runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0) }
                .mapCatching { viewModel.importCommands(it) }
                .onSuccess { n -> showToast("已导入 $n 条") }
                .onFailure { e -> error = presentQuickCommandError(e) }
        }
    }

    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // The JSON is produced before the output stream is opened. Only the open and the write
            // are inside runCatching, so only their failures reach the error dialog.
            val json = viewModel.exportCommandsJson()
            // Kotlin's writer() defaults to UTF-8, and both nested use blocks close the writer and
            // the stream even if the write throws.
            runCatching { ctx.contentResolver.openOutputStream(uri)?.use { it.writer().use { w -> w.write(json) } } }
                .onSuccess { showToast("已导出 ${viewModel.commands.value.size} 条") }
                .onFailure { e -> error = presentQuickCommandError(e) }
        }
    }

    // System back leaves the screen through the same onClose that the header's back button calls.
    BackHandler(onBack = onClose)

    if (creating || editing != null) {
        // onSave copies editing into a local val before testing it, since a delegated var cannot
        // be smart-cast. A null value leads to addCommand; otherwise updateCommand is called with
        // the edited command's id.
        CommandEditorScreen(
            command = editing,
            onBack = { creating = false; editing = null },
            onClose = { creating = false; editing = null; showToast("已保存") },
            onSave = { title, cmd, behavior ->
                val edited = editing
                if (edited == null) viewModel.addCommand(title, cmd, behavior) else viewModel.updateCommand(edited.id, title, cmd, behavior)
            },
        )
        // Whatever was being edited is cleared by both onBack and onClose, so the list comes
        // back after either one.
        return
    }

    // A Box is used so the toast can be drawn on top of the column at the bottom centre.
    Box(Modifier.fillMaxSize().background(colors.bg)) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).height(56.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(CpComponent.iconButton.dp).combinedClickable(onClick = onClose), contentAlignment = Alignment.Center) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", Modifier.size(20.dp), tint = colors.fg)
                }
                Text("快捷命令", color = colors.fg, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                // The add button and its DropdownMenu share this Box, which anchors the menu to
                // the button.
                Box {
                    // Tap creates a new command, long press opens the menu
                    Box(
                        Modifier.size(CpComponent.iconButton.dp).combinedClickable(
                            onLongClick = { showMenu = true },
                            onClick = { creating = true },
                        ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Outlined.Add, "新建快捷命令", Modifier.size(20.dp), tint = colors.accentText)
                    }
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }, containerColor = colors.surface) {
                        // OpenDocument takes an array of MIME types, here limiting the picker to
                        // JSON files.
                        DropdownMenuItem(text = { Text("导入") }, onClick = {
                            showMenu = false
                            importLauncher.launch(arrayOf("application/json"))
                        })
                        DropdownMenuItem(text = { Text("导出") }, onClick = {
                            showMenu = false
                            exportLauncher.launch("RaltaRo-Commands.json")
                        })
                        // Each menu item closes the menu before acting, so the menu is not left
                        // open over the picker or the dialog.
                        DropdownMenuItem(text = { Text("恢复默认") }, onClick = {
                            showMenu = false
                            confirmReset = true
                        })
                    }
                }
            }

            Text(
                text = "拖动左侧把手排序 · 左滑删除 · 点击编辑",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 2.dp, bottom = 12.dp),
                color = colors.fg3,
                fontSize = 12.5.sp,
            )

            // The hint line above stays visible in both branches; only the area below it switches
            // between the empty message and the list.
            if (commands.isEmpty()) {
                // Empty hero
                Column(
                    Modifier.fillMaxSize().padding(bottom = 80.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text("还没有快捷命令", color = colors.fg, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    Text("点右上角 ＋ 新建一条。", color = colors.fg3, fontSize = 14.5.sp)
                }
            } else {
                LazyColumn(
                    Modifier.fillMaxSize().widthIn(max = 640.dp),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying rows by id keeps each row's state tied to its command when the order
                    // changes. LazyColumn throws if two items share a key, so ids must be unique
                    // within the list.
                    itemsIndexed(commands, key = { _, c -> c.id }) { index, quickCommand ->
                        CommandRow(
                            command = quickCommand,
                            index = index,
                            lastIndex = commands.lastIndex,
                            onDelete = { scope.launch { viewModel.deleteCommand(quickCommand.id) } },
                            onEdit = { editing = quickCommand },
                            onMove = { fromIdx, toIdx -> scope.launch { viewModel.moveCommand(fromIdx, toIdx) } },
                        )
                    }
                }
            }
        }

        // Toast
        toast?.let { msg ->
            Text(
                text = msg,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 48.dp)
                    .background(colors.fg, RoundedCornerShape(12.dp))
                    .padding(horizontal = 16.dp)
                    .heightIn(min = 40.dp)
                    .padding(top = 10.dp),
                color = colors.bg,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

    // Confirming clears the flag before launching resetCommands, so the dialog closes at once. No
    // toast or error is shown for a reset.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    scope.launch { viewModel.resetCommands() }
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("取消") } },
            title = { Text("恢复默认命令？") },
            text = { Text("这会移除所有自定义或导入的命令。", color = colors.fg2) },
            containerColor = colors.surface,
        )
    }

    // The dialog stays until error is set back to null, either by tapping outside it or by the
    // button. A new failure replaces the text of any dialog already showing.
    error?.let { msg ->
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }) { Text("确定") } },
            title = { Text("出错了") },
            text = { Text(msg, color = colors.fg2) },
            containerColor = colors.surface,
        )
    }
}

/** Text for the error dialog: the exception's message, such as a [QuickCommandException]'s, else its string form. */
private fun presentQuickCommandError(e: Throwable): String =
    e.message ?: e.toString()
