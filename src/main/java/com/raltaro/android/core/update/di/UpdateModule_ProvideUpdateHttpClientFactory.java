/*
 * Exposes UpdateModule.provideUpdateHttpClient as a factory with no inputs. Because it holds no
 * state, create always returns one shared instance kept in InstanceHolder.
 */
package com.raltaro.android.core.update.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class UpdateModule_ProvideUpdateHttpClientFactory implements Factory<OkHttpClient> {
  @Override
  public OkHttpClient get() {
    // Calls the module method on every get, so reuse of one OkHttpClient depends on the binding's
    // scope.
    return provideUpdateHttpClient();
  }

  public static UpdateModule_ProvideUpdateHttpClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClient provideUpdateHttpClient() {
    return Preconditions.checkNotNullFromProvides(UpdateModule.INSTANCE.provideUpdateHttpClient());
  }

  /**
   * The holder class delays creating the shared factory until create first touches it, and JVM
   * class initialization makes that happen once.
   */
  private static final class InstanceHolder {
    private static final UpdateModule_ProvideUpdateHttpClientFactory INSTANCE = new UpdateModule_ProvideUpdateHttpClientFactory();
  }
}
