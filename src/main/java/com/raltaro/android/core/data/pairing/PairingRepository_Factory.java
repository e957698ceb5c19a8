/*
 * Assembles a PairingRepository from four bindings: the HTTP client, the device identity store,
 * the paired-host store and Json. The two stores both come from DataModule factories backed by
 * SecureStore, so building this repository also resolves the secure-storage chain. PushRegistrar
 * and RemoteRepository both depend on this repository.
 */
package com.raltaro.android.core.data.pairing;

import com.raltaro.android.core.data.security.DeviceIdentityStore;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

public final class PairingRepository_Factory implements Factory<PairingRepository> {
  private final Provider<OkHttpClient> httpClientProvider;

  private final Provider<DeviceIdentityStore> identityStoreProvider;

  private final Provider<PairedHostStore> hostStoreProvider;

  private final Provider<Json> jsonProvider;

  public PairingRepository_Factory(Provider<OkHttpClient> httpClientProvider,
      Provider<DeviceIdentityStore> identityStoreProvider,
      Provider<PairedHostStore> hostStoreProvider, Provider<Json> jsonProvider) {
    this.httpClientProvider = httpClientProvider;
    this.identityStoreProvider = identityStoreProvider;
    this.hostStoreProvider = hostStoreProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public PairingRepository get() {
    // The four providers are resolved only here, one after another in constructor order. A failure
    // in any of them, such as a null from a store provider, stops the repository from being built.
    return newInstance(httpClientProvider.get(), identityStoreProvider.get(), hostStoreProvider.get(), jsonProvider.get());
  }

  public static PairingRepository_Factory create(Provider<OkHttpClient> httpClientProvider,
      Provider<DeviceIdentityStore> identityStoreProvider,
      Provider<PairedHostStore> hostStoreProvider, Provider<Json> jsonProvider) {
    return new PairingRepository_Factory(httpClientProvider, identityStoreProvider, hostStoreProvider, jsonProvider);
  }

  public static PairingRepository newInstance(OkHttpClient httpClient,
      DeviceIdentityStore identityStore, PairedHostStore hostStore, Json json) {
    // The arguments go straight into the constructor without any checks.
    return new PairingRepository(httpClient, identityStore, hostStore, json);
  }
}
