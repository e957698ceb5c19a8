/*
 * Hands out the Json instance by delegating to DataModule's provideJson. The factory has no
 * inputs, so create() always returns one shared factory object.
 */
package com.raltaro.android.core.data.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.serialization.json.Json;

public final class DataModule_ProvideJsonFactory implements Factory<Json> {
  @Override
  public Json get() {
    return provideJson();
  }

  public static DataModule_ProvideJsonFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Json provideJson() {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideJson());
  }

  /**
   * The holder class creates that factory only when create() first reads it, through one-time JVM
   * class initialization.
   */
  private static final class InstanceHolder {
    private static final DataModule_ProvideJsonFactory INSTANCE = new DataModule_ProvideJsonFactory();
  }
}
