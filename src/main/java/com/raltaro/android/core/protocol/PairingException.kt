package com.raltaro.android.core.protocol

/**
 * Lists the pairing failures; each case carries a fixed user-facing message, except Server, which
 * passes the server's own message through.
 */
sealed class PairingException(message: String) : Exception(message) {
    data object InvalidPayload : PairingException("不是有效的 RaltaRo 配对码")
    data object InvalidRelayUrl : PairingException("配对码中的远程连接地址无效")
    data class Server(val serverMessage: String) : PairingException(serverMessage)
    data object BadResponse : PairingException("远程连接返回了无法识别的响应")
}
