/*
 * Renders the full-screen form for creating or editing one quick command. It has a fixed header, a
 * scrolling form for name, command and behavior, and a save button pinned below. Text and behavior
 * sit in remembered states keyed on the passed command, while the two error states have no key.
 * Typing updates the text states and may clear an error. Save hands all five states to save(),
 * which checks the trimmed text, fills the error states on failure, and otherwise runs onSave in
 * this screen's scope and then calls onClose.
 */
package com.raltaro.android.feature.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltaro.android.core.data.quickcommands.QuickCommand
import com.raltaro.android.core.data.quickcommands.QuickCommandBehavior
import com.raltaro.android.core.ui.CpComponent
import com.raltaro.android.core.ui.CpPrimaryButton
import com.raltaro.android.core.ui.cpColors

/**
 * A null command means a new entry, which picks both the header text and the default behavior.
 * onBack and onClose are separate, so going back and a finished save can be handled differently.
 */
@Composable
fun CommandEditorScreen(
    command: QuickCommand?,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onSave: suspend (
        title: String,
        command: String,
        behavior: QuickCommandBehavior,
    ) -> Unit,
) {
    val colors = cpColors()
    // The scope is passed into save() rather than used here, so validation runs at once on the
    // click and only the onSave call suspends.
    val scope = rememberCoroutineScope()
    // Keyed on command, so passing a different command reloads the fields. A null command starts
    // with empty text.
    val editorTitle = remember(command) { mutableStateOf(command?.title ?: "") }
    val editorCommand = remember(command) { mutableStateOf(command?.command ?: "") }
    // The error states are remembered without a key, so a message stays when a different command
    // is passed in. It lasts until typing or the next save clears it.
    val titleError = remember { mutableStateOf<String?>(null) }
    val commandError = remember { mutableStateOf<String?>(null) }
    // A new command defaults to EXECUTE. An existing one keeps its stored behavior.
    val behavior = remember(command) { mutableStateOf(command?.behavior ?: QuickCommandBehavior.EXECUTE) }

    // The system back gesture goes to onBack, the same as the arrow button, not to onClose.
    BackHandler(onBack = onBack)
    // imePadding on the outer column lifts the whole screen, including the save button, above the
    // keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header row sits outside the scrolling column, so it stays at the top at a fixed 56dp
        // while the form scrolls.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp)
                .height(56.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The touch target uses the shared icon button size while the arrow itself is drawn at
            // 20dp.
            Box(
                modifier = Modifier
                    .size(CpComponent.iconButton.dp)
                    .combinedClickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = "返回",
                    modifier = Modifier.size(20.dp),
                    tint = colors.fg,
                )
            }
            // The header text depends only on whether command is null, so an existing command
            // keeps the edit title even after its fields are emptied.
            Text(
                text = if (command == null) "新建快捷命令" else "编辑快捷命令",
                color = colors.fg,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // weight(1f) gives the scrolling form only the height left over, so the save column below
        // stays pinned at the bottom instead of scrolling away.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp, bottom = 24.dp)
                .widthIn(max = 560.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The name field accepts any length as typed. The 24-character limit and the empty
            // check apply only when save() runs, and their message comes back through titleError.
            EditorField(
                label = "名称",
                error = titleError.value,
                placeholder = "例如：运行测试",
                value = editorTitle.value,
                onValueChange = remember(editorTitle) {
                    { value ->
                        editorTitle.value = value
                        // Only non-blank text clears the error. Typing spaces alone leaves an
                        // existing error visible. Nothing here sets the error.
                        if (value.trim().isNotEmpty()) titleError.value = null
                    }
                },
                singleLine = true,
                monospace = false,
                minHeight = 50.dp,
            )
            Spacer(modifier = Modifier.height(18.dp))
            // Multi-line input lets line breaks be typed here, but save() rejects any command
            // containing a newline or carriage return. The text stays in the field until a save
            // attempt reports the error.
            EditorField(
                label = "命令",
                error = commandError.value,
                placeholder = "例如：pnpm test",
                value = editorCommand.value,
                onValueChange = remember(editorCommand) {
                    { value ->
                        editorCommand.value = value
                        // Same rule as the title: whitespace-only input keeps the command error
                        // shown.
                        if (value.trim().isNotEmpty()) commandError.value = null
                    }
                },
                singleLine = false,
                monospace = true,
                minHeight = 96.dp,
            )
            Spacer(modifier = Modifier.height(18.dp))
            // Choosing a behavior changes only local state. It is handed to onSave only after a
            // save passes validation.
            BehaviorSegment(
                behavior = behavior.value,
                onSelect = remember(behavior) { { behavior.value = it } },
            )
            Spacer(modifier = Modifier.height(18.dp))
            // This note is static text shown for both new and existing commands.
            Text(
                text = "保存后，这条命令会排在列表最上方。",
                color = colors.fg3,
                fontSize = 12.5.sp,
            )
        }

        // The save column is outside the weighted scroll area and has no width cap, so the button
        // spans the full width even where the form stops at 560dp.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(top = 8.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The keys cover the captured states and callbacks, so a new onSave or onClose
            // rebuilds the lambda. The error states are not keys because their remembered objects
            // never change.
            CpPrimaryButton(
                text = "保存",
                onClick = remember(editorTitle, editorCommand, onClose, scope, onSave, behavior) {
                    {
                        // The save runs in this composition's scope, so leaving the screen cancels
                        // a save that is still suspended.
                        save(
                            scope = scope,
                            nameState = editorTitle,
                            commandState = editorCommand,
                            nameErrorState = titleError,
                            commandErrorState = commandError,
                            onSave = onSave,
                            behaviorState = behavior,
                            onSaved = onClose,
                        )
                    }
                },
            )
        }
    }
}
