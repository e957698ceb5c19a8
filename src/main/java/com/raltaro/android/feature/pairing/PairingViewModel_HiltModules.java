/*
 * Registers PairingViewModel with Hilt's view-model lookup. BindsModule puts the injected instance
 * into the ViewModel map under a lazy class key, and KeyModule records that key in the key set so
 * the class is recognized as injectable.
 */
package com.raltaro.android.feature.pairing;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PairingViewModel_HiltModules {
  private PairingViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PairingViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PairingViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PairingViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key's presence matters; the constant true is not read for meaning.
      return true;
    }
  }
}
