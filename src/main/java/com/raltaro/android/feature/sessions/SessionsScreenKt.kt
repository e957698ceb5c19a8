package com.raltaro.android.feature.sessions

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.raltaro.android.core.protocol.RemoteTerminalSession
import com.raltaro.android.core.ui.cpColors
import kotlinx.coroutines.launch

@Composable
private fun SessionsContent(
    sessionContent: @Composable (RemoteTerminalSession) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenHosts: () -> Unit,
    onUnpaired: () -> Unit,
    model: SessionsViewModel,
) {
    val cp = cpColors()
    val sessions by model.sessions.collectAsStateWithLifecycle()
    val catalog by model.pairingCatalog.collectAsStateWithLifecycle()
    val connState by model.connectionState.collectAsStateWithLifecycle()
    val hostOnline by model.hostOnline.collectAsStateWithLifecycle()
    val hasLoaded by model.hasLoadedSessions.collectAsStateWithLifecycle()
    val lastError by model.lastError.collectAsStateWithLifecycle()
    val revoked by model.isRevoked.collectAsStateWithLifecycle()
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current
    // The drawer takes 86% of the screen, capped at 312dp. A 320dp screen gives 275.2dp, and a
    // 400dp screen gives 312dp.
    val drawerWidth = minOf(312.dp, (configuration.screenWidthDp * 0.86f).dp)

    // Picks which session the main pane renders.
    var selectedSessionId by rememberSaveable { mutableStateOf<String?>(null) }
    // Whether a session is being created, and the error of the last attempt.
    var creating by remember { mutableStateOf(false) }
    // These use plain remember, so unlike selectedSessionId they reset when the activity is
    // recreated.
    var createError by remember { mutableStateOf<String?>(null) }
    // The sessions the rename and close sheets are currently open for.
    var renameTarget by remember { mutableStateOf<RemoteTerminalSession?>(null) }
    var stopTarget by remember { mutableStateOf<RemoteTerminalSession?>(null) }

    // Keyed on the host id, so start() runs again each time a different host is chosen.
    LaunchedEffect(catalog.selectedHostId) {
        model.start()
    }

    // If the host revokes this phone, drop the local pairing too and hand off to onUnpaired.
    LaunchedEffect(revoked) {
        if (revoked) {
            // Unpair runs before the callback, so the pairing is already gone when onUnpaired
            // navigates away. A false value does nothing.
            model.unpair()
            onUnpaired()
        }
    }

    // Keep a selection that is still live; otherwise fall back to the host's last session
    // if it is still active, else to the first active session.
    LaunchedEffect(sessions, catalog.selectedHostId) {
        val activeSessions = sessions.filter { it.isActive }
        if (selectedSessionId != null && activeSessions.any { it.sessionId == selectedSessionId }) {
            // Current selection is still alive.
        } else {
            // lastSessionId may be absent or point to an ended session. Then the first active
            // session is used, and with none active the selection becomes null.
            val lastSessionId = model.lastSessionId(catalog.selectedHostId)
            selectedSessionId = activeSessions.firstOrNull { it.sessionId == lastSessionId }?.sessionId
                ?: activeSessions.firstOrNull()?.sessionId
        }
    }
    // This is separate from the picking effect, so a selection from either the drawer or the
    // fallback is stored. Inactive or null ids are never saved.
    LaunchedEffect(selectedSessionId, sessions, catalog.selectedHostId) {
        val selectedId = selectedSessionId ?: return@LaunchedEffect
        if (sessions.any { it.sessionId == selectedId && it.isActive }) {
            model.saveLastSessionId(catalog.selectedHostId, selectedId)
        }
    }

    // Falls back to the first active session even when the saved id is null or stale, so the main
    // pane has a session before the effect above settles it. It is null only when no session is
    // active.
    val selectedSession = sessions.firstOrNull { it.sessionId == selectedSessionId && it.isActive }
        ?: sessions.firstOrNull { it.isActive }

    ModalNavigationDrawer(
        drawerState = drawerState,
        scrimColor = cp.scrim,
        drawerContent = {
            ModalDrawerSheet(
                drawerState = drawerState,
                modifier = Modifier
                    .width(drawerWidth)
                    .fillMaxHeight(),
                drawerShape = RectangleShape,
                drawerContainerColor = cp.surface,
                drawerContentColor = cp.fg,
            ) {
                SessionsDrawer(
                    model = model,
                    sessions = sessions,
                    selected = selectedSession,
                    connState = connState,
                    hostOnline = hostOnline,
                    hasLoaded = hasLoaded,
                    catalog = catalog,
                    creating = creating,
                    createError = createError,
                    selectedSessionId = selectedSessionId,
                    onSelect = {
                        selectedSessionId = it?.sessionId
                        if (it?.isActive == true) {
                            // Saved right away as well, because the effect only saves after
                            // recomposition and an inactive pick must not overwrite the stored id.
                            model.saveLastSessionId(catalog.selectedHostId, it.sessionId)
                        }
                        scope.launch { drawerState.close() }
                    },
                    onRename = {
                        scope.launch { drawerState.close() }
                        renameTarget = it
                    },
                    onStop = {
                        scope.launch { drawerState.close() }
                        stopTarget = it
                    },
                    onOpenHosts = {
                        selectedSessionId = null
                        scope.launch { drawerState.close() }
                        onOpenHosts()
                    },
                    onOpenSettings = {
                        scope.launch { drawerState.close() }
                        onOpenSettings()
                    },
                )
            }
        },
    ) {
        SessionsMainPane(
            colors = cp,
            selected = selectedSession,
            model = model,
            connState = connState,
            hostOnline = hostOnline,
            hasLoaded = hasLoaded,
            creating = creating,
            createError = createError,
            lastError = lastError,
            onOpenDrawer = { scope.launch { drawerState.open() } },
            onUnpaired = onUnpaired,
            sessionContent = sessionContent,
        )
    }

    // Rename and close sheets for the session picked in the drawer.
    renameTarget?.let { target ->
        RenameSessionSheet(
            target.displayName,
            { renameTarget = null },
            { name ->
                renameTarget = null
                // The target is cleared before the call, so the sheet closes without waiting on
                // the host. The call is cancelled if this screen leaves composition.
                scope.launch {
                    model.renameSession(target.sessionId, name)
                }
            },
        )
    }
    stopTarget?.let { target ->
        CloseSessionSheet(
            target.displayName,
            onDismiss = { stopTarget = null },
            onClose = {
                stopTarget = null
                scope.launch {
                    model.stopSession(target.sessionId)
                }
            },
        )
    }
}
