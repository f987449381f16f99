package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for the cache service.
 */
final class CacheServiceConnectionAlt implements ServiceConnection {
	/** The Radio. */
	final Radio56346 radio;

	/**
	 * Instantiates a new cache service connection.
	 * 
	 * @param parentRadio
	 *            the parent radio
	 */
	CacheServiceConnectionAlt(final Radio56346 parentRadio) {
		super();
		this.radio = parentRadio;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.ServiceConnection#onServiceConnected(android.content
	 * .ComponentName, android.os.IBinder)
	 */
	@Override
	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {
		// Uses the same ServiceBinder cast as the audio connection. playbackActive is set before
		// Radio56346_cache.dat is requested.
		this.radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service)
				.getService();
		this.radio.playbackActive = true;
		this.radio.audioCacheService
				.requestFile("Radio56346_cache.dat");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.ServiceConnection#onServiceDisconnected(android.content
	 * .ComponentName)
	 */
	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// The flag is cleared first, then the service reference.
		this.radio.playbackActive = false;
		this.radio.audioCacheService = null;
	}
}
