/*
 * Builds the app's root UI. The theme flow from AppViewModel sets the RaltaRoTheme mode, and the
 * paired flag chooses between a bare pairing screen and the paired shell. The shell layers boolean
 * sheet flags over the sessions screen, and back handlers close the settings and pairing sheets.
 * While the shell is composed, it asks for notification permission. It also resyncs the sessions
 * model when the app starts again or a default network appears, but only while the connection
 * state is Offline. Each terminal shown gets its own controller and keeps the foreground service
 * running until that terminal leaves composition.
 */
package com.raltaro.android

import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.raltaro.android.core.data.settings.ThemeMode
import com.raltaro.android.core.network.ConnectionState
import com.raltaro.android.core.ui.RaltaRoTheme
import com.raltaro.android.core.ui.UiThemeMode
import com.raltaro.android.feature.pairing.PairingScreen
import com.raltaro.android.feature.sessions.SessionsScreen
import com.raltaro.android.feature.sessions.SessionsViewModel
import com.raltaro.android.feature.settings.SettingsScreen
import com.raltaro.android.feature.terminal.TerminalScreen
import kotlinx.coroutines.launch

/** The full app shell: pick pairing vs the sessions/terminal tree, inside adaptive theming. */
@Composable
fun RaltaRoRoot(
    model: AppViewModel = hiltViewModel(),
) {
    val theme by model.theme.collectAsStateWithLifecycle()
    val paired by model.paired.collectAsStateWithLifecycle()

    RaltaRoTheme(mode = theme.toUiMode()) {
        // When paired turns false, AppShell leaves composition, so its disposers run: the
        // lifecycle observer is removed, the network callback is unregistered and any shown
        // controller is disposed.
        if (paired) {
            AppShell(model = model)
        } else {
            // The callback is empty because the move into AppShell comes from the paired flow
            // emitting true, not from this callback.
            PairingScreen(onPaired = {})
        }
    }
}

/**
 * The sessions ↔ terminal tree, shown once paired. It wires the toolbar settings sheet, the host
 * chip (the [HostSwitcherSheet]) and the pairing sheet for adding another host.
 */
@Composable
private fun AppShell(model: AppViewModel) {
    // A second view model, separate from model; its connection and host-online flows feed both the
    // terminal and the host sheet.
    val sessionsModel: SessionsViewModel = hiltViewModel()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val quickCommands by model.quickCommands.collectAsStateWithLifecycle()
    val catalog by model.pairingCatalog.collectAsStateWithLifecycle()
    // Only the host sheet reads this collected value. The callbacks below read
    // connectionState.value instead, so they see the state at the moment the event fires rather
    // than a value captured at composition.
    val connection by sessionsModel.connectionState.collectAsStateWithLifecycle()
    val hostOnline by sessionsModel.hostOnline.collectAsStateWithLifecycle()

    // UI-only sheet state. Backed by saveable state so a config change (rotation) keeps the sheet
    // open.
    var settingsOpen by rememberSaveable { mutableStateOf(false) }
    var hostSheetOpen by rememberSaveable { mutableStateOf(false) }
    var pairingOpen by rememberSaveable { mutableStateOf(false) }

    // Android 13+ gates notification posts behind a runtime permission. Ask once, on entry to the
    // paired shell.
    val notificationsPermissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
        onResult = {},
    )
    // The result callback is empty, so granting or denying changes nothing on screen; the check
    // simply runs each time this effect starts.
    LaunchedEffect(Unit) {
        // TIRAMISU is API 33; on older releases no runtime request is made.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            androidx.core.content.ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS,
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            notificationsPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Back from Settings closes back to the session list instead of exiting the app. `enabled` tracks
    // `settingsOpen`, so the handler only intercepts while the sheet is actually up.
    androidx.activity.compose.BackHandler(enabled = settingsOpen) { settingsOpen = false }
    // Back from Pairing closes the sheet like Settings does and discards the in-flight pairing.
    androidx.activity.compose.BackHandler(enabled = pairingOpen) {
        pairingOpen = false
        model.resetPairing()
    }

    // Resync whenever the app returns to the foreground while the connection is offline.
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner gets the observer moved to it. ON_START fires on
    // every return to the foreground.
    androidx.compose.runtime.DisposableEffect(lifecycleOwner) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_START && sessionsModel.connectionState.value is ConnectionState.Offline) {
                sessionsModel.resync()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Network-aware resync: watch the system default network while the paired shell is alive and
    // re-run the resync when a network becomes available while offline.
    androidx.compose.runtime.DisposableEffect(context) {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The check and resync are moved onto the composition's coroutine scope. That
                // scope is cancelled when AppShell leaves composition, so a late network callback
                // starts no resync.
                scope.launch {
                    if (sessionsModel.connectionState.value is ConnectionState.Offline) sessionsModel.resync()
                }
            }
        }
        // Watching the network is an optimization, not correctness: a failed registration must
        // never crash the sessions screen.
        val registered = runCatching {
            // If connectivityManager is null, the safe call returns null without throwing, so
            // registered is still true and the later unregister is a no-op through the same safe
            // call.
            connectivityManager?.registerDefaultNetworkCallback(callback)
        }.isSuccess
        onDispose {
            if (registered) runCatching { connectivityManager?.unregisterNetworkCallback(callback) }
        }
    }

    Box(modifier = Modifier) {
        SessionsScreen(
            terminal = { session ->
                key(session.sessionId) {
                    // Controller is created once per session id.
                    val controller = remember(session.sessionId) {
                        // canControl is read once, at creation. Because remember is keyed only on
                        // sessionId, a later change does not reach an existing controller.
                        model.createController(session, canControl = model.canControl)
                    }
                    // Keep the foreground service running while a terminal is shown; stop it and
                    // dispose the controller when it leaves the composition.
                    androidx.compose.runtime.DisposableEffect(controller) {
                        // Each start is matched by exactly one stop in this effect's disposer, one
                        // pair per controller.
                        TerminalForegroundService.start(context)
                        onDispose {
                            TerminalForegroundService.stop(context)
                            // The controller is disposed after the service stop. The controller is
                            // dropped together with its session key, so a new session id always
                            // gets a fresh controller.
                            controller.dispose()
                        }
                    }
                    TerminalScreen(
                        controller = controller,
                        active = hostOnline,
                        quickCommands = quickCommands,
                        hostName = catalog.activeHost?.name ?: "Mac",
                        sessionName = session.displayName,
                        onQuickCommandUsed = model::recordQuickCommandUse,
                    )
                }
            },
            onOpenSettings = { settingsOpen = true },
            onOpenHosts = { hostSheetOpen = true },
            onUnpaired = { settingsOpen = false },
            viewModel = sessionsModel,
        )

        // Declared after SessionsScreen in the Box, so it draws on top of the session list.
        if (settingsOpen) {
            SettingsScreen(
                versionName = BuildConfig.VERSION_NAME,
                versionCode = BuildConfig.VERSION_CODE,
                onClose = { settingsOpen = false },
            )
        }

        // Host switcher sheet — lists every paired Mac, switch / remove / pair.
        if (hostSheetOpen) {
            HostSwitcherSheet(
                catalog = catalog,
                connection = connection,
                hostOnline = hostOnline,
                onSelect = { hostId ->
                    model.selectHost(hostId)
                    hostSheetOpen = false
                },
                onRemove = { host ->
                    val countBefore = catalog.hosts.size
                    model.removeHost(host)
                    // Removing the last host closes the sheet.
                    if (countBefore <= 1) hostSheetOpen = false
                },
                onAdd = {
                    // Close the sheets, start adding another host, then open the pairing sheet.
                    hostSheetOpen = false
                    settingsOpen = false
                    model.beginAddingHost()
                    pairingOpen = true
                },
                onDismiss = { hostSheetOpen = false },
            )
        }

        // Pairing sheet — opened from the host switcher's "Pair a new Mac". Backed by saveable state
        // so it survives a config change.
        if (pairingOpen) {
            // onPaired only closes the sheet. Skipping also resets pairing, the same as the back
            // handler above.
            PairingScreen(
                onPaired = { pairingOpen = false },
                onClose = {
                    pairingOpen = false
                    model.resetPairing()
                },
            )
        }
    }
}

/**
 * The when has no else branch, so a new ThemeMode value fails to compile until it is mapped here.
 */
private fun ThemeMode.toUiMode(): UiThemeMode = when (this) {
    ThemeMode.SYSTEM -> UiThemeMode.SYSTEM
    ThemeMode.LIGHT -> UiThemeMode.LIGHT
    ThemeMode.DARK -> UiThemeMode.DARK
}
