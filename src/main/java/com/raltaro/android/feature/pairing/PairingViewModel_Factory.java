/*
 * Creates PairingViewModel objects for Dagger. get resolves a PairingRepository from the provider
 * and passes it to newInstance, which calls the view model's constructor.
 */
package com.raltaro.android.feature.pairing;

import com.raltaro.android.core.data.pairing.PairingRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PairingViewModel_Factory implements Factory<PairingViewModel> {
  private final Provider<PairingRepository> pairingRepositoryProvider;

  public PairingViewModel_Factory(Provider<PairingRepository> pairingRepositoryProvider) {
    this.pairingRepositoryProvider = pairingRepositoryProvider;
  }

  @Override
  public PairingViewModel get() {
    // No instance is kept, so each call yields a separate view model tied to whatever repository
    // the provider gives.
    return newInstance(pairingRepositoryProvider.get());
  }

  public static PairingViewModel_Factory create(
      Provider<PairingRepository> pairingRepositoryProvider) {
    return new PairingViewModel_Factory(pairingRepositoryProvider);
  }

  /**
   * Static path for code that already has a repository and needs no provider.
   */
  public static PairingViewModel newInstance(PairingRepository pairingRepository) {
    return new PairingViewModel(pairingRepository);
  }
}
