/*
 * Chooses between two trailing widgets by the current update state, reading updateState.value
 * during composition so any change to the State recomposes it.
 */
package com.raltaro.android.feature.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.raltaro.android.core.ui.CpColors
import com.raltaro.android.core.update.UpdateState

/**
 * Trailing content: a spinner while an update check runs, a chevron otherwise.
 */
internal class UpdateCheckIndicator(
    private val colors: CpColors,
    private val updateState: State<UpdateState>,
) {
    @Composable
    operator fun invoke() {
        // Only Checking shows the spinner; every other UpdateState value falls through to the
        // chevron.
        if (updateState.value is UpdateState.Checking) {
            // Sized 14 dp with a 2 dp stroke, slightly smaller than the 16 dp chevron it replaces,
            // and tinted with accentText rather than fg3 so the running check stands out.
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = colors.accentText,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                Icons.Outlined.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.fg3,
            )
        }
    }
}
