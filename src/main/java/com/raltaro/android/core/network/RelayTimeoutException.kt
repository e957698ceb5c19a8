package com.raltaro.android.core.network

/** 请求超时，结果未知。 */
class RelayTimeoutException : Exception("请求超时，结果未知")
