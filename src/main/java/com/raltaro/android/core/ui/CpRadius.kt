/*
 * Holds corner radius sizes as plain integer constants, named by element or size step.
 */
package com.raltaro.android.core.ui

/** 圆角。 */
object CpRadius {
    /**
     * Corner radius for input fields.
     */
    const val input = 16
    /** 底部弹层圆角。 */
    const val sheet = 22
    const val large = 15
    const val medium = 13
    const val small = 10
    const val md = 12
    const val xs = 9
}
