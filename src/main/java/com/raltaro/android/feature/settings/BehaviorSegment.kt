/*
 * Draws a stateless three-way selector for QuickCommandBehavior. The caller passes in the current
 * value and gets taps back through onSelect, so the highlight moves only when the caller feeds a
 * new behavior back in. A caption above the row and a hint below it frame the options, and every
 * color comes from the theme palette returned by cpColors.
 */
package com.raltaro.android.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltaro.android.core.data.quickcommands.QuickCommandBehavior
import com.raltaro.android.core.ui.cpColors

// Segmented control that picks the behavior run after a quick command
// is tapped, with its option labels and the hint text beneath it.
@Composable
fun BehaviorSegment(
    behavior: QuickCommandBehavior,
    onSelect: (QuickCommandBehavior) -> Unit
) {
    val colors = cpColors()
    // The order of this list sets the left-to-right order of the segments. Any
    // QuickCommandBehavior value left out of it cannot be picked from this control.
    val options = listOf(
        QuickCommandBehavior.EXECUTE to "直接执行",
        QuickCommandBehavior.INSERT to "填入输入框",
        QuickCommandBehavior.INPUT to "仅输入"
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "点击后的行为",
            color = colors.fg3,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surface2, RoundedCornerShape(10.dp))
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            options.forEach { (value, label) ->
                val selected = value == behavior
                // weight(1f) gives each of the three segments an equal share of the row width,
                // with 4.dp gaps between them.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(40.dp)
                        .background(
                            if (selected) colors.segOn else Color.Transparent,
                            RoundedCornerShape(9.dp)
                        )
                        .then(
                            if (selected) {
                                // The border is added only for the selected segment. It uses the
                                // same 9.dp radius as the fill, a little tighter than the row's
                                // 10.dp corners, so it sits inside the 4.dp padding.
                                Modifier.border(
                                    1.5.dp,
                                    colors.accentText,
                                    RoundedCornerShape(9.dp)
                                )
                            } else {
                                // For an unselected segment, then() gets the empty Modifier, which
                                // leaves the chain unchanged.
                                Modifier
                            }
                        )
                        .clickable { onSelect(value) },
                    contentAlignment = Alignment.Center
                ) {
                    // Selected labels switch to the brighter fg color and SemiBold weight, so the
                    // choice shows even without the fill.
                    Text(
                        text = label,
                        color = if (selected) colors.fg else colors.fg2,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        }
        // This hint covers only the INPUT option. It says the command is written into the remote
        // terminal without pressing Enter, which is useful for triggering completion or command
        // hints.
        Text(
            text = "「仅输入」会把命令写进远端终端但不回车，用于触发补全或命令提示。",
            color = colors.fg3,
            fontSize = 12.5.sp
        )
    }
}
