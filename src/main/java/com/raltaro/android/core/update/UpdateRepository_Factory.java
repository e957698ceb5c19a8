/*
 * Builds UpdateRepository objects for Dagger by taking one value from each of four providers and
 * passing them to the repository constructor. get asks every provider again on each call and keeps
 * nothing, so whether two repositories share a client, store or downloader depends on how those
 * bindings are scoped, not on this class.
 */
package com.raltaro.android.core.update;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UpdateRepository_Factory implements Factory<UpdateRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<UpdateClient> clientProvider;

  private final Provider<UpdateStore> storeProvider;

  private final Provider<UpdateDownloader> downloaderProvider;

  public UpdateRepository_Factory(Provider<Context> contextProvider,
      Provider<UpdateClient> clientProvider, Provider<UpdateStore> storeProvider,
      Provider<UpdateDownloader> downloaderProvider) {
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
    this.storeProvider = storeProvider;
    this.downloaderProvider = downloaderProvider;
  }

  @Override
  public UpdateRepository get() {
    // Providers are read in the order context, client, store, downloader, and a fresh repository
    // is constructed on every call.
    return newInstance(contextProvider.get(), clientProvider.get(), storeProvider.get(), downloaderProvider.get());
  }

  public static UpdateRepository_Factory create(Provider<Context> contextProvider,
      Provider<UpdateClient> clientProvider, Provider<UpdateStore> storeProvider,
      Provider<UpdateDownloader> downloaderProvider) {
    return new UpdateRepository_Factory(contextProvider, clientProvider, storeProvider, downloaderProvider);
  }

  /**
   * Lets callers that already hold the four dependencies build a repository without providers; the
   * Context goes into the appContext parameter unchanged.
   */
  public static UpdateRepository newInstance(Context appContext, UpdateClient client,
      UpdateStore store, UpdateDownloader downloader) {
    return new UpdateRepository(appContext, client, store, downloader);
  }
}
