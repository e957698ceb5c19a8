/*
 * Exposes DataModule's OkHttpClient to the graph, and the client needs no other bindings. As with
 * Json, create() returns one shared factory object held in a nested holder class.
 */
package com.raltaro.android.core.data.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class DataModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  @Override
  public OkHttpClient get() {
    return provideOkHttpClient();
  }

  public static DataModule_ProvideOkHttpClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * The factory caches nothing and calls DataModule again on each call. Any sharing of one client
   * comes from how the graph scopes this binding.
   */
  public static OkHttpClient provideOkHttpClient() {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideOkHttpClient());
  }

  private static final class InstanceHolder {
    private static final DataModule_ProvideOkHttpClientFactory INSTANCE = new DataModule_ProvideOkHttpClientFactory();
  }
}
