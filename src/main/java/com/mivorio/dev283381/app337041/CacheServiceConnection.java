package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for the cache service of Radio56344.
 */
final class CacheServiceConnection implements ServiceConnection {
	/** The radio. */
	final Radio56344 radio;

	CacheServiceConnection(final Radio56344 parentRadio) {
		super();
		this.radio = parentRadio;
	}

	@Override
	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {
		// The flag is set before Radio56344_cache.dat is requested.
		this.radio.cacheService = (AudioCacheService) ((ServiceBinder) service)
				.getService();
		this.radio.cacheConnected = true;
		this.radio.cacheService.requestFile("Radio56344_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		this.radio.cacheConnected = false;
		this.radio.cacheService = null;
	}
}
