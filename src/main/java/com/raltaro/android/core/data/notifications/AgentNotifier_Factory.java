/*
 * Builds an AgentNotifier by calling its constructor directly with the Context from the graph. No
 * module method is involved.
 */
package com.raltaro.android.core.data.notifications;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AgentNotifier_Factory implements Factory<AgentNotifier> {
  private final Provider<Context> contextProvider;

  public AgentNotifier_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AgentNotifier get() {
    return newInstance(contextProvider.get());
  }

  public static AgentNotifier_Factory create(Provider<Context> contextProvider) {
    return new AgentNotifier_Factory(contextProvider);
  }

  public static AgentNotifier newInstance(Context context) {
    // There is no null check because a constructor call cannot return null.
    return new AgentNotifier(context);
  }
}
