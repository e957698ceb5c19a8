/*
 * Builds the drawer's contents by filtering the session list to active sessions and passing it,
 * with connection and host status, to DrawerBody along with remembered callbacks. Selecting or
 * creating a session writes selectedSessionId and closes the drawer in a launched coroutine.
 * Rename and stop only record a target in caller-owned state for the caller to act on. The
 * creating and createError states are shared with the caller as the in-flight guard and error slot
 * for creation.
 */
package com.raltaro.android.feature.sessions

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.raltaro.android.core.data.pairing.PairedHostCatalog
import com.raltaro.android.core.network.ConnectionState
import com.raltaro.android.core.protocol.RemoteTerminalSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.DrawerSheetContent(
    viewModel: SessionsViewModel,
    selected: RemoteTerminalSession?,
    selectedSessionId: MutableState<String?>,
    scope: CoroutineScope,
    drawerState: DrawerState,
    onOpenSettings: () -> Unit,
    onOpenHosts: () -> Unit,
    sessions: State<List<RemoteTerminalSession>>,
    connection: State<ConnectionState>,
    hostOnline: State<Boolean>,
    hasLoadedSnapshot: State<Boolean>,
    pairedHostCatalog: State<PairedHostCatalog>,
    creating: MutableState<Boolean>,
    createError: MutableState<String?>,
    renameTarget: MutableState<RemoteTerminalSession?>,
    stopTarget: MutableState<RemoteTerminalSession?>,
) {
    // Only sessions where isActive is true reach the drawer list.
    val activeSessions = sessions.value.filter { it.isActive }
    // Remembered per view model so DrawerBody receives the same lambda instance across
    // recompositions.
    val refreshSessions = remember(viewModel) { { viewModel.resync() } }
    val selectSession: (RemoteTerminalSession) -> Unit = remember(selectedSessionId, scope, drawerState) {
        { session ->
            selectedSessionId.value = session.sessionId
            // Closing is a suspending animation, so it runs in a launched coroutine while
            // selection takes effect at once.
            scope.launch { drawerState.close() }
        }
    }
    val createSession: () -> Unit = remember(scope, viewModel, selectedSessionId, drawerState) {
        {
            // Ignore further taps while a create request is still running.
            if (!creating.value) {
                // Set before launching so a second tap in the same frame already sees the request
                // as running.
                creating.value = true
                createError.value = null
                scope.launch {
                    viewModel.createSession()
                        .onSuccess { session ->
                            selectedSessionId.value = session.sessionId
                            // Only success closes the drawer; on failure it stays open and
                            // createError holds the message.
                            scope.launch { drawerState.close() }
                        }
                        .onFailure { error -> createError.value = error.message ?: "新建会话失败" }
                    // Reset after success or failure so creation can be tried again.
                    creating.value = false
                }
            }
        }
    }
    // With no keys this lambda is built once and keeps the renameTarget state object from the
    // first composition.
    val requestRename: (RemoteTerminalSession) -> Unit = remember {
        { target -> renameTarget.value = target }
    }
    val requestStop: (RemoteTerminalSession) -> Unit = remember {
        { target -> stopTarget.value = target }
    }
    val openSettings: () -> Unit = remember(scope, drawerState, onOpenSettings) {
        {
            scope.launch { drawerState.close() }
            // Runs without waiting for the close animation to finish.
            onOpenSettings()
        }
    }
    val openHosts: () -> Unit = remember(scope, drawerState, onOpenHosts) {
        {
            scope.launch { drawerState.close() }
            onOpenHosts()
        }
    }
    DrawerBody(
        sessions = activeSessions,
        onRefresh = refreshSessions,
        selectedSessionId = selected?.sessionId,
        connectionState = connection.value,
        macReachable = hostOnline.value,
        hasLoaded = hasLoadedSnapshot.value,
        macName = pairedHostCatalog.value.activeHost?.name ?: "Mac",
        creating = creating.value,
        canControl = viewModel.canControl,
        onSelect = selectSession,
        onCreate = createSession,
        onRename = requestRename,
        onStop = requestStop,
        onSettings = openSettings,
        onMacStatusClick = openHosts,
    )
}
