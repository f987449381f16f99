/*
 * Keeps the service's cache map in step with FileDownloader broadcasts and forwards them as
 * AudioCache broadcasts. Each branch needs a non-empty FROM_URI that the map already tracks, so
 * downloads the map does not know about are ignored. DOWNLOADING and DOWNLOADED update the item's
 * status, with DOWNLOADED also marking it cached, and then re-broadcast with the target path.
 * CANCELLED only records the status, and ERROR records the status and reports either the
 * downloader's message or a generic error.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
  	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
  		this.service = service;
  	}

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
		if ("com.mivorio.dev283381.app337041.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.FROM_URI");
            
	        if (fromUri != null && fromUri.length() > 0) {
	            // service.cacheMap is not null-checked here; onDestroy unregisters this receiver
	            // before it sets the map to null.
	            if (service.cacheMap.isTracked(fromUri)) {
		            String toPath = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.TO_PATH");
	        		service.cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
		            service.broadcastDownloading(fromUri, toPath);
	            }
	        }
        }
		if ("com.mivorio.dev283381.app337041.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0) {
	            if (service.cacheMap.isTracked(fromUri)) {
		            String toPath = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.TO_PATH");
		        	service.cacheMap.setCached(fromUri, true);
	        		service.cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
		            // AUTOPLAY defaults to false when the downloader's broadcast lacks it, and is
		            // passed on unchanged.
		            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", false);
		            service.broadcastDownloaded(fromUri, toPath, autoplay);
	            }
            }
        } 
		else if ("com.mivorio.dev283381.app337041.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0) {
	            if (service.cacheMap.isTracked(fromUri)) {
	        		// No AudioCache broadcast is sent for a cancelled download; only the item's
	        		// status changes.
	        		service.cacheMap.setStatus(fromUri, CacheState.CANCELLED);
	            }
	        }
        }
		else if ("com.mivorio.dev283381.app337041.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0) {
	            if (service.cacheMap.isTracked(fromUri)) {
	        		service.cacheMap.setStatus(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");

                    // A missing or empty ERROR_MESSAGE falls back to broadcastError, whose FILE
                    // extra is an empty string.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        service.broadcastFileError(errorMessage);
                    }
                    else {
                        service.broadcastError();
                    }
	            }
	        }
        }
	}
	
}
