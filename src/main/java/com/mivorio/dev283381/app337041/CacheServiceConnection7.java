/*
 * Links the activity to the cache service: connecting stores the service taken from the binder and
 * sets cacheEnabled, and disconnecting clears the flag and nulls the service reference.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection7 implements ServiceConnection {
    final Radio56361 activity;

    CacheServiceConnection7(final Radio56361 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        final ServiceBinder binder = (ServiceBinder) service;
        activity.audioCacheService = (AudioCacheService) binder.getService();
        activity.cacheEnabled = true;
        // The request is made on every connect, so a rebind after a disconnection asks for the
        // activity's cache file again.
        activity.audioCacheService.requestFile("Radio56361_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        activity.cacheEnabled = false;
        activity.audioCacheService = null;
    }
}
