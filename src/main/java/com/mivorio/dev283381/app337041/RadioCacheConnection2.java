package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds to AudioCacheService and loads this activity's own cache file once connected.
 */
final class RadioCacheConnection2 implements ServiceConnection {
    final Radio56359 radio;

    RadioCacheConnection2(Radio56359 radio) {
        this.radio = radio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Bound to AudioCacheService; cast the IBinder and get the service instance
        ServiceBinder binder = (ServiceBinder) service;
        radio.audioCacheService = (AudioCacheService) binder.getService();
        radio.isStarted = true;

        radio.audioCacheService.requestFile("Radio56359_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // On disconnect the flag drops and the activity lets go of the cache service.
        radio.isStarted = false;
        radio.audioCacheService = null;
    }
}
