/*
 * Supplies a DeviceIdentityStore by taking a SecureStore from its provider each time get() runs
 * and passing it to DataModule's provideDeviceIdentityStore. The identity store is therefore built
 * on top of whatever SecureStore the graph binds.
 */
package com.raltaro.android.core.data.di;

import com.raltaro.android.core.data.security.DeviceIdentityStore;
import com.raltaro.android.core.data.security.SecureStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DataModule_ProvideDeviceIdentityStoreFactory implements Factory<DeviceIdentityStore> {
  private final Provider<SecureStore> secureStoreProvider;

  public DataModule_ProvideDeviceIdentityStoreFactory(Provider<SecureStore> secureStoreProvider) {
    this.secureStoreProvider = secureStoreProvider;
  }

  @Override
  public DeviceIdentityStore get() {
    // The SecureStore is resolved here, not in the constructor, so creating the factory builds
    // nothing.
    return provideDeviceIdentityStore(secureStoreProvider.get());
  }

  public static DataModule_ProvideDeviceIdentityStoreFactory create(
      Provider<SecureStore> secureStoreProvider) {
    return new DataModule_ProvideDeviceIdentityStoreFactory(secureStoreProvider);
  }

  public static DeviceIdentityStore provideDeviceIdentityStore(SecureStore secureStore) {
    // checkNotNullFromProvides throws if the module method returns null, so consumers never
    // receive a null store.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideDeviceIdentityStore(secureStore));
  }
}
