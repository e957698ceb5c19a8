/*
 * Supplies app-wide singletons to Hilt's application component. The shared Json and OkHttpClient
 * feed RelayClient, and one SecureStore, built on the application context, backs both
 * PairedHostStore and DeviceIdentityStore. A preferences DataStore is kept separately in its own
 * file. Because every provider is @Singleton, each consumer receives the same instance.
 */
package com.raltaro.android.core.data.di

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile

import com.raltaro.android.core.data.pairing.PairedHostStore
import com.raltaro.android.core.data.security.DeviceIdentityStore
import com.raltaro.android.core.data.security.SecureStore
import com.raltaro.android.core.network.RelayClient
import com.raltaro.android.core.protocol.protocolJson

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import java.util.concurrent.TimeUnit

import javax.inject.Singleton

import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
object DataModule {
    /**
     * Reuses the protocol's shared Json configuration, so RelayClient and PairedHostStore use
     * identical serialization settings.
     */
    @Provides
    @Singleton
    fun provideJson(): Json = protocolJson

    /** Read and call timeouts are disabled (`0`) for the long-lived relay connection. */
    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .build()

    /**
     * RelayClient receives the client above, which has no read or call timeout and sends 15-second
     * pings.
     */
    @Provides
    @Singleton
    fun provideRelayClient(httpClient: OkHttpClient, json: Json): RelayClient =
        RelayClient(httpClient, json)

    @Provides
    @Singleton
    fun provideSecureStore(@ApplicationContext context: Context): SecureStore =
        SecureStore(context)

    /**
     * Shares the single SecureStore with DeviceIdentityStore.
     */
    @Provides
    @Singleton
    fun providePairedHostStore(secureStore: SecureStore, json: Json): PairedHostStore =
        PairedHostStore(secureStore, json)

    @Provides
    @Singleton
    fun provideDeviceIdentityStore(secureStore: SecureStore): DeviceIdentityStore =
        DeviceIdentityStore(secureStore)

    @Provides
    @Singleton
    fun providePreferencesDataStore(@ApplicationContext context: Context): DataStore<Preferences> =
        PreferenceDataStoreFactory.create {
            context.preferencesDataStoreFile("raltaro")
        }
}
