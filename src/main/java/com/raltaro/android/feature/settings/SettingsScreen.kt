/*
 * Shows app settings in a modal bottom sheet, reading theme and quick-command state from
 * SettingsViewModel and update progress from UpdateViewModel. Two saveable flags can replace the
 * whole sheet with the quick-command manager or the about screen, and clearing the flag brings the
 * sheet back. The theme row is drawn by AppearanceSegment, which reports the tapped mode back to
 * the view model. The remaining entries are built with SettingsRow. The update row's subtitle and
 * tap action both follow the current UpdateState.
 */
package com.raltaro.android.feature.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.raltaro.android.core.data.settings.ThemeMode
import com.raltaro.android.core.ui.CpComponent
import com.raltaro.android.core.ui.CpRadius
import com.raltaro.android.core.ui.cpColors
import com.raltaro.android.core.update.UpdateState
import com.raltaro.android.core.update.UpdateViewModel

/**
 * versionName and versionCode are only passed on to AboutScreen and the version label. onClose
 * runs both when the sheet is dismissed (swipe or scrim tap) and when the header close button is
 * tapped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    versionName: String,
    versionCode: Int,
    onClose: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    val colors = cpColors()
    val context = LocalContext.current
    // collectAsStateWithLifecycle gathers flow values only while the lifecycle is at least
    // STARTED, and each new value recomposes this screen.
    val theme by viewModel.theme.collectAsStateWithLifecycle()
    val commands by viewModel.commands.collectAsStateWithLifecycle()
    val hostOnline by viewModel.hostOnline.collectAsStateWithLifecycle()

    // This is a second, separate view model for the update flow, resolved from the same
    // ViewModelStoreOwner as the settings view model.
    val updateViewModel: UpdateViewModel = hiltViewModel()
    val updateState by updateViewModel.state.collectAsStateWithLifecycle()

    // rememberSaveable keeps an open sub-screen open across configuration changes and saved-state
    // restoration.
    var showCommands by rememberSaveable { mutableStateOf(false) }
    var showAbout by rememberSaveable { mutableStateOf(false) }

    // The early return swaps the sub-screen in place of the sheet, so the sheet is not composed at
    // all. When the flag is cleared, the sheet is composed again with a fresh sheet state. The
    // commands flag is checked before the about flag.
    if (showCommands) {
        QuickCommandManagerScreen(viewModel = viewModel, onClose = { showCommands = false })
        return
    }
    if (showAbout) {
        AboutScreen(versionName = versionName, buildNumber = versionCode, onClose = { showAbout = false })
        return
    }

    // skipPartiallyExpanded makes the sheet open straight to full expansion, with no half-open
    // resting state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = CpRadius.sheet.dp, topEnd = CpRadius.sheet.dp),
        containerColor = colors.surface,
        contentColor = colors.fg,
        dragHandle = {
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Custom drag handle: a 36×4 dp pill centred 8 dp below the sheet's top edge.
                Box(
                    modifier = Modifier
                        .size(width = 36.dp, height = 4.dp)
                        .background(colors.line, CircleShape),
                )
            }
        },
    ) {
        // The fixed 443 dp height includes the navigation-bar inset, because that padding comes
        // after height(). With a 48 dp inset, 443 − 48 − 56 (header) leaves 339 dp for the
        // scrolling list.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(443.dp)
                .navigationBarsPadding(),
        ) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .height(56.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "设置",
                    color = colors.fg,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The weighted spacer takes all free width, pushing the close button to the end of
                // the header.
                Spacer(Modifier.weight(1f))
                // Sized from CpComponent.iconButton, so the tap target is larger than the 20 dp
                // icon inside it.
                Box(
                    modifier = Modifier
                        .size(CpComponent.iconButton.dp)
                        .clickable(onClick = onClose),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = "关闭设置",
                        modifier = Modifier.size(20.dp),
                        tint = colors.fg2,
                    )
                }
            }
            // weight(1f) gives this column the height the header leaves over. Padding comes after
            // verticalScroll, so the 20 dp side padding scrolls with the content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
            ) {
                // Appearance
                Text(
                    text = "外观",
                    color = colors.fg3,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(8.dp))
                // Selection only changes once viewModel.theme emits the new mode, because the
                // highlighted segment is driven by the collected theme and not by local state.
                AppearanceSegment(
                    mode = theme,
                    onSelect = { mode -> viewModel.setTheme(mode) },
                )
                Spacer(Modifier.height(18.dp))

                // Quick commands
                SettingsRow(
                    title = "快捷命令",
                    subtitle = null,
                    onClick = { showCommands = true },
                    paddingTop = 0.dp,
                    paddingBottom = 0.dp,
                    content = {
                        CommandCountLabel(colors, rememberUpdatedState(commands))()
                    },
                )

                // Check update
                val updateSubtitle: String? = when (val s = updateState) {
                    is UpdateState.Checking -> "正在检查…"
                    is UpdateState.UpToDate -> "已是最新版本"
                    is UpdateState.Available -> "发现新版本 v" + s.manifest.version
                    is UpdateState.Downloading -> "正在下载更新"
                    is UpdateState.ReadyToInstall -> "更新已下载，等待安装"
                    is UpdateState.Installing -> "正在安装…"
                    is UpdateState.Failed -> "检查失败，点按重试"
                    else -> null
                }
                // States not listed in the when above leave the subtitle null, so the row shows
                // its title alone. On tap, a Checking state is ignored, so a second check is not
                // started while one runs. An Available state that has an artifact URL opens that
                // URL instead. Every other case, including Failed, calls checkNow().
                SettingsRow(
                    title = "检查更新",
                    subtitle = updateSubtitle,
                    onClick = {
                        val s = updateState
                        if (s is UpdateState.Checking) return@SettingsRow
                        if (s is UpdateState.Available) {
                            // The artifact and its URL are both optional. An Available state
                            // without a URL falls through to checkNow() like the other states.
                            val url = s.manifest.artifact?.url
                            if (url != null) {
                                // ACTION_VIEW with the artifact URL hands it to whichever app
                                // handles that URI, usually a browser or download handler.
                                val intent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(url),
                                )
                                // runCatching swallows a failed launch, for example when no app
                                // handles the URI. The return still runs, so a failed launch does
                                // not trigger a new check.
                                runCatching { context.startActivity(intent) }
                                return@SettingsRow
                            }
                        }
                        updateViewModel.checkNow()
                    },
                    content = { UpdateCheckIndicator(colors, rememberUpdatedState(updateState))() },
                    paddingTop = 18.dp,
                    paddingBottom = 0.dp,
                )

                // About
                SettingsRow(
                    title = "关于 RaltaRo",
                    subtitle = null,
                    onClick = { showAbout = true },
                    paddingTop = 0.dp,
                    paddingBottom = 24.dp,
                    content = {
                        VersionLabel(
                            versionName = versionName,
                            versionCode = versionCode,
                            colors = colors,
                        )()
                    },
                )
            }
        }
    }
}

/**
 * Draws three equal segments in a fixed order. The segment whose ThemeMode equals mode is
 * highlighted; if mode matches none of the three, nothing is highlighted.
 */
@Composable
private fun AppearanceSegment(
    mode: ThemeMode,
    onSelect: (ThemeMode) -> Unit,
) {
    val colors = cpColors()
    val options = listOf(
        ThemeMode.DARK to "深色",
        ThemeMode.LIGHT to "浅色",
        ThemeMode.SYSTEM to "跟随系统",
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface2, RoundedCornerShape(10.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each segment has weight(1f), so the three split the row's width equally after the 4 dp
        // gaps and 4 dp inner padding.
        options.forEach { (optionMode, label) ->
            val selected = optionMode == mode
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .background(
                        if (selected) colors.segOn else Color.Transparent,
                        RoundedCornerShape(9.dp),
                    )
                    .then(
                        if (selected) {
                            // Only the selected segment gets the 1.5 dp accent border, drawn with
                            // the same 9 dp shape as its background.
                            Modifier.border(
                                width = 1.5.dp,
                                color = colors.accentText,
                                shape = RoundedCornerShape(9.dp),
                            )
                        } else {
                            // The empty Modifier leaves the chain unchanged for unselected
                            // segments.
                            Modifier
                        }
                    )
                    .clickable { onSelect(optionMode) },
                contentAlignment = Alignment.Center,
            ) {
                // Selection changes both the text colour and the weight, so the choice stays
                // visible even where segOn is close to the track colour.
                Text(
                    text = label,
                    color = if (selected) colors.fg else colors.fg2,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * Shared layout for one settings entry: a title, an optional single-line subtitle, trailing
 * content and an optional divider. A null onClick makes the row not clickable. None of the calls
 * in this file pass showDivider, so each of their rows ends with a divider.
 */
@Composable
private fun SettingsRow(
    title: String,
    subtitle: String?,
    content: @Composable () -> Unit,
    onClick: (() -> Unit)?,
    showDivider: Boolean = true,
    paddingTop: Dp = 0.dp,
    paddingBottom: Dp = 0.dp,
) {
    val colors = cpColors()
    // clickable comes after heightIn, so the whole minimum-height row reacts to taps. The top and
    // bottom padding is added outside this modifier by the enclosing Column, so that padding is
    // not tappable.
    val rowModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = CpComponent.settingsRowHeight.dp)
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
    Column(Modifier.padding(top = paddingTop, bottom = paddingBottom)) {
        Row(
            modifier = rowModifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted text column takes whatever width the trailing content leaves. A long
            // subtitle is therefore cut to one line with an ellipsis instead of pushing the
            // content away.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = colors.fg,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
                // A null subtitle adds no second line, so the row keeps its single-line height.
                subtitle?.let {
                    Text(
                        text = it,
                        color = colors.fg3,
                        fontSize = 12.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Trailing content is measured at its own size and sits at the row's end, vertically
            // centred.
            content()
        }
        // The divider sits below the clickable row but inside the padded Column, so paddingBottom
        // puts space below the divider.
        if (showDivider) {
            HorizontalDivider(color = colors.lineSoft)
        }
    }
}
