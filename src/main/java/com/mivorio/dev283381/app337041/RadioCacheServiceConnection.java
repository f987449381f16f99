/*
 * Stores the bound cache service on the radio screen, marks it ready and asks it for the screen's
 * cache data file. On disconnect, both the flag and the reference are cleared.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioCacheServiceConnection implements ServiceConnection {

    final Radio56350 radio;

    RadioCacheServiceConnection(Radio56350 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        radio.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        radio.serviceReady = true;

        // The cache data file is requested on each connect.
        radio.cacheService.requestFile("Radio56350_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.serviceReady = false;
        // Once the reference is null, code that checks cacheService for null skips cache work
        // until the next connect.
        radio.cacheService = null;
    }
}
