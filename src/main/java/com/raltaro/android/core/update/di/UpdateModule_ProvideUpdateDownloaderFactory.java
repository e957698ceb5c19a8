/*
 * Produces an UpdateDownloader through UpdateModule.provideUpdateDownloader, passing it a Context
 * and an OkHttpClient taken from two providers on each get call.
 */
package com.raltaro.android.core.update.di;

import android.content.Context;

import com.raltaro.android.core.update.UpdateDownloader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class UpdateModule_ProvideUpdateDownloaderFactory implements Factory<UpdateDownloader> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  public UpdateModule_ProvideUpdateDownloaderFactory(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider) {
    this.contextProvider = contextProvider;
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public UpdateDownloader get() {
    // The Context is resolved before the HTTP client, and both are fetched again on every call, so
    // any sharing between downloaders comes from how those bindings are scoped.
    return provideUpdateDownloader(contextProvider.get(), httpClientProvider.get());
  }

  public static UpdateModule_ProvideUpdateDownloaderFactory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpClientProvider) {
    return new UpdateModule_ProvideUpdateDownloaderFactory(contextProvider, httpClientProvider);
  }

  public static UpdateDownloader provideUpdateDownloader(Context context, OkHttpClient httpClient) {
    // A null from the module method is turned into a NullPointerException by
    // checkNotNullFromProvides instead of being injected.
    return Preconditions.checkNotNullFromProvides(UpdateModule.INSTANCE.provideUpdateDownloader(context, httpClient));
  }
}
