/*
 * Wires the update feature into Hilt's singleton graph. One OkHttpClient, qualified by the name
 * "update", is built once and shared by the update client and the downloader. The update store is
 * built from whatever preferences DataStore the graph supplies.
 */
package com.raltaro.android.core.update.di

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.raltaro.android.core.update.UpdateClient
import com.raltaro.android.core.update.UpdateDownloader
import com.raltaro.android.core.update.UpdateStore
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
object UpdateModule {

    /**
     * Connecting gives up after 15 seconds and each read waits up to 60 seconds. A zero call
     * timeout puts no limit on the whole call, so a long transfer is cut off only when a read
     * stalls.
     */
    @Provides
    @Singleton
    @Named("update")
    fun provideUpdateHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    @Provides
    @Singleton
    fun provideUpdateClient(@Named("update") httpClient: OkHttpClient): UpdateClient =
        UpdateClient(httpClient)

    @Provides
    @Singleton
    fun provideUpdateStore(dataStore: DataStore<Preferences>): UpdateStore =
        UpdateStore(dataStore)

    /**
     * Takes the same named client as provideUpdateClient, so both share its timeouts.
     */
    @Provides
    @Singleton
    fun provideUpdateDownloader(
        @ApplicationContext context: Context,
        @Named("update") httpClient: OkHttpClient,
    ): UpdateDownloader = UpdateDownloader(context, httpClient)
}
