package com.raltaro.android.core.network

/** 在远程连接未就绪时发送请求。 */
class RelayDisconnectedException(message: String = "远程连接未就绪，请求未发送") : Exception(message)
