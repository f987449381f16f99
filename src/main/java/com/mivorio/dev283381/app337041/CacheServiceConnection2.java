package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for the cache service.
 */
final class CacheServiceConnection2 implements ServiceConnection {
	/** The Radio. */
	final Radio56345 radio;

	/**
	 * Instantiates a new cache service connection.
	 * 
	 * @param parentRadio
	 *            the parent radio
	 */
	CacheServiceConnection2(final Radio56345 parentRadio) {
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
		// Uses the same ServiceBinder cast as the audio connection. The tracking flag is set
		// before Radio56345_cache.dat is requested.
		this.radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service)
				.getService();
		this.radio.tracking = true;
		this.radio.audioCacheService
				.requestFile("Radio56345_cache.dat");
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
		this.radio.tracking = false;
		this.radio.audioCacheService = null;
	}
}
