package com.raltaro.android;

/**
 * Marker class for the Hilt component tree of the application.
 */
public final class RaltaRoApplication_ComponentTreeDeps {
}
