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

        // The cache data file is requested on each connect, before the playlist is synced against
        // it.
        radio.cacheService.requestFile("Radio56350_cache.dat");
        Radio56350.syncPlaylistState();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.serviceReady = false;
        // Cache state is reset before the resync, so the playlist is redrawn without cache data.
        radio.resetCacheState();
        Radio56350.syncPlaylistState();
    }
}
