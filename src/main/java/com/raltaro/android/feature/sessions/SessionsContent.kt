/*
 * Composes the sessions screen for one paired host: a modal drawer that lists sessions, a main
 * pane that renders the chosen session, and rename and close sheets drawn over both. Model flows
 * are collected with lifecycle awareness. The selection, the create flags and the sheet targets
 * are held here as MutableState objects and passed down by reference, so the drawer and the body
 * read and write the same values. Effects start the model for each selected host, hand off on
 * revocation, repair the selection when sessions change, and store the last live selection for
 * each host.
 */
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

/**
 * Callers supply the terminal renderer and the navigation callbacks; sessionContent reaches the
 * body as terminal.
 */
@Composable
internal fun SessionsContent(
    sessionContent: @Composable (RemoteTerminalSession) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenHosts: () -> Unit,
    onUnpaired: () -> Unit,
    model: SessionsViewModel,
) {
    val cp = cpColors()
    // The State holders are kept alongside the delegated values so children receive the State
    // objects themselves and read them when they need to.
    val sessionsState = model.sessions.collectAsStateWithLifecycle()
    val sessions by sessionsState
    val catalogState = model.pairingCatalog.collectAsStateWithLifecycle()
    val catalog by catalogState
    val connState = model.connectionState.collectAsStateWithLifecycle()
    val hostOnline = model.hostOnline.collectAsStateWithLifecycle()
    val hasLoaded = model.hasLoadedSessions.collectAsStateWithLifecycle()
    val lastError = model.lastError.collectAsStateWithLifecycle()
    val revoked by model.isRevoked.collectAsStateWithLifecycle()
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current
    // Width is capped at 312dp but shrinks on narrow screens: a 360dp screen gives 360 × 0.86 =
    // 309.6dp, while a 400dp screen gives 344dp, which is capped to 312dp.
    val drawerWidth = minOf(312.dp, (configuration.screenWidthDp * 0.86f).dp)

    // Picks which session the main pane renders.
    val selectedSessionIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedSessionId by selectedSessionIdState
    // Whether a session is being created, and the error of the last attempt.
    val creating = remember { mutableStateOf(false) }
    val createError = remember { mutableStateOf<String?>(null) }
    // The sessions the rename and close sheets are currently open for.
    val renameTargetState = remember { mutableStateOf<RemoteTerminalSession?>(null) }
    var renameTarget by renameTargetState
    val stopTargetState = remember { mutableStateOf<RemoteTerminalSession?>(null) }
    var stopTarget by stopTargetState

    // Keyed on the selected host id, so start runs on first composition and again whenever the
    // catalog switches hosts; the previous run is cancelled when the key changes.
    LaunchedEffect(catalog.selectedHostId) {
        model.start()
    }

    // If the host revokes this phone, drop the local pairing too and hand off to onUnpaired.
    LaunchedEffect(revoked) {
        // unpair runs before onUnpaired, so the local pairing is already dropped when navigation
        // leaves this screen.
        if (revoked) {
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
            val lastSessionId = model.lastSessionId(catalog.selectedHostId)
            selectedSessionId = activeSessions.firstOrNull { it.sessionId == lastSessionId }?.sessionId
                ?: activeSessions.firstOrNull()?.sessionId
        }
    }
    // The id is saved only while it maps to an active session, so a null or stale id never
    // overwrites the stored last session for the host.
    LaunchedEffect(selectedSessionId, sessions, catalog.selectedHostId) {
        val selectedId = selectedSessionId ?: return@LaunchedEffect
        if (sessions.any { it.sessionId == selectedId && it.isActive }) {
            model.saveLastSessionId(catalog.selectedHostId, selectedId)
        }
    }

    // The fallback covers frames where the id has not yet been repaired by the effect above, so
    // the pane still shows the first active session; the value is null when no session is active.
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
                DrawerSheetContent(
                    viewModel = model,
                    selected = selectedSession,
                    selectedSessionId = selectedSessionIdState,
                    scope = scope,
                    drawerState = drawerState,
                    onOpenSettings = onOpenSettings,
                    onOpenHosts = {
                        selectedSessionId = null
                        onOpenHosts()
                    },
                    sessions = sessionsState,
                    connection = connState,
                    hostOnline = hostOnline,
                    hasLoadedSnapshot = hasLoaded,
                    pairedHostCatalog = catalogState,
                    creating = creating,
                    createError = createError,
                    renameTarget = renameTargetState,
                    stopTarget = stopTargetState,
                )
            }
        },
    ) {
        SessionsContentBody(
            viewModel = model,
            scope = scope,
            selectedSessionId = selectedSessionIdState,
            creating = creating,
            createError = createError,
            connection = connState,
            hasLoaded = hasLoaded,
            hostOnline = hostOnline,
            lastError = lastError,
            drawerState = drawerState,
            onUnpaired = onUnpaired,
            selected = selectedSession,
            terminal = sessionContent,
            colors = cp,
        )
    }

    // Rename and close sheets for the session picked in the drawer.
    renameTarget?.let { target ->
        RenameSessionSheet(
            target.displayName,
            { renameTarget = null },
            { name ->
                renameTarget = null
                // Each sheet clears its target before launching, so it closes at once; the call
                // runs in the composition's scope and is cancelled if this screen leaves
                // composition.
                scope.launch {
                    model.renameSession(target, name)
                }
            },
        )
    }
    // The lambda captures target, so stopSession still gets the session after stopTarget has been
    // cleared.
    stopTarget?.let { target ->
        CloseSessionSheet(
            target.displayName,
            onDismiss = { stopTarget = null },
            onClose = {
                stopTarget = null
                scope.launch {
                    model.stopSession(target)
                }
            },
        )
    }
}
