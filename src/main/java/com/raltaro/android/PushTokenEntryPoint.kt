package com.raltaro.android

import com.raltaro.android.core.data.push.PushRegistrar
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Reaches the singleton PushRegistrar from code Hilt does not inject: the application at start-up
 * and the push SDK's token callback (onUmengToken).
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface PushTokenEntryPoint {
    fun pushRegistrar(): PushRegistrar
}
