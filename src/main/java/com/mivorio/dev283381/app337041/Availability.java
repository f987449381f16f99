package com.mivorio.dev283381.app337041;

/**
 * Implementers answer with a single boolean whether they are ready.
 */
public interface Availability {
	boolean isReady();
}
