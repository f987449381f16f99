package com.mivorio.dev283381.app337041;

/** Build settings; the Maven build has no build types, so this one is the release's. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
