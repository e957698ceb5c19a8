/*
 * Registers AppViewModel with Hilt's view-model lookup. BindsModule puts the instance into the
 * ViewModel map keyed by AppViewModel's class. KeyModule adds that same class key to the key set
 * that marks which view models Hilt may inject.
 */
package com.raltaro.android;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AppViewModel_HiltModules {
  private AppViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @LazyClassKey(AppViewModel.class)
    @HiltViewModelMap
    @IntoMap
    public abstract ViewModel binds(AppViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @LazyClassKey(AppViewModel.class)
    @HiltViewModelMap.KeySet
    @IntoMap
    public static boolean provide() {
      return true;
    }
  }
}
