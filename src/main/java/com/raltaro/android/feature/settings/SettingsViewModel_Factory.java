/*
 * Builds SettingsViewModel instances for Dagger from four providers: one each for
 * SettingsRepository, QuickCommandRepository, PairingRepository and RemoteRepository. create wraps
 * the providers once. get resolves all four on every call and passes them, in that order, to the
 * SettingsViewModel constructor, so each call yields a new view model. newInstance makes the same
 * constructor call for callers that already hold the repositories.
 */
package com.raltaro.android.feature.settings;

import com.raltaro.android.core.data.pairing.PairingRepository;
import com.raltaro.android.core.data.quickcommands.QuickCommandRepository;
import com.raltaro.android.core.data.session.RemoteRepository;
import com.raltaro.android.core.data.settings.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  // The factory keeps providers rather than resolved values, so no repository is looked up until
  // get runs.
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<QuickCommandRepository> quickCommandRepositoryProvider;

  private final Provider<PairingRepository> pairingRepositoryProvider;

  private final Provider<RemoteRepository> remoteRepositoryProvider;

  public SettingsViewModel_Factory(Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<QuickCommandRepository> quickCommandRepositoryProvider,
      Provider<PairingRepository> pairingRepositoryProvider,
      Provider<RemoteRepository> remoteRepositoryProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.quickCommandRepositoryProvider = quickCommandRepositoryProvider;
    this.pairingRepositoryProvider = pairingRepositoryProvider;
    this.remoteRepositoryProvider = remoteRepositoryProvider;
  }

  @Override
  public SettingsViewModel get() {
    // The argument order follows the SettingsViewModel constructor. Since the four types differ, a
    // mismatch fails to compile rather than misrouting a dependency.
    return newInstance(settingsRepositoryProvider.get(), quickCommandRepositoryProvider.get(), pairingRepositoryProvider.get(), remoteRepositoryProvider.get());
  }

  public static SettingsViewModel_Factory create(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<QuickCommandRepository> quickCommandRepositoryProvider,
      Provider<PairingRepository> pairingRepositoryProvider,
      Provider<RemoteRepository> remoteRepositoryProvider) {
    return new SettingsViewModel_Factory(settingsRepositoryProvider, quickCommandRepositoryProvider, pairingRepositoryProvider, remoteRepositoryProvider);
  }

  // This skips the providers entirely, so it creates no dependencies of its own and uses exactly
  // the instances passed in.
  public static SettingsViewModel newInstance(SettingsRepository settingsRepository,
      QuickCommandRepository quickCommandRepository, PairingRepository pairingRepository,
      RemoteRepository remoteRepository) {
    return new SettingsViewModel(settingsRepository, quickCommandRepository, pairingRepository, remoteRepository);
  }
}
