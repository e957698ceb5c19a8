/*
 * A Dagger Factory for the preferences DataStore: get reads a Context from the provider on every
 * call and passes it to DataModule's provider method. The static create and
 * providePreferencesDataStore let a component build the factory, or call the provider method,
 * without an instance.
 */
package com.raltaro.android.core.data.di;

import android.content.Context;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * The factory dagger-compiler expects beside DataModule for providePreferencesDataStore; DataModule
 * is Kotlin, so the processor over the Java sources cannot write it.
 */
public final class DataModule_ProvidePreferencesDataStoreFactory implements Factory<DataStore<Preferences>> {
  private final Provider<Context> contextProvider;

  public DataModule_ProvidePreferencesDataStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DataStore<Preferences> get() {
    return providePreferencesDataStore(contextProvider.get());
  }

  public static DataModule_ProvidePreferencesDataStoreFactory create(Provider<Context> contextProvider) {
    return new DataModule_ProvidePreferencesDataStoreFactory(contextProvider);
  }

  public static DataStore<Preferences> providePreferencesDataStore(Context context) {
    // Dagger's check throws a NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.providePreferencesDataStore(context));
  }
}
