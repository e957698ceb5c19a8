/*
 * Builds a PairedHostStore from two bindings, a SecureStore and the Json instance, through
 * DataModule's providePairedHostStore. The factory keeps only the two providers and resolves both
 * each time get() runs. Pairing data is therefore stored through the same SecureStore that the
 * identity store uses.
 */
package com.raltaro.android.core.data.di;

import com.raltaro.android.core.data.pairing.PairedHostStore;
import com.raltaro.android.core.data.security.SecureStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

public final class DataModule_ProvidePairedHostStoreFactory implements Factory<PairedHostStore> {
  private final Provider<SecureStore> secureStoreProvider;

  private final Provider<Json> jsonProvider;

  public DataModule_ProvidePairedHostStoreFactory(Provider<SecureStore> secureStoreProvider,
      Provider<Json> jsonProvider) {
    this.secureStoreProvider = secureStoreProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public PairedHostStore get() {
    // The SecureStore is resolved before Json, matching the parameter order of
    // providePairedHostStore.
    return providePairedHostStore(secureStoreProvider.get(), jsonProvider.get());
  }

  public static DataModule_ProvidePairedHostStoreFactory create(
      Provider<SecureStore> secureStoreProvider, Provider<Json> jsonProvider) {
    return new DataModule_ProvidePairedHostStoreFactory(secureStoreProvider, jsonProvider);
  }

  public static PairedHostStore providePairedHostStore(SecureStore secureStore, Json json) {
    // A null result from the module method throws here instead of reaching PairingRepository.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.providePairedHostStore(secureStore, json));
  }
}
