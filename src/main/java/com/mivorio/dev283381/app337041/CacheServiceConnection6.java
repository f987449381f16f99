package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds to AudioCacheService and loads this activity's own cache file once connected.
 */
final class CacheServiceConnection6 implements ServiceConnection {
    final Radio56360 radio;

    CacheServiceConnection6(final Radio56360 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        // Bound to AudioCacheService; cast the IBinder and get the service instance
        final ServiceBinder binder = (ServiceBinder) service;
        radio.audioCacheService = (AudioCacheService) binder.getService();
        // This flag is set when the cache service binds and cleared when the binding drops.
        radio.doUpdateDatabase = true;

        radio.audioCacheService.requestFile("Radio56360_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        radio.doUpdateDatabase = false;
        // After the binding drops, the cache service reference is dropped.
        radio.audioCacheService = null;
    }
}
