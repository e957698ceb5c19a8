package com.raltaro.android.core.network

/** Relay 连接失败。 */
class RelayConnectException(message: String) : Exception(message)
