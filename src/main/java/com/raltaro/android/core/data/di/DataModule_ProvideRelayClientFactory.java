/*
 * Produces the RelayClient that RemoteRepository uses by combining the OkHttpClient and Json
 * bindings in DataModule's provideRelayClient. The relay therefore shares its HTTP client and
 * serializer with the pairing and push code, which take the same two bindings.
 */
package com.raltaro.android.core.data.di;

import com.raltaro.android.core.network.RelayClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

public final class DataModule_ProvideRelayClientFactory implements Factory<RelayClient> {
  private final Provider<OkHttpClient> httpClientProvider;

  private final Provider<Json> jsonProvider;

  public DataModule_ProvideRelayClientFactory(Provider<OkHttpClient> httpClientProvider,
      Provider<Json> jsonProvider) {
    this.httpClientProvider = httpClientProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public RelayClient get() {
    // Both providers are resolved only when get() runs, so a RelayClient is never built unless
    // something asks for one.
    return provideRelayClient(httpClientProvider.get(), jsonProvider.get());
  }

  public static DataModule_ProvideRelayClientFactory create(
      Provider<OkHttpClient> httpClientProvider, Provider<Json> jsonProvider) {
    return new DataModule_ProvideRelayClientFactory(httpClientProvider, jsonProvider);
  }

  public static RelayClient provideRelayClient(OkHttpClient httpClient, Json json) {
    // The null check means provideRelayClient must return an instance.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideRelayClient(httpClient, json));
  }
}
