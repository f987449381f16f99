/*
 * Tracks Radio56356's link to the audio cache service: storing it, setting resumePending and
 * asking for the activity's cache file on connect, and clearing both on disconnect.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

	final class CacheServiceConnection5 implements ServiceConnection {
		
		CacheServiceConnection5(Radio56356 radio)
	  {
	    this.radio = radio;
	  }

	  @Override
	  public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
	  {
	    ServiceBinder servicebinder = (ServiceBinder)ibinder;
	    radio.audioCacheService = (AudioCacheService)servicebinder.getService();
	    radio.resumePending = true;
	    // The request is made right after the reference is stored, so the service must be usable
	    // as soon as it connects.
	    radio.audioCacheService.requestFile("Radio56356_cache.dat");
	  }

	  @Override
	  public final void onServiceDisconnected(ComponentName componentname)
	  {
	    // Clearing the reference lets later code detect that no cache service is available.
	    radio.resumePending = false;
	    radio.audioCacheService = null;
	  }
	  
	  private final Radio56356 radio;
}
