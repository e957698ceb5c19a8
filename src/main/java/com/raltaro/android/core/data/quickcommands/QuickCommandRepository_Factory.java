/*
 * Builds a QuickCommandRepository from a Preferences DataStore and the Json instance. The
 * DataStore binding is not supplied by any DataModule factory shown, so it must be provided
 * elsewhere in the graph. This repository has no network or pairing inputs.
 */
package com.raltaro.android.core.data.quickcommands;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

public final class QuickCommandRepository_Factory implements Factory<QuickCommandRepository> {
  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private final Provider<Json> jsonProvider;

  public QuickCommandRepository_Factory(Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<Json> jsonProvider) {
    this.dataStoreProvider = dataStoreProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public QuickCommandRepository get() {
    // The DataStore provider is called on each get(). Several repositories reading one file rely
    // on that binding being a single shared instance.
    return newInstance(dataStoreProvider.get(), jsonProvider.get());
  }

  public static QuickCommandRepository_Factory create(
      Provider<DataStore<Preferences>> dataStoreProvider, Provider<Json> jsonProvider) {
    return new QuickCommandRepository_Factory(dataStoreProvider, jsonProvider);
  }

  public static QuickCommandRepository newInstance(DataStore<Preferences> dataStore, Json json) {
    // The constructor is called directly, with no null check.
    return new QuickCommandRepository(dataStore, json);
  }
}
