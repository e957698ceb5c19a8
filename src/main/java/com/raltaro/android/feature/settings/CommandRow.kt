/*
 * Draws one quick-command entry as a rounded card with three gestures: tapping opens the editor,
 * swiping left deletes, and dragging the handle reorders. The row only reports these through its
 * callbacks (onEdit, onDelete and onMove) and does not change the list itself. The drag handle
 * gets the row's current index, the last index, a pixel threshold and a remembered accumulator
 * through a getter and setter pair, so the reorder logic can keep its progress across
 * recompositions. Delete is triggered from the swipe state's confirmation callback, not from a
 * click.
 */
package com.raltaro.android.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltaro.android.core.data.quickcommands.QuickCommand
import com.raltaro.android.core.ui.cpColors

// CommandRow: a swipe-to-dismiss row with a drag handle, a title and a monospace command line.
@Composable
fun CommandRow(
    command: QuickCommand,
    index: Int,
    lastIndex: Int,
    modifier: Modifier = Modifier,
    onMove: (Int, Int) -> Unit,
    onDelete: () -> Unit,
    onEdit: () -> Unit,
) {
    // Theme colours read once per composition and shared by the background, card and text colours.
    val c = cpColors()
    // Wrapping index lets the handle's lambda always read the newest position, so a drag in
    // progress sees the new index after onMove reorders the list.
    val curIndex = rememberUpdatedState(index)
    // Density converts the dp step into pixels, and the result is recomputed on each composition.
    val density = LocalDensity.current
    // 拖拽步进阈值：76dp。
    val threshold = with(density) { 76.dp.toPx() }
    // Remembered without keys, so the drag accumulator survives recomposition for the life of this
    // row instance.
    val accum = remember { mutableFloatStateOf(0f) }
    // Swipe state whose confirmation callback decides whether a target value is accepted.
    val swipeState = rememberSwipeToDismissBoxState(
        confirmValueChange = remember(onDelete) {
            { value ->
                if (value == SwipeToDismissBoxValue.EndToStart) {
                    // The delete callback runs inside confirmation, before the box settles in the
                    // dismissed position.
                    onDelete()
                    // Returning true lets the state move to the dismissed value.
                    true
                } else {
                    // Any other target value is refused.
                    false
                }
            }
        },
    )

    // 侧滑删除：向左滑越过阈值即删除。
    // 只允许 EndToStart（向左）；删除回调用 remember 按 onDelete 缓存。
    SwipeToDismissBox(
        state = swipeState,
        enableDismissFromStartToEnd = false,
        enableDismissFromEndToStart = true,
        backgroundContent = {
            // 背景红底 + 居右垃圾桶
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(12.dp))
                    .background(c.danger),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The white icon sits at the right edge over the danger colour, so it shows as the
                // card slides left.
                Icon(
                    imageVector = Icons.Outlined.Delete,
                    contentDescription = "删除",
                    tint = Color.White,
                    modifier = Modifier.size(20.dp),
                )
            }
        },
        modifier = modifier,
    ) {
        // 卡片本体用不透明圆角背景；combinedClickable 让整条可点进编辑。
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(66.dp)
                .background(c.surface, RoundedCornerShape(13.dp))
                .combinedClickable(onClick = onEdit)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 拖拽句柄：拖动调整位置。
            Icon(
                imageVector = Icons.Outlined.DragHandle,
                contentDescription = "拖动排序",
                tint = c.fg3,
                modifier = Modifier
                    .size(24.dp)
                    .pointerInputReorder(
                        commandId = command.id,
                        currentIndex = { curIndex.value },
                        lastIndex = lastIndex,
                        threshold = threshold,
                        accum = { accum.floatValue },
                        setAccum = { accum.floatValue = it },
                        onMove = onMove,
                    ),
            )
            // This gap separates the drag handle from the text column.
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the column all the width left after the handle, so long text is cut
            // with an ellipsis and does not push the row wider.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // 标题 15.5sp、命令 13sp 等宽字体，均单行截断。
                Text(
                    text = command.title,
                    fontSize = 15.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = c.fg,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The raw command text uses the same dimmer fg3 colour as the handle, to mark it
                // as secondary to the title.
                Text(
                    text = command.command,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                    color = c.fg3,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
