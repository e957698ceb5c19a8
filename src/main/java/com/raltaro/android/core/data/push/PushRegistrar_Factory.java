/*
 * Builds a PushRegistrar from the HTTP client, the PairingRepository, Json and the Android
 * Context. Because it needs a PairingRepository, each get() also resolves everything that
 * repository needs, including both SecureStore-backed stores.
 */
package com.raltaro.android.core.data.push;

import android.content.Context;

import com.raltaro.android.core.data.pairing.PairingRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

public final class PushRegistrar_Factory implements Factory<PushRegistrar> {
  private final Provider<OkHttpClient> httpClientProvider;

  private final Provider<PairingRepository> pairingProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<Context> contextProvider;

  public PushRegistrar_Factory(Provider<OkHttpClient> httpClientProvider,
      Provider<PairingRepository> pairingProvider, Provider<Json> jsonProvider,
      Provider<Context> contextProvider) {
    this.httpClientProvider = httpClientProvider;
    this.pairingProvider = pairingProvider;
    this.jsonProvider = jsonProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public PushRegistrar get() {
    // The pairing provider is the most costly input to resolve. Its factory builds the whole
    // pairing and storage chain unless the graph scopes PairingRepository.
    return newInstance(httpClientProvider.get(), pairingProvider.get(), jsonProvider.get(), contextProvider.get());
  }

  public static PushRegistrar_Factory create(Provider<OkHttpClient> httpClientProvider,
      Provider<PairingRepository> pairingProvider, Provider<Json> jsonProvider,
      Provider<Context> contextProvider) {
    return new PushRegistrar_Factory(httpClientProvider, pairingProvider, jsonProvider, contextProvider);
  }

  public static PushRegistrar newInstance(OkHttpClient httpClient, PairingRepository pairing,
      Json json, Context context) {
    // The parameter order here must match the PushRegistrar constructor. Only the types keep the
    // arguments from being swapped.
    return new PushRegistrar(httpClient, pairing, json, context);
  }
}
