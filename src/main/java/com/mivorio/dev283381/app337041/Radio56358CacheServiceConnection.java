/*
 * Tracks the cache service binding. On connect it stores the service, sets serviceReady and
 * requests this activity's cache file. On disconnect it clears both.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio56358CacheServiceConnection implements ServiceConnection {

	Radio56358CacheServiceConnection(Radio56358 radio) {
		this.radio = radio;
	}

	final Radio56358 radio;

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.radio.audioCacheService = ((AudioCacheService) ((ServiceBinder) binder).getService());
		this.radio.serviceReady = true;
		// serviceReady is already true when this request runs.
		this.radio.audioCacheService.requestFile("Radio56358_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Readiness is cleared before the service reference is dropped.
		this.radio.serviceReady = false;
		this.radio.audioCacheService = null;
	}
}
