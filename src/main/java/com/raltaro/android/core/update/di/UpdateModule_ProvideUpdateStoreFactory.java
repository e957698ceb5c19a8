/*
 * Adapts UpdateModule.provideUpdateStore into a Dagger factory. get reads the Preferences
 * DataStore from its provider and passes it to the module, which returns the UpdateStore.
 */
package com.raltaro.android.core.update.di;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import com.raltaro.android.core.update.UpdateStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UpdateModule_ProvideUpdateStoreFactory implements Factory<UpdateStore> {
  private final Provider<DataStore<Preferences>> dataStoreProvider;

  public UpdateModule_ProvideUpdateStoreFactory(
      Provider<DataStore<Preferences>> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public UpdateStore get() {
    // The DataStore is resolved anew on each call, so a new UpdateStore wraps whatever instance
    // the provider returns.
    return provideUpdateStore(dataStoreProvider.get());
  }

  public static UpdateModule_ProvideUpdateStoreFactory create(
      Provider<DataStore<Preferences>> dataStoreProvider) {
    return new UpdateModule_ProvideUpdateStoreFactory(dataStoreProvider);
  }

  public static UpdateStore provideUpdateStore(DataStore<Preferences> dataStore) {
    // If the module returns null, checkNotNullFromProvides throws here instead of handing null to
    // dependents.
    return Preconditions.checkNotNullFromProvides(UpdateModule.INSTANCE.provideUpdateStore(dataStore));
  }
}
