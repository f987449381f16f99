/*
 * On binding, stores the cache service on the activity, marks the cache available and hands the
 * service a fixed file name; on disconnection, clears the availability flag.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection9 implements ServiceConnection {
	final Radio56364 radio;
	
	CacheServiceConnection9(Radio56364 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		radio.cacheService = (AudioCacheService)((ServiceBinder)iBinder).getService();
		radio.cacheAvailable = true;
		radio.cacheService.requestFile("Radio56364_cache.dat");
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		radio.cacheAvailable = false;
		// The service reference is dropped as soon as the service goes away.
		radio.cacheService = null;
	}
}
