package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Service connection for binding to AudioCacheService
final class RadioCacheConnectionAlt implements ServiceConnection {
	private final Radio56349 radio;
	
	RadioCacheConnectionAlt(Radio56349 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		radio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		radio.audioCacheBound = true;
		// The cache file name is tied to this activity class.
		radio.audioCacheService.requestFile("Radio56349_cache.dat");
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		radio.audioCacheBound = false;
		// On disconnect the service reference is dropped, because the service can no longer be queried.
		radio.audioCacheService = null;
	}
}
