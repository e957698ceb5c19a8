/*
 * Shows a remote terminal session: a RaltaRoTerminalView is hosted through AndroidView and
 * attached to a TerminalController, and the controller's state flows drive banners, the
 * alternate-buffer scroll overlay and whether input is allowed. Typed text lives in a saveable
 * composer state and leaves through controller.submit or controller.sendInput. Fixed keys go to
 * controller.sendKey, quick commands follow their behavior, and vertical drags become
 * controller.scroll calls. The composer text and the panel-open flag are held as MutableState
 * objects and passed to submitComposer and the helper classes, which clear and collapse them
 * directly. The controller is started when the effect enters, the view is attached when it is
 * created, and on disposal the view is detached before the controller is stopped.
 */
package com.raltaro.android.feature.terminal

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.raltaro.android.core.data.quickcommands.QuickCommand
import com.raltaro.android.core.data.quickcommands.QuickCommandBehavior
import com.raltaro.android.core.ui.CpColors
import com.raltaro.android.core.ui.CpComponent
import com.raltaro.android.core.ui.CpRadius
import com.raltaro.android.core.ui.cpColors
import kotlin.math.abs

/**
 * Three rows of three keys for the panel grid. The second field is the name passed to
 * controller.sendKey and compared with "enter" elsewhere, and the first is the text shown on the
 * keycap.
 */
private val FixedKeys = listOf(
    listOf(
        TerminalKey("Esc", "escape", "Esc 键"),
        TerminalKey("Tab", "tab", "Tab 键"),
        TerminalKey("Ctrl+C", "c-c", "中断当前命令"),
    ),
    listOf(
        TerminalKey("←", "left", "左方向键"),
        TerminalKey("↑", "up", "上方向键"),
        TerminalKey("→", "right", "右方向键"),
    ),
    listOf(
        TerminalKey("⌫", "backspace", "退格"),
        TerminalKey("↓", "down", "下方向键"),
        TerminalKey("Enter", "enter", "发送"),
    ),
)

/**
 * active combines with the controller's control status to decide whether the key panel is enabled,
 * and onQuickCommandUsed receives a command's id after that command has acted.
 */
@Composable
fun TerminalScreen(
    controller: TerminalController,
    active: Boolean,
    quickCommands: List<QuickCommand>,
    hostName: String,
    sessionName: String,
    onQuickCommandUsed: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val cp = cpColors()
    val controlText by controller.controlText.collectAsStateWithLifecycle()
    val lastError by controller.lastError.collectAsStateWithLifecycle()
    val canTakeover by controller.canTakeover.collectAsStateWithLifecycle()
    val alternateBuffer by controller.isAlternateBuffer.collectAsStateWithLifecycle()
    // rememberSaveable keeps the panel flag and the draft across activity recreation. The raw
    // MutableState holders are kept because helper classes and submitComposer write to them
    // directly.
    val keysExpandedState = rememberSaveable { mutableStateOf(false) }
    var keysExpanded by keysExpandedState
    val inputState = rememberSaveable { mutableStateOf("") }
    var input by inputState
    // Plain remember is used because a View cannot be saved. The view is tracked only so that
    // TerminalControllerDisposer can detach it.
    val terminalViewState = remember { mutableStateOf<RaltaRoTerminalView?>(null) }
    var terminalView by terminalViewState
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    // Control counts as granted only when the status text equals this exact label. Any other value
    // disables the send button, and together with active it dims the key panel.
    val controllable = controlText == "可控制"
    val terminalReady = active && controllable
    // start() runs once per controller instance. Disposal detaches the view and stops the
    // controller; RootScreen disposes it after.
    DisposableEffect(controller) {
        controller.start()
        TerminalControllerDisposer(controller, terminalViewState)
    }
    // Height of the key panel, which is drawn above the dock without taking space in it.
    var keyPanelHeight by remember { mutableStateOf(0) }
    // Both insets are read in pixels during composition, so the offset below is recomputed as the
    // IME inset changes.
    val keyboard = WindowInsets.ime.getBottom(density)
    val stableNavigation = WindowInsets.systemBars.getBottom(density)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF0B0E11))
            .windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout))
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)
                // The system-bar bottom is already padded above, so only the part of the keyboard
                // beyond it is lifted. For example, an IME inset of 900px with a 48px bar shifts
                // the content up 852px at unchanged height, and a hidden keyboard (0 - 48) is
                // clamped to no shift.
                val keyboardOverlap = (keyboard - stableNavigation).coerceAtLeast(0)
                layout(
                    width = placeable.width,
                    height = placeable.height,
                ) { placeable.placeRelative(0, -keyboardOverlap) }
            },
    ) {
        // Shown only while the controller reports that control can be taken over, and tapping the
        // button calls takeoverControl.
        if (canTakeover) {
            TakeoverBanner(onTakeover = controller::takeoverControl)
        }
        // A non-null error shows a banner, and null removes it.
        lastError?.let { ErrorBanner(it) }
        // Takes all the height left after the banners and the dock. It is translated up by the key
        // panel's height so the bottom rows stay visible above the overlaid panel. The translation
        // is a draw-layer change, so it does not alter layout.
        Box(
            modifier = Modifier
                .weight(1f)
                .graphicsLayer { translationY = -keyPanelHeight.toFloat() },
        ) {
            AndroidView(
                factory = { context ->
                    RaltaRoTerminalView(context).also { view ->
                        terminalView = view
                        // The factory runs once per AndroidView. It records the view for the
                        // disposer and attaches it to the current controller.
                        controller.attachView(view)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { view ->
                    if (view.controller !== controller) {
                        // update runs on recomposition. After the controller parameter changes,
                        // the existing view still points at the old controller, so the identity
                        // check reattaches it, while the same controller causes no repeated
                        // attach.
                        controller.attachView(view)
                    }
                },
            )
            // Outside the alternate buffer this overlay is not composed, so drags reach the
            // terminal view itself.
            if (alternateBuffer) {
                // In the alternate buffer, vertical drags are turned into
                // scroll commands, one line per 22dp of movement.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(controller) {
                            // These counters live in the pointerInput coroutine across gestures
                            // and are reset at each drag start. The block restarts only when the
                            // controller changes.
                            var pendingLines = 0
                            var pendingDistance = 0f
                            // Converted to pixels once per coroutine start. For example, at
                            // density 2.0 one line is 44px.
                            val lineHeight = with(density) { 22.dp.toPx() }
                            // A positive count scrolls "up" and a negative count scrolls "down",
                            // by the absolute value, and zero sends nothing. Only the line count
                            // is cleared, so the leftover fractional distance carries over.
                            fun sendPendingLines() {
                                val lines = pendingLines
                                if (lines == 0) return
                                controller.scroll(if (lines > 0) "up" else "down", abs(lines))
                                pendingLines = 0
                            }
                            // Drag start closes the panel and the keyboard and brackets the
                            // gesture with beginScrollGesture and endScrollGesture. End flushes
                            // the remaining lines and then calls refreshAfterScroll. Cancel drops
                            // pending lines without scrolling or refreshing.
                            detectDragGestures(
                                onDragStart = {
                                    pendingDistance = 0f
                                    pendingLines = 0
                                    keysExpanded = false
                                    keyboardController?.hide()
                                    controller.beginScrollGesture()
                                },
                                onDragEnd = {
                                    sendPendingLines()
                                    controller.endScrollGesture()
                                    controller.refreshAfterScroll()
                                },
                                onDragCancel = {
                                    pendingLines = 0
                                    pendingDistance = 0f
                                    controller.endScrollGesture()
                                },
                                onDrag = { change, amount ->
                                    change.consume()
                                    // Dragging down scrolls up, dragging up scrolls down;
                                    // lines are sent in batches of at least five.
                                    pendingDistance += amount.y
                                    while (pendingDistance <= -lineHeight) {
                                        // At 44px per line, a -100px move runs this loop twice,
                                        // giving pendingLines -2 and carrying -12px to the next
                                        // event.
                                        pendingDistance += lineHeight
                                        pendingLines -= 1
                                    }
                                    while (pendingDistance >= lineHeight) {
                                        pendingDistance -= lineHeight
                                        // Each loop removes whole lines only, so the leftover
                                        // distance stays strictly between -lineHeight and
                                        // lineHeight.
                                        pendingLines += 1
                                    }
                                    if (abs(pendingLines) >= 5) sendPendingLines()
                                },
                            )
                        },
                )
            }
        }
        // The dock holds, in order, a divider, the overlaid key panel, the session label and the
        // composer.
        Column(modifier = Modifier.fillMaxWidth().background(cp.dock)) {
            HorizontalDivider(thickness = 1.dp, color = cp.lineSoft)
            AnimatedVisibility(
                visible = keysExpanded,
                modifier = Modifier.layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints.copy(minHeight = 0))
                    keyPanelHeight = placeable.height
                    layout(placeable.width, 0) { placeable.placeRelative(0, -placeable.height) }
                },
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) {
                // A fresh helper is built on each recomposition from the current values, then
                // invoked with the visibility scope as receiver.
                TerminalKeyPanelContent(
                    quickCommands = quickCommands,
                    panelEnabled = terminalReady,
                    controller = controller,
                    keysExpandedState = keysExpandedState,
                    keyboard = keyboardController,
                    composerState = inputState,
                    onQuickCommandUsed = onQuickCommandUsed,
                    focusRequester = focusRequester,
                )(this)
            }
            // Host and session are joined on one line and ellipsized when too long.
            Text(
                text = "$hostName · $sessionName",
                modifier = Modifier.fillMaxWidth().padding(start = 18.dp, top = 6.dp, end = 18.dp),
                color = cp.fg3,
                fontSize = 11.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A newline means the IME entered one or text was pasted. All newlines are removed,
            // the field is cleared and a non-blank result is submitted. For example, "ls\n"
            // submits "ls", "a\nb" submits "ab", and "\n" alone only clears the field.
            ComposerRow(
                text = input,
                onTextChange = { updatedInput ->
                    if (updatedInput.contains('\n')) {
                        val line = updatedInput.replace("\n", "")
                        input = ""
                        if (line.isNotBlank()) controller.submit(line)
                    } else {
                        input = updatedInput
                    }
                },
                keysExpanded = keysExpanded,
                onToggleKeys = {
                    keysExpanded = !keysExpanded
                    if (keysExpanded) keyboardController?.hide()
                },
                focusRequester = focusRequester,
                canSend = input.isNotBlank() && controllable,
                onSend = { submitComposer(controller, keyboardController, inputState, keysExpandedState) },
                onInsert = {
                    if (input.trim().isEmpty()) {
                        // A blank or whitespace-only draft sends nothing; the composer is focused
                        // and the keyboard raised instead.
                        focusRequester.requestFocus()
                        keyboardController?.show()
                    } else {
                        // Otherwise the draft goes out as UTF-8 bytes through sendInput rather
                        // than submit, keeping whitespace as typed, and then the draft is cleared
                        // and the panel and keyboard are closed.
                        controller.sendInput(input.toByteArray(Charsets.UTF_8))
                        input = ""
                        keysExpanded = false
                        keyboardController?.hide()
                    }
                },
            )
        }
    }
}

/**
 * A warning row with a button that calls onTakeover. The background uses a fixed tint at 10%
 * alpha.
 */
@Composable
private fun TakeoverBanner(onTakeover: () -> Unit) {
    val cp = cpColors()
    Row(
        modifier = Modifier.fillMaxWidth().background(Color(0xFFF0C674).copy(alpha = 0.10f))
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Warning, contentDescription = null, modifier = Modifier.size(15.dp), tint = cp.warn)
        Text("控制权由其他设备持有", modifier = Modifier.weight(1f), color = cp.warn, fontSize = 11.sp, maxLines = 2)
        Box(
            modifier = Modifier.height(28.dp).background(cp.accent, RoundedCornerShape(9.dp)).clickable(onClick = onTakeover).padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("接管", color = cp.accentInk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Uses the same styling as TakeoverBanner but has no action, and the message is cut at two lines.
 */
@Composable
private fun ErrorBanner(text: String) {
    val cp = cpColors()
    Row(
        modifier = Modifier.fillMaxWidth().background(Color(0xFFF0C674).copy(alpha = 0.10f))
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Warning, contentDescription = null, modifier = Modifier.size(15.dp), tint = cp.warn)
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = cp.warn,
            fontSize = 11.sp,
            maxLines = 2,
        )
    }
}

/**
 * Stateless composer: the draft and every action are hoisted to the caller, and each edit goes to
 * onTextChange unchanged.
 */
@Composable
private fun ComposerRow(
    text: String,
    keysExpanded: Boolean,
    onTextChange: (String) -> Unit,
    onToggleKeys: () -> Unit,
    onSend: () -> Unit,
    onInsert: () -> Unit,
    focusRequester: FocusRequester,
    canSend: Boolean,
) {
    val cp = cpColors()
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(top = 8.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 52dp touch target around a 46dp-wide button. Its content description changes with
        // keysExpanded.
        Box(
            modifier = Modifier.size(52.dp).clickable(onClick = onToggleKeys),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier.width(46.dp).height(52.dp).background(cp.surface2, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.Keyboard,
                    contentDescription = if (keysExpanded) "隐藏快捷键" else "显示快捷键",
                    modifier = Modifier.size(18.dp),
                    tint = cp.fg2,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // The field's height is bounded by the CpComponent prompt sizes, and callers request focus
        // through focusRequester attached here.
        Box(
            modifier = Modifier.weight(1f).heightIn(min = CpComponent.promptMinHeight.dp, max = CpComponent.promptMaxHeight.dp)
                .background(cp.surface2, RoundedCornerShape(CpRadius.input.dp))
                .padding(horizontal = 14.dp, vertical = 14.dp)
                .focusRequester(focusRequester),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder is drawn under the field only while the text is empty, so whitespace
            // alone hides it.
            if (text.isEmpty()) {
                Text(
                    "输入命令或任务…",
                    color = cp.fg3,
                    fontSize = 15.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // ImeAction.Send routes the IME send key to onSend, and maxLines caps the field at
            // five visible lines.
            BasicTextField(
                value = text,
                onValueChange = onTextChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = cp.fg, fontSize = 16.sp, fontFamily = FontFamily.Monospace),
                cursorBrush = SolidColor(cp.accent),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { onSend() }),
                maxLines = 5,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Always clickable: the empty-draft case is handled by onInsert, and the tint here only
        // reflects whether there is text.
        Box(
            modifier = Modifier.size(52.dp).clickable(onClick = onInsert),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier.width(44.dp).height(52.dp)
                    .background(cp.surface2, RoundedCornerShape(16.dp))
                    .border(1.dp, cp.line, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painterResource(R.drawable.ic_text_insert),
                    contentDescription = "仅输入，不发送回车",
                    modifier = Modifier.size(16.dp),
                    tint = if (text.isEmpty()) cp.fg3 else cp.fg,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // The colour follows whether the text is non-blank, but clickability follows canSend,
        // which also requires control.
        Box(
            modifier = Modifier
                .size(CpComponent.sendSize.dp)
                .background(if (text.isNotBlank()) cp.accent else cp.surface2, RoundedCornerShape(16.dp))
                .clickable(enabled = canSend, onClick = onSend),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.AutoMirrored.Outlined.Send,
                contentDescription = "发送输入",
                modifier = Modifier.size(20.dp),
                tint = if (text.isNotBlank()) cp.accentInk else cp.fg3,
            )
        }
    }
}

/**
 * A row of quick commands, composed only when the list is non-empty, sits above the fixed key
 * grid. The panel is capped at 420dp wide and centred, and is half transparent when disabled.
 */
@Composable
private fun KeyPanel(
    quickCommands: List<QuickCommand>,
    enabled: Boolean,
    onCommand: (QuickCommand) -> Unit,
    onKey: (TerminalKey) -> Unit,
) {
    val cp = cpColors()
    // The tap blocks below outlive recompositions, so they call the latest onKey (and with it
    // the current controller) through this state.
    val currentOnKey by rememberUpdatedState(onKey)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 4.dp)
            .alpha(if (enabled) 1f else 0.5f),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
        if (quickCommands.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(top = 6.dp, bottom = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One item renderer is built per recomposition and carries the colours, the
                // enabled flag and onCommand into every item.
                val itemContent = KeyPanelItemContent(quickCommands, cp, enabled, onCommand)
                items(
                    count = quickCommands.size,
                    key = KeyPanelItemKey({ (it as QuickCommand).id }, quickCommands),
                    contentType = KeyPanelContentType(KeyPanelNullContentType, quickCommands),
                ) { index -> itemContent(this, index) }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(cp.surface, RoundedCornerShape(14.dp))
                .border(1.dp, cp.line, RoundedCornerShape(14.dp))
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            FixedKeys.forEach { row ->
                Row(
                    // Every key takes an equal share of the row width at a
                    // fixed height.
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { key ->
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(CpComponent.keycapHeight.dp)
                                .background(cp.surface2, RoundedCornerShape(10.dp))
                                .border(1.dp, cp.line, RoundedCornerShape(10.dp))
                                .pointerInput(key.key, enabled) {
                                    // Taps are ignored while the panel is disabled.
                                    detectTapGestures {
                                        // This checks the enabled value captured when the block
                                        // started. Because enabled is a pointerInput key, the
                                        // block restarts whenever it changes.
                                        if (enabled) currentOnKey(key)
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = key.title,
                                color = if (key.key == "enter") cp.accentText else cp.fg,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }
        }
    }
}

/**
 * Sends the untrimmed draft through submit, then clears it, collapses the panel and hides the
 * keyboard. A draft that is empty after trimming returns without changing any state. The IME send
 * action, the send button and the panel's Enter key all use it.
 */
private fun submitComposer(
    controller: TerminalController,
    keyboard: SoftwareKeyboardController?,
    composerState: MutableState<String>,
    keysExpandedState: MutableState<Boolean>,
) {
    val text = composerState.value
    if (text.trim().isEmpty()) return
    controller.submit(text)
    composerState.value = ""
    keysExpandedState.value = false
    keyboard?.hide()
}

/**
 * Holds the text shown on a keycap (title), the name sent to the controller (key) and a label.
 */
private data class TerminalKey(
    val title: String,
    val key: String,
    val label: String,
)

/**
 * Bundles everything the key panel's callbacks need and writes the shared state holders directly,
 * so the panel closes and the draft clears without going back through TerminalScreen.
 */
private class TerminalKeyPanelContent(
  private val quickCommands: List<QuickCommand>,
  private val panelEnabled: Boolean,
  private val controller: TerminalController,
  private val keysExpandedState: MutableState<Boolean>,
  private val keyboard: SoftwareKeyboardController?,
  private val composerState: MutableState<String>,
  private val onQuickCommandUsed: (String) -> Unit,
  private val focusRequester: FocusRequester,
) {
  @Composable
  operator fun invoke(scope: AnimatedVisibilityScope) {
    KeyPanel(
      quickCommands = quickCommands,
      enabled = panelEnabled,
      onCommand = { command ->
        if (panelEnabled) {
          // Each behavior collapses the panel. EXECUTE submits the command. INSERT overwrites any
          // existing draft with the command and opens the keyboard to edit it. INPUT clears the
          // draft, hides the keyboard and sends the command as raw UTF-8 bytes.
          when (command.behavior) {
            QuickCommandBehavior.EXECUTE -> {
              controller.submit(command.command)
              keysExpandedState.value = false
              keyboard?.hide()
            }
            QuickCommandBehavior.INSERT -> {
              composerState.value = command.command
              keysExpandedState.value = false
              focusRequester.requestFocus()
              keyboard?.show()
            }
            QuickCommandBehavior.INPUT -> {
              composerState.value = ""
              keysExpandedState.value = false
              keyboard?.hide()
              controller.sendInput(command.command.toByteArray(Charsets.UTF_8))
            }
          }
          // Reported only when the panel is enabled, and after the command has acted.
          onQuickCommandUsed(command.id)
        }
      },
      onKey = { key ->
        if (key.key == "enter" && composerState.value.isNotBlank()) {
          submitComposer(controller, keyboard, composerState, keysExpandedState)
        } else {
          controller.sendKey(key.key)
        }
      },
    )
  }
}

/**
 * Renders one quick-command chip per index. Chips are 80 to 200dp wide with the title on a single
 * ellipsized line.
 */
private class KeyPanelItemContent(
  private val items: List<QuickCommand>,
  private val colors: CpColors,
  private val enabled: Boolean,
  private val onCommand: (QuickCommand) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val command = items[index]
    // The tap block restarts only when command.id or enabled changes; it calls the latest
    // onCommand, and with it the current controller.
    val currentOnCommand by rememberUpdatedState(onCommand)
    // A tap on a disabled chip does nothing, because enabled is both checked and a restart key.
    val keyTapModifier = Modifier.pointerInput(command.id, enabled) {
      detectTapGestures { if (enabled) currentOnCommand(command) }
    }
    Box(
      Modifier
        .height(CpComponent.keycapHeight.dp)
        .widthIn(min = 80.dp, max = 200.dp)
        .background(colors.surface2, RoundedCornerShape(12.dp))
        .border(width = 1.dp, color = colors.line, shape = RoundedCornerShape(12.dp))
        .then(keyTapModifier)
        .padding(horizontal = 14.dp),
      contentAlignment = Alignment.CenterStart,
    ) {
      Text(
        text = command.title,
        color = colors.fg,
        fontSize = 13.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
  }
}

private class KeyPanelItemKey(
  private val key: (Any?) -> Any,
  private val items: List<QuickCommand>,
) : (Int) -> Any {
  /**
   * Adapts a per-item key function to the per-index form that items(count) expects. index must be
   * within the list, and the key function is applied to that QuickCommand.
   */
  override fun invoke(index: Int): Any = key(items[index])
}

private class KeyPanelContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<QuickCommand>,
) : (Int) -> Any? {
  /**
   * Same per-index adaptation for content types. With KeyPanelNullContentType every item gets
   * null.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}

// Default content type for lazy items: always none.
private object KeyPanelNullContentType : (Any?) -> Any? {
  /**
   * Returns null for every item, whatever is passed.
   */
  override fun invoke(item: Any?): Any? = null
}

private class TerminalControllerDisposer(
  private val controller: TerminalController,
  private val terminalViewState: MutableState<RaltaRoTerminalView?>,
) : DisposableEffectResult {
  /**
   * Detaches the view first, only if the factory has created one, and then stops the controller.
   * This runs when the screen leaves composition or the controller key changes.
   */
  override fun dispose() {
    terminalViewState.value?.let(controller::detachView)
    controller.stop()
  }
}
