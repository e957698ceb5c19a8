/*
 * Creates the SecureStore from the Android Context through DataModule's provideSecureStore. It
 * sits at the root of the storage chain, because both DeviceIdentityStore and PairedHostStore are
 * built from the store it returns.
 */
package com.raltaro.android.core.data.di;

import android.content.Context;

import com.raltaro.android.core.data.security.SecureStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DataModule_ProvideSecureStoreFactory implements Factory<SecureStore> {
  private final Provider<Context> contextProvider;

  public DataModule_ProvideSecureStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SecureStore get() {
    // The Context is requested on each get(), and this factory does not cache the store it builds.
    return provideSecureStore(contextProvider.get());
  }

  public static DataModule_ProvideSecureStoreFactory create(Provider<Context> contextProvider) {
    return new DataModule_ProvideSecureStoreFactory(contextProvider);
  }

  public static SecureStore provideSecureStore(Context context) {
    // A null store fails here with an exception instead of inside a dependent store.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideSecureStore(context));
  }
}
