/*
 * On connect, stores the cache service from the binder, marks it bound and asks it for
 * Radio56352_cache.dat; on disconnect, clears the bound flag and loadTask but keeps the old
 * cacheService reference.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds Radio56352's cache service and keeps audioCacheBound in step with the connection.
 */
final class Radio56352CacheConnection implements ServiceConnection {
    final Radio56352 radio;

    Radio56352CacheConnection(Radio56352 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        // The cast throws unless the binder is a ServiceBinder.
        radio.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        radio.audioCacheBound = true;
        radio.cacheService.requestFile("Radio56352_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        radio.audioCacheBound = false;
        radio.loadTask = null;
    }
}
