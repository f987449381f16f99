/*
 * Handles the AudioCacheSaver's result broadcasts for one AudioCacheService; a broadcast counts
 * only when its FILENAME equals service.savingFile. Saved, cancelled and error outcomes all end
 * the same way: the outcome is re-broadcast, saving and savingFile are cleared, and any
 * pendingFile queued by requestFile is then loaded. Because of this, a requested switch of cache
 * files goes ahead even when saving the old file fails.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
  	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
  		this.service = service;
  	}

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
		if ("com.mivorio.dev283381.app337041.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.FILENAME");
            
	        if (filename != null && filename.equals(service.savingFile)) {
	            service.broadcastSaved(filename);
            	service.saving = false;
            	// savingFile is cleared before the pending load starts so that a later save of the
            	// same name is not skipped by startSaving's duplicate check.
            	service.savingFile = "";
            	if (service.pendingFile != null && service.pendingFile.length() > 0) {
            		service.startLoading(service.pendingFile);
            		// startLoading empties pendingFile only when it actually starts a load, so
            		// this also clears it when that file was already loading and startLoading
            		// skipped it.
            		service.pendingFile = "";
            	}
	        }
        } 
        else if ("com.mivorio.dev283381.app337041.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.FILENAME");

            if (filename != null && filename.equals(service.savingFile)) {
	            service.broadcastCancelled(filename);
            	service.saving = false;
            	service.savingFile = "";
            	if (service.pendingFile != null && service.pendingFile.length() > 0) {
            		service.startLoading(service.pendingFile);
            		service.pendingFile = "";
            	}
            }
        }
        else if ("com.mivorio.dev283381.app337041.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.FILENAME");

            if (filename != null && filename.equals(service.savingFile)) {
	            service.broadcastError();
            	service.saving = false;
            	service.savingFile = "";
            	if (service.pendingFile != null && service.pendingFile.length() > 0) {
            		service.startLoading(service.pendingFile);
            		service.pendingFile = "";
            	}
            }
        }
	}
	
}
