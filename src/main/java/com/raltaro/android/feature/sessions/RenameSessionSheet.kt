/*
 * Shows a modal bottom sheet for editing a session name and returns the trimmed result to the
 * caller. RenameSessionSheet keeps the draft text, a focus flag and a FocusRequester in remembered
 * state. The text field writes the draft, the field border reads the focus flag, and the
 * decoration helper reads the same draft to decide whether to show its placeholder. Saving trims
 * the draft, checks that it is not empty, then calls onSave followed by onDismiss. The close icon,
 * the secondary button and a dismiss request from the sheet all call only onDismiss, and no code
 * here hides the sheet by itself.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltaro.android.core.ui.CpColors
import com.raltaro.android.core.ui.CpComponent
import com.raltaro.android.core.ui.CpPrimaryButton
import com.raltaro.android.core.ui.CpRadius
import com.raltaro.android.core.ui.CpSecondaryButton
import com.raltaro.android.core.ui.cpColors

@Composable
internal fun RenameSessionSheet(name: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    val c = cpColors()
    // Keyed on name, so a new name from the caller resets the draft, while ordinary recompositions
    // keep the user's edits. For example, "A" edited to "AB" stays "AB", but if the caller then
    // passes "C" the draft becomes "C".
    val text = remember(name) { mutableStateOf(name) }
    // Starts as true so the field shows the focused border from the first frame, in step with the
    // focus request below. After that, onFocusChanged keeps it in sync.
    val focused = remember { mutableStateOf(true) }
    val focusRequester = remember { FocusRequester() }
    // The sheet opens straight to full height, with no half-expanded stop in between.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        containerColor = c.surface,
        contentColor = c.fg,
        shape = RoundedCornerShape(topStart = CpRadius.sheet.dp, topEnd = CpRadius.sheet.dp),
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // Unit key runs this once per entry into composition, not on each keystroke's recomposition.
        // It sits in the sheet's content: the sheet composes in its own window, after this
        // function's effects have run, so a request from outside finds the field not yet attached.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth().height(56.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("重命名会话", color = c.fg, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Box(
                    Modifier.size(CpComponent.iconButton.dp).clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Outlined.Close, "关闭重命名", Modifier.size(20.dp), c.fg2)
                }
            }

            Text("会话名称", color = c.fg3, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .background(c.surface2, RoundedCornerShape(12.dp))
                    .border(if (focused.value) 2.dp else 1.dp, if (focused.value) c.accentText else c.line, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                BasicTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester).onFocusChanged { focused.value = it.isFocused },
                    textStyle = TextStyle(color = c.fg, fontSize = 16.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(c.accent),
                    decorationBox = renameSessionFieldDecoration(c, text),
                )
            }

            Spacer(Modifier.height(18.dp))
            // "   " trims to empty, which disables the primary button. " Work " enables it and is
            // saved as "Work".
            val canSave = text.value.trim().isNotEmpty()
            val save = {
                val normalized = text.value.trim()
                if (normalized.isNotEmpty()) {
                    // onSave runs before onDismiss, so the caller gets the new name before it is
                    // asked to close the sheet.
                    onSave(normalized)
                    onDismiss()
                }
            }
            CpPrimaryButton("保存", enabled = canSave, onClick = save)
            Spacer(Modifier.height(8.dp))
            CpSecondaryButton("取消", onClick = onDismiss)
            Spacer(Modifier.height(10.dp))
        }
    }
}

/**
 * Builds the decorationBox lambda for BasicTextField. It stacks the placeholder and the inner
 * field in a start-aligned box, with the inner field drawn after the placeholder.
 */
private fun renameSessionFieldDecoration(
    c: CpColors,
    value: MutableState<String>,
): @Composable (@Composable () -> Unit) -> Unit = { inner ->
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
        // The placeholder appears only when the draft is exactly empty. A draft of only spaces
        // hides the placeholder but still leaves saving disabled.
        if (value.value.isEmpty()) Text("输入会话名称", color = c.fg3, fontSize = 16.sp)
        inner()
    }
}
