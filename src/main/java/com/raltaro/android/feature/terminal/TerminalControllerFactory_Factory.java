/*
 * Creates TerminalControllerFactory instances for Dagger from an Android Context, a
 * RemoteRepository, a RelayClient and a SettingsRepository, each held behind a Provider. get
 * resolves every provider anew and hands the values to newInstance, which calls the
 * TerminalControllerFactory constructor directly. create is the static entry point that captures
 * the four providers.
 */
package com.raltaro.android.feature.terminal;

import android.content.Context;

import com.raltaro.android.core.data.session.RemoteRepository;
import com.raltaro.android.core.data.settings.SettingsRepository;
import com.raltaro.android.core.network.RelayClient;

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
public final class TerminalControllerFactory_Factory implements Factory<TerminalControllerFactory> {
  // The Context is resolved only when get runs, like the other three dependencies, so nothing is
  // held until then.
  private final Provider<Context> contextProvider;

  private final Provider<RemoteRepository> repositoryProvider;

  private final Provider<RelayClient> relayProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public TerminalControllerFactory_Factory(Provider<Context> contextProvider,
      Provider<RemoteRepository> repositoryProvider, Provider<RelayClient> relayProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
    this.relayProvider = relayProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  @Override
  public TerminalControllerFactory get() {
    // Each call asks all four providers again, so the result shares or differs in dependencies
    // according to each provider's own scoping.
    return newInstance(contextProvider.get(), repositoryProvider.get(), relayProvider.get(), settingsRepositoryProvider.get());
  }

  public static TerminalControllerFactory_Factory create(Provider<Context> contextProvider,
      Provider<RemoteRepository> repositoryProvider, Provider<RelayClient> relayProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new TerminalControllerFactory_Factory(contextProvider, repositoryProvider, relayProvider, settingsRepositoryProvider);
  }

  // Parameter order is context, repository, relay, settings, matching the constructor this
  // forwards to.
  public static TerminalControllerFactory newInstance(Context context,
      RemoteRepository repository, RelayClient relay, SettingsRepository settingsRepository) {
    return new TerminalControllerFactory(context, repository, relay, settingsRepository);
  }
}
