/*
 * Builds a RemoteRepository from three parts: the PairingRepository, the RelayClient and the
 * AgentNotifier. Resolving it pulls in the pairing chain (HTTP client, identity and host stores,
 * Json), the relay chain (the same HTTP client binding plus Json) and the Context-based notifier.
 * This makes it one of the widest dependency trees in these files.
 */
package com.raltaro.android.core.data.session;

import com.raltaro.android.core.data.notifications.AgentNotifier;
import com.raltaro.android.core.data.pairing.PairingRepository;
import com.raltaro.android.core.network.RelayClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RemoteRepository_Factory implements Factory<RemoteRepository> {
  private final Provider<PairingRepository> pairingProvider;

  private final Provider<RelayClient> relayProvider;

  private final Provider<AgentNotifier> notifierProvider;

  public RemoteRepository_Factory(Provider<PairingRepository> pairingProvider,
      Provider<RelayClient> relayProvider, Provider<AgentNotifier> notifierProvider) {
    this.pairingProvider = pairingProvider;
    this.relayProvider = relayProvider;
    this.notifierProvider = notifierProvider;
  }

  @Override
  public RemoteRepository get() {
    // The providers are resolved in order: pairing, then relay, then notifier. An exception from
    // an earlier provider means the later ones are never called.
    return newInstance(pairingProvider.get(), relayProvider.get(), notifierProvider.get());
  }

  public static RemoteRepository_Factory create(Provider<PairingRepository> pairingProvider,
      Provider<RelayClient> relayProvider, Provider<AgentNotifier> notifierProvider) {
    return new RemoteRepository_Factory(pairingProvider, relayProvider, notifierProvider);
  }

  public static RemoteRepository newInstance(PairingRepository pairing, RelayClient relay,
      AgentNotifier notifier) {
    return new RemoteRepository(pairing, relay, notifier);
  }
}
