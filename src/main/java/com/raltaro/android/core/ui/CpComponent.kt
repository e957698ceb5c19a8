package com.raltaro.android.core.ui

/**
 * 组件尺寸。
 */
object CpComponent {
    /** 主按钮高度。 */
    const val buttonHeight = 52
    /** "发送"按钮尺寸。 */
    const val sendSize = 52
    /** 辅助键单键高度。 */
    const val keycapHeight = 44
    /** 通用图标按钮点击区域。 */
    const val iconButton = 44
    /** 会话行高度。 */
    const val sessionRowHeight = 62
    /** 设定列表行高度。 */
    const val settingsRowHeight = 56

    /** 输入框单行最小高度。 */
    const val promptMinHeight = 52
    /** 输入框多行最大高度。 */
    const val promptMaxHeight = 120
}
