/*
 * Binds Radio56351 to its cache service: on connect it stores the service, sets the connected flag
 * and requests the cache file, and on disconnect it clears both.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores Radio56351's cache service and asks it for the screen's cache data file.
 */
final class AudioCacheServiceConnection implements ServiceConnection {

    final Radio56351 radio;

    AudioCacheServiceConnection(Radio56351 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or these casts
        // throw.
        radio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        radio.audioCacheServiceConnected = true;
        // Called only after the reference and flag are set, so the activity already sees the
        // service as connected.
        radio.audioCacheService.requestFile("Radio56351_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.audioCacheServiceConnected = false;
        radio.audioCacheService = null;
    }
}
