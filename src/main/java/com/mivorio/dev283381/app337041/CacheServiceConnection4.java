/*
 * Links the Radio56353 screen to the audio cache service. On connect it stores the service, marks
 * caching enabled and asks for the screen's cache file. On disconnect it clears both.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
    final Radio56353 radio;

    CacheServiceConnection4(Radio56353 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        radio.cacheEnabled = true;
        // This must come after the assignment above, because the call goes through the field it
        // sets.
        radio.audioCacheService.requestFile("Radio56353_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // The flag is cleared first, then the service reference.
        radio.cacheEnabled = false;
        radio.audioCacheService = null;
    }
}
