/*
 * Builds AppViewModel instances for dependency injection. The factory stores four providers and
 * does not call them until get() runs. get() then asks each provider for one value and passes the
 * four values, in constructor order, through newInstance to the AppViewModel constructor.
 */
package com.raltaro.android;

import com.raltaro.android.core.data.pairing.PairingRepository;
import com.raltaro.android.core.data.quickcommands.QuickCommandRepository;
import com.raltaro.android.core.data.settings.SettingsRepository;
import com.raltaro.android.feature.terminal.TerminalControllerFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each instance holds its providers for its whole life, so every get() call asks the providers
 * again instead of reusing earlier results.
 */
public final class AppViewModel_Factory implements Factory<AppViewModel> {
  private final Provider<PairingRepository> pairingRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<QuickCommandRepository> quickCommandRepositoryProvider;

  private final Provider<TerminalControllerFactory> controllerFactoryProvider;

  public AppViewModel_Factory(Provider<PairingRepository> pairingRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<QuickCommandRepository> quickCommandRepositoryProvider,
      Provider<TerminalControllerFactory> controllerFactoryProvider) {
    this.pairingRepositoryProvider = pairingRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.quickCommandRepositoryProvider = quickCommandRepositoryProvider;
    this.controllerFactoryProvider = controllerFactoryProvider;
  }

  @Override
  public AppViewModel get() {
    // The argument order must match AppViewModel's constructor parameters. Because newInstance
    // always calls new, every call returns a distinct AppViewModel.
    return newInstance(pairingRepositoryProvider.get(), settingsRepositoryProvider.get(), quickCommandRepositoryProvider.get(), controllerFactoryProvider.get());
  }

  /**
   * Does the same as the constructor and only stores the providers.
   */
  public static AppViewModel_Factory create(
      Provider<PairingRepository> pairingRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<QuickCommandRepository> quickCommandRepositoryProvider,
      Provider<TerminalControllerFactory> controllerFactoryProvider) {
    return new AppViewModel_Factory(pairingRepositoryProvider, settingsRepositoryProvider, quickCommandRepositoryProvider, controllerFactoryProvider);
  }

  /**
   * Builds from dependencies that are already resolved, bypassing the providers. get() routes
   * through here, so construction happens in one place.
   */
  public static AppViewModel newInstance(PairingRepository pairingRepository,
      SettingsRepository settingsRepository, QuickCommandRepository quickCommandRepository,
      TerminalControllerFactory controllerFactory) {
    return new AppViewModel(pairingRepository, settingsRepository, quickCommandRepository, controllerFactory);
  }
}
