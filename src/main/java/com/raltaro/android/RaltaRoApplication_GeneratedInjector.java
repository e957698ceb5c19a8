package com.raltaro.android;

public interface RaltaRoApplication_GeneratedInjector {
  /**
   * Fills RaltaRoApplication's injected members from the singleton component.
   */
  void injectRaltaRoApplication(RaltaRoApplication raltaRoApplication);
}
