/*
 * Holds a relay error code and turns it into user-facing text.
 */
package com.raltaro.android.core.network

/** relay 返回的远程错误。 */
class RelayRemoteError(val code: String, message: String) : Exception(message) {
    /**
     * Codes other than the two listed show the message, or a default text if it is null.
     */
    val userMessage: String
        get() = when (code) {
            "host_offline" -> "Mac 上的 RaltaRo 服务已离线"
            "host_delivery_failed" -> "暂时无法连接 Mac，请稍后重试"
            else -> message ?: "远程连接请求失败"
        }
}
