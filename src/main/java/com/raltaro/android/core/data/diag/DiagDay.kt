package com.raltaro.android.core.data.diag

/**
 * @property day 文件日期（yyyy-MM-dd）。
 * @property bytes 文件大小（字节）。
 */
data class DiagDay(val day: String, val bytes: Long)
