/*
 * Connecting stores the cache service, sets cacheReady, and at once asks the service for the
 * screen's fixed data file.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
  final Radio56347 radio;

  CacheServiceConnection3(final Radio56347 radio) {
    this.radio = radio;
  }

  @Override
  public final void onServiceConnected(final ComponentName component,
      final IBinder binder) {
    radio.cacheService = (AudioCacheService) ((ServiceBinder) binder)
        .getService();
    // cacheReady is already true when requestFile runs, so code reached from that call sees the
    // service as ready.
    radio.cacheReady = true;
    radio.cacheService.requestFile("Radio56347_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(final ComponentName component) {
    // On disconnect, cacheReady is cleared and cacheService is dropped.
    radio.cacheReady = false;
    radio.cacheService = null;
  }
}
