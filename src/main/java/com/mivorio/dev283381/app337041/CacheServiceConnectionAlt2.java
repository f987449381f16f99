/*
 * Holds Radio56357's connection to the audio cache service. Connecting stores the service, sets
 * resumePending and requests the activity's own cache file; disconnecting undoes both.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt2 implements ServiceConnection {
	
	CacheServiceConnectionAlt2(Radio56357 radio) {
    this.radio = radio;
  }

  @Override
  public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
    ServiceBinder servicebinder = (ServiceBinder)ibinder;
    radio.audioCacheService = (AudioCacheService)servicebinder.getService();
    // The flag is raised before the file is requested, so it is already true while the request is
    // made.
    radio.resumePending = true;    
    radio.audioCacheService.requestFile("Radio56357_cache.dat");    
  }

  @Override
  public final void onServiceDisconnected(ComponentName componentname) {
    radio.resumePending = false;
    // Nulling the field makes later null checks skip the cache service.
    radio.audioCacheService = null;
  }
  
  private final Radio56357 radio;
}
