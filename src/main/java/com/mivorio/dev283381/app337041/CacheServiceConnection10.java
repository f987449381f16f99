package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Called when the connection to the background cache service is established.
 * Requests a file to store the cache data.
 */
final class CacheServiceConnection10 implements ServiceConnection {
  /* (non-Javadoc)
   * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
   */
  @Override
  public void onServiceConnected(final ComponentName name, final IBinder service) {
    // The binder must be the ServiceBinder returned by the cache service, or this cast fails.
    radio.cacheService = (AudioCacheService)((ServiceBinder) service).getService();

    // Set on every connect and cleared again on disconnect.
    radio.cacheBound = true;

    // Request a cache file to start working with.
    radio.cacheService.requestFile("Radio56365_cache.dat");
  }

  /* (non-Javadoc)
   * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
   */
  @Override
  public void onServiceDisconnected(final ComponentName name) {
    // The bound flag is cleared before the service reference is dropped.
    radio.cacheBound = false;

    radio.cacheService = null;
  }

  CacheServiceConnection10(final Radio56365 radio){this.radio = radio;}

  final Radio56365 radio;
}
