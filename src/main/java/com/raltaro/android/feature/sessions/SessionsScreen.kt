package com.raltaro.android.feature.sessions

import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import com.raltaro.android.core.protocol.RemoteTerminalSession
import com.raltaro.android.core.ui.RaltaRoTheme
import com.raltaro.android.core.ui.UiThemeMode

// Entry point of the sessions feature: wraps the content in the app theme
// and resolves the view model.
@Composable
fun SessionsScreen(
    terminal: @Composable (RemoteTerminalSession) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenHosts: () -> Unit,
    onUnpaired: () -> Unit,
    viewModel: SessionsViewModel = hiltViewModel(),
) {
    // The theme mode is fixed to DARK here, so this screen never follows any other mode.
    RaltaRoTheme(UiThemeMode.DARK) {
        // Callers may pass their own view model; otherwise hiltViewModel() supplies one.
        SessionsContent(
            sessionContent = terminal,
            onOpenSettings = onOpenSettings,
            onOpenHosts = onOpenHosts,
            onUnpaired = onUnpaired,
            model = viewModel,
        )
    }
}
