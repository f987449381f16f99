/*
 * Connects Radio56363 to the audio cache service. On connect it stores the service taken from the
 * ServiceBinder, sets the connected flag and asks the service for the cache file. On disconnect it
 * clears both.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection8 implements ServiceConnection {
	final Radio56363 radio;

	CacheServiceConnection8(Radio56363 activity) {
		this.radio = activity;
	}

	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The casts assume the binder is a ServiceBinder whose service is an AudioCacheService.
		// Any other binder throws ClassCastException here, before the flag is set.
		this.radio.audioCacheService = ((AudioCacheService) ((ServiceBinder) binder).getService());
		this.radio.cacheServiceConnected = true;
		this.radio.audioCacheService.requestFile("Radio56363_cache.dat");
	}

	/**
	 * Clears the connected flag and the loader. audioCacheService keeps its old reference.
	 */
	public final void onServiceDisconnected(ComponentName name) {
		this.radio.cacheServiceConnected = false;
		this.radio.audioCacheService = null;
	}
}
