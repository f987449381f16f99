/*
 * Handles the AudioCacheLoader's result broadcasts for one AudioCacheService by writing straight
 * into the service's package-private fields. Each branch acts only when the broadcast's FILENAME
 * equals service.loadingFile, so replies for an older or different load are dropped. On a match it
 * re-broadcasts the outcome and then clears loading and loadingFile, so startLoading will accept
 * that name again.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
  	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
  		this.service = service;
  	}

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
		if ("com.mivorio.dev283381.app337041.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
            	service.loadedFile = filename;
            	// The loaded map arrives as a Parcelable and replaces the service's map outright,
            	// which is why a listener is set on the new instance below.
            	service.cacheMap = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev283381.app337041.extra.AUDIO_CACHE");
            	// A load that was waiting as pendingFile is now done, so it must not be started
            	// again by the saver receiver.
            	if (filename.equals(service.pendingFile)) {
            		service.pendingFile = "";
            	}
            	service.cacheMap.setListener(new LoadedCacheListener(this));
	            service.broadcastLoaded(filename);
            	service.loading = false;
            	service.loadingFile = "";
            }
        }
        else if ("com.mivorio.dev283381.app337041.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.FILENAME");

            if (filename != null && filename.equals(service.loadingFile)) {
	            service.broadcastCancelled(filename);
            	service.loading = false;
            	service.loadingFile = "";
            }
        }
        else if ("com.mivorio.dev283381.app337041.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.FILENAME");

            if (filename != null && filename.equals(service.loadingFile)) {
	            service.broadcastError();
            	service.loading = false;
            	service.loadingFile = "";
            }
        }
	}
	
}
