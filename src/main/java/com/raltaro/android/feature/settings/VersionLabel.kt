/*
 * Shows the app version followed by an 8 dp gap and a chevron, all in fg3, in the same arrangement
 * as CommandCountLabel; for versionName 1.4 and versionCode 12 the text reads 1.4 (12).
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.raltaro.android.core.ui.CpColors

internal class VersionLabel(
    private val versionName: String,
    private val versionCode: Int,
    private val colors: CpColors,
) {
    /**
     * Emits its children straight into the caller's layout; it reads no State, so its text changes
     * only when a new instance with other values is used.
     */
    @Composable
    operator fun invoke() {
        Text(
            text = "$versionName ($versionCode)",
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
