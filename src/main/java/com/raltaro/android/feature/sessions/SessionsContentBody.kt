/*
 * Chooses what the sessions screen shows on a shared background: the terminal for a selected
 * session, a loading page, an error page, or an empty page that can create a session. The choice
 * reads connection, host and load status from Compose State, so a change to any of them redraws
 * the screen. Creating a session runs in the given scope and writes the new id into
 * selectedSessionId. It also sets the creating and createError flags, which the empty page and a
 * dimming overlay read. A menu button drawn above every page opens the drawer.
 */
package com.raltaro.android.feature.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.raltaro.android.core.network.ConnectionState
import com.raltaro.android.core.protocol.RemoteTerminalSession
import com.raltaro.android.core.ui.CpColors

import com.raltaro.android.core.ui.CpComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SessionsContentBody(
    viewModel: SessionsViewModel,
    scope: CoroutineScope,
    selectedSessionId: MutableState<String?>,
    creating: MutableState<Boolean>,
    createError: MutableState<String?>,
    connection: State<ConnectionState>,
    hasLoaded: State<Boolean>,
    hostOnline: State<Boolean>,
    lastError: State<String?>,
    drawerState: DrawerState,
    onUnpaired: () -> Unit,
    selected: RemoteTerminalSession?,
    terminal: @Composable (RemoteTerminalSession) -> Unit,
    colors: CpColors,
) {
    Box(
        Modifier.fillMaxSize().background(colors.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        // Branches are tested in order, so a selected session wins over any connection state. For
        // example, Online with hasLoaded false shows the loading page, even though the error
        // branch would also match.
        when {
            selected != null -> terminal(selected)
            connection.value is ConnectionState.Connecting -> LoadingPage()
            connection.value is ConnectionState.Online && !hasLoaded.value -> LoadingPage()
            // Reached when the connection is neither Connecting nor Online-but-unloaded. Examples
            // are Online with the host offline, or any state other than Online.
            connection.value !is ConnectionState.Online || !hostOnline.value || !hasLoaded.value -> {
                ErrorPage(
                    connection = connection.value,
                    hostOnline = hostOnline.value,
                    hasLoaded = hasLoaded.value,
                    error = lastError.value,
                    onReconnect = { viewModel.resync() },
                    onRepair = { viewModel.unpair(); onUnpaired() },
                )
            }
            else -> {
                // Only reached when the connection is Online, the host is online and the first
                // load has finished. The warning prefers the create error over the last general
                // error.
                EmptyPage(
                    canCreate = viewModel.canControl,
                    creating = creating.value,
                    state = connection.value,
                    hostOnline = hostOnline.value,
                    hasLoaded = hasLoaded.value,
                    warning = createError.value ?: lastError.value,
                    onCreate = {
                        if (creating.value) return@EmptyPage
                        creating.value = true
                        createError.value = null
                        scope.launch {
                            try {
                                // A failed create is rethrown here, so its message lands in the catch.
                                selectedSessionId.value = viewModel.createSession().getOrThrow().sessionId
                            } catch (e: Exception) {
                                // Uses a fixed fallback message when the exception carries no
                                // message.
                                createError.value = e.message ?: "创建失败"
                            } finally {
                                // Clearing the flag in finally removes the overlay and accepts
                                // taps again on both success and failure.
                                creating.value = false
                            }
                        }
                    },
                    onResync = { viewModel.resync() },
                    onRepair = { viewModel.unpair(); onUnpaired() },
                )
            }
        }

        // 抽屉按钮
        Box(
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 2.dp, top = 2.dp)
                .size(CpComponent.iconButton.dp)
                .clickable { scope.launch { drawerState.open() } }
                .semantics { contentDescription = "打开终端任务" }
                .align(Alignment.TopStart),
            contentAlignment = Alignment.Center,
        ) {
            // The parent Box already carries the accessibility description, so the icon has none.
            Icon(
                Icons.Outlined.Menu,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.fg2.copy(alpha = 0.65f),
            )
        }

        // Drawn last in the Box, so it dims both the page and the menu button while a create runs.
        if (creating.value) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.25f)),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = colors.accentText)
            }
        }
    }
}
