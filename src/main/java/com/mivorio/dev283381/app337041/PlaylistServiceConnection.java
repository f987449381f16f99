package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds the cache service for Radio56354 and keeps cacheReady in step with the connection.
 */
final class PlaylistServiceConnection implements ServiceConnection {
    final Radio56354 radio;

    PlaylistServiceConnection(Radio56354 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        radio.cacheReady = true;
        radio.audioCacheService.requestFile("Radio56354_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // The flag is cleared first, then the service reference.
        radio.cacheReady = false;
        radio.audioCacheService = null;
    }
}
