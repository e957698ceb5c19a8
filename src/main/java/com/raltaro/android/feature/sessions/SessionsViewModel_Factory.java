/*
 * Builds SessionsViewModel from three dependencies, a Context, a RemoteRepository and a
 * PairingRepository, each taken from its own provider when get runs.
 */
package com.raltaro.android.feature.sessions;

import android.content.Context;

import com.raltaro.android.core.data.pairing.PairingRepository;
import com.raltaro.android.core.data.session.RemoteRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SessionsViewModel_Factory implements Factory<SessionsViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<RemoteRepository> repositoryProvider;

  private final Provider<PairingRepository> pairingProvider;

  public SessionsViewModel_Factory(Provider<Context> contextProvider,
      Provider<RemoteRepository> repositoryProvider,
      Provider<PairingRepository> pairingProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
    this.pairingProvider = pairingProvider;
  }

  @Override
  public SessionsViewModel get() {
    // Providers are queried in parameter order on every call and nothing is cached, so each view
    // model receives whatever instances the providers return at that moment.
    return newInstance(contextProvider.get(), repositoryProvider.get(), pairingProvider.get());
  }

  public static SessionsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<RemoteRepository> repositoryProvider,
      Provider<PairingRepository> pairingProvider) {
    return new SessionsViewModel_Factory(contextProvider, repositoryProvider, pairingProvider);
  }

  /**
   * Lets callers with already-resolved dependencies build the view model directly; the arguments
   * are forwarded to the constructor in the same order.
   */
  public static SessionsViewModel newInstance(Context context, RemoteRepository repository,
      PairingRepository pairingRepository) {
    return new SessionsViewModel(context, repository, pairingRepository);
  }
}
