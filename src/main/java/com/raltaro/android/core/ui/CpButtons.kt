package com.raltaro.android.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 主按钮：强调色底，整行宽。 */
@Composable
fun CpPrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val c = cpColors()
    CpButton(text, onClick, modifier, enabled, container = c.accent, content = c.accentInk, border = null)
}

/** 次按钮：浅底描边。 */
@Composable
fun CpSecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val c = cpColors()
    CpButton(text, onClick, modifier, enabled, container = c.surface2, content = c.fg, border = c.line)
}

/** 危险操作按钮：红字红框。 */
@Composable
fun CpDangerButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val c = cpColors()
    CpButton(text, onClick, modifier, enabled, container = c.surface2, content = c.danger, border = c.dangerLine)
}

/**
 * A disabled button is drawn faded and ignores taps.
 */
@Composable
private fun CpButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    container: Color,
    content: Color,
    border: Color?,
) {
    val shape = RoundedCornerShape(CpRadius.large.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(CpComponent.buttonHeight.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(shape)
            .background(container)
            .then(if (border != null) Modifier.border(1.dp, border, shape) else Modifier)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = content, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
