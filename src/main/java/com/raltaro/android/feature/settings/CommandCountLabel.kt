/*
 * Renders a settings row's trailing content: the number of stored quick commands as small fg3
 * text, an 8 dp gap, then a chevron in the same tint. Reading commands.value inside invoke
 * subscribes this composable to that State, so the count redraws whenever the list changes.
 */
package com.raltaro.android.feature.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.raltaro.android.core.data.quickcommands.QuickCommand
import com.raltaro.android.core.ui.CpColors

internal class CommandCountLabel(
    private val colors: CpColors,
    private val commands: State<List<QuickCommand>>,
) {
    /**
     * Emits Text, Spacer and Icon with no Row of its own, so they line up only inside a horizontal
     * layout supplied by the caller.
     */
    @Composable
    operator fun invoke() {
        Text(
            text = commands.value.size.toString(),
            color = colors.fg3,
            fontSize = 12.5.sp,
        )
        Spacer(Modifier.width(8.dp))
        Icon(
            Icons.Outlined.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.fg3,
        )
    }
}
