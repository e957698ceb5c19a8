package com.raltaro.android.core.network

/** 终端端到端加密校验失败。 */
class E2eeValidationException : Exception("终端加密校验失败，请重新配对")
