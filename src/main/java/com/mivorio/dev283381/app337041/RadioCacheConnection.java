package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Service connection for binding to AudioCacheService
final class RadioCacheConnection implements ServiceConnection {
	private final Radio56348 radio;
	
	RadioCacheConnection(Radio56348 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		radio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
		radio.cacheBound = true;
		// The cache file name is tied to this activity class.
		radio.cacheService.requestFile("Radio56348_cache.dat");
		Radio56348.currentPlaylistMode();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		radio.cacheBound = false;
		// On disconnect the cache state is reset, because the service can no longer be queried.
		Radio56348.resetCacheState(radio);
		Radio56348.currentPlaylistMode();
	}
}
