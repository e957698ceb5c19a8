/*
 * Supplies UpdateViewModel objects to Dagger, each built from the UpdateRepository that the
 * injected provider returns at the moment get is called.
 */
package com.raltaro.android.core.update;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UpdateViewModel_Factory implements Factory<UpdateViewModel> {
  private final Provider<UpdateRepository> repositoryProvider;

  public UpdateViewModel_Factory(Provider<UpdateRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public UpdateViewModel get() {
    // Nothing is cached here, so two get calls produce two view models, each holding whatever
    // repository the provider hands back.
    return newInstance(repositoryProvider.get());
  }

  public static UpdateViewModel_Factory create(Provider<UpdateRepository> repositoryProvider) {
    return new UpdateViewModel_Factory(repositoryProvider);
  }

  public static UpdateViewModel newInstance(UpdateRepository repository) {
    return new UpdateViewModel(repository);
  }
}
