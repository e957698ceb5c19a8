/*
 * Exposes UpdateModule.provideUpdateClient as a Dagger factory. get takes an OkHttpClient from its
 * provider, hands it to the module singleton, then rejects a null result.
 */
package com.raltaro.android.core.update.di;

import com.raltaro.android.core.update.UpdateClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class UpdateModule_ProvideUpdateClientFactory implements Factory<UpdateClient> {
  private final Provider<OkHttpClient> httpClientProvider;

  public UpdateModule_ProvideUpdateClientFactory(Provider<OkHttpClient> httpClientProvider) {
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public UpdateClient get() {
    return provideUpdateClient(httpClientProvider.get());
  }

  public static UpdateModule_ProvideUpdateClientFactory create(
      Provider<OkHttpClient> httpClientProvider) {
    return new UpdateModule_ProvideUpdateClientFactory(httpClientProvider);
  }

  public static UpdateClient provideUpdateClient(OkHttpClient httpClient) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a missing client fails at injection time instead of at its first use.
    return Preconditions.checkNotNullFromProvides(UpdateModule.INSTANCE.provideUpdateClient(httpClient));
  }
}
