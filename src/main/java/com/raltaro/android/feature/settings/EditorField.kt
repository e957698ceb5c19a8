/*
 * Renders a stateless settings input whose text is owned by the caller and updated only through
 * onValueChange. A non-null error both outlines the box in the danger colour and adds the message
 * below it. The placeholder and the typed text share one font choice so the hint sits where the
 * text will appear.
 */
package com.raltaro.android.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltaro.android.core.ui.cpColors

// Labelled text input with a placeholder and an optional error message below it.
@Composable
fun EditorField(
    label: String,
    error: String?,
    placeholder: String,
    value: String,
    onValueChange: (String) -> Unit,
    singleLine: Boolean,
    monospace: Boolean,
    minHeight: androidx.compose.ui.unit.Dp,
) {
    val colors = cpColors()
    // The 8dp gap sits only between children that are present, so without an error there is a
    // single gap, between the label and the box.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = colors.fg3, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
        // The Box stacks its children at the same origin, drawing the placeholder underneath the
        // text field inside the same padding; the border is added through then only for a non-null
        // error.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = minHeight)
                .background(colors.surface2, RoundedCornerShape(12.dp))
                .then(if (error != null) Modifier.border(1.dp, colors.danger, RoundedCornerShape(12.dp)) else Modifier)
                .padding(horizontal = 14.dp, vertical = 12.dp)
        ) {
            // Any character, including a space, hides the placeholder.
            if (value.isEmpty()) {
                Text(
                    text = placeholder,
                    color = colors.fg3,
                    fontSize = 16.sp,
                    fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default,
                )
            }
            // The field draws no background of its own and shows whatever value is passed in, so
            // edits appear only if the caller feeds the new text back.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = singleLine,
                textStyle = TextStyle(
                    color = colors.fg,
                    fontSize = 16.sp,
                    fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default,
                ),
                cursorBrush = SolidColor(colors.accent),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (error != null) {
            Text(error, color = colors.danger, fontSize = 12.5.sp)
        }
    }
}
