/*
 * On connect, stores the bound cache service on Radio56355, sets playlistFileLoaded and asks the
 * service for the screen's cache file; on disconnect, clears both again.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds the cache service for Radio56355 and keeps playlistFileLoaded in step with the
 * connection.
 */
final class PlaylistConnection implements ServiceConnection {
    final Radio56355 radio;

    PlaylistConnection(Radio56355 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        // The binder must be a ServiceBinder, as the cast requires.
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        radio.playlistFileLoaded = true;
        radio.audioCacheService.requestFile("Radio56355_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        radio.playlistFileLoaded = false;
        radio.audioCacheService = null;
    }
}
