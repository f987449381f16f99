/*
 * Walks the playlist in the background and brings each tracked item's cache entry in line with its
 * cached file and the audio service's playback state. Back on the UI thread, it redraws the list
 * adapter if any entry changed. The radio field must be set before the task is executed. With no
 * audio service, only cached flags are checked; with no playlist or no cache service, nothing
 * changes.
 */
package com.mivorio.dev283381.app337041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask3 extends AsyncTask {
	Radio56364 radio;
	
	@Override
	protected final Object doInBackground(Object[] arg0) {
		boolean result = false;
		
		if (radio.playlist != null && radio.cacheService != null) {
			// cellularEnabled holds the wifi connection state; a cached flag survives only when
			// wifi is connected and the file is available, otherwise it is cleared.
			final boolean cellularEnabled = NetworkUtils.isWifiConnected();
			final boolean queueingEnabled = NetworkUtils.isDownloadEnabled();
			
			if (radio.audioService != null) {
				// playlist, audio service, cache service
				
				final boolean active = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
				final AudioItem activeItem;
				
				// When this playlist is not the service's playlist, active is false, so the
				// active-item branches below never run for any item.
				if (active) {
					activeItem = radio.audioService.getCurrentItem();
				} else {
					activeItem = AudioItem.empty();
				}
				
				final int playlistSize = radio.playlist.size();
				
				// Cancellation is checked before each item, so a cancelled task stops partway
				// through the playlist.
				for (int i = 0; i < playlistSize && !isCancelled(); i++) {
					final AudioItem item = radio.playlist.getItem(i);
					
					if (item != null) {
						final String itemUrl = item.getUri();
						final boolean isActive = item.isSameAs(activeItem);
						
						if (radio.cacheService.isTracked(itemUrl)) {
							final CacheItem cacheItem = radio.cacheService.getItem(itemUrl);
							
							if (cacheItem.isCached()) {
								// flagged as cached
								boolean cellTest;
								
								if (cellularEnabled && radio.isCachedFileAvailable(itemUrl)) {
									cellTest = true;
								} else {
									cellTest = false;
								}
								
								// Clearing a cached flag sets result so the list is redrawn
								// afterwards.
								if (!cellTest) {
									radio.cacheService.setCached(itemUrl, false);
									result = true;
								}
							}
							
							final CacheState itemState = cacheItem.getState();
							
							// A queued item starts downloading only when downloads are enabled,
							// the item is downloadable and its file is not yet available; this
							// step never sets result.
							if (queueingEnabled && itemState == CacheState.QUEUED) {
								if (item.isDownloadable() && !radio.isCachedFileAvailable(item.getUri())) {
									radio.cacheService.startDownload(item.getUri(), false, false);
								}
							} else if (itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) {
								// not the active item or not in the active playlist
								if (!active || !isActive) {
									// A PLAYING or STREAMING state left on any item other than the
									// service's current one is reset to STOPPED.
									radio.cacheService.setStatus(itemUrl, CacheState.STOPPED);
									result = true;
								}
							}
						}
						
						// This runs even for untracked items: the current item gets STREAMING or
						// PLAYING while playing and PAUSED while paused, and in any other service
						// state its status is left as it is.
						if (active && isActive) {
							// the current active playlist
							if (radio.audioService.isPlaying()) {
								// playing
								if (radio.audioService.isStreaming()) {
									radio.cacheService.setStatus(itemUrl, CacheState.STREAMING);
									result = true;
								} else {
									radio.cacheService.setStatus(itemUrl, CacheState.PLAYING);
									result = true;
								}
							} else if (radio.audioService.isPaused()) {
								// paused
								radio.cacheService.setStatus(itemUrl, CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
			} else {
				// playlist, cache service
				
				final int playlistSize = radio.playlist.size();
				
				for (int i = 0; i < playlistSize && !isCancelled(); i++) {
					final AudioItem item = radio.playlist.getItem(i);
					
					if (item != null) {
						final String itemUrl = item.getUri();
						
						if (radio.cacheService.isTracked(itemUrl)) {
							final CacheItem cacheItem = radio.cacheService.getItem(itemUrl);
							
							if (cacheItem.isCached()) {
								// flagged as cached
								boolean cellTest;
								
								if (cellularEnabled && radio.isCachedFileAvailable(itemUrl)) {
									cellTest = true;
								} else {
									cellTest = false;
								}
								
								if (!cellTest) {
									radio.cacheService.setCached(itemUrl, false);
									result = true;
								}
							}
						}
					}
				}
			}
		} else if (radio.playlist != null) {
			if (radio.cacheService == null) {
				// playlist exists and cache service unavailable
			}
		}
		
		return new Boolean(result);
	}
	
	@Override
	protected final void onCancelled() {}
	
	@Override
	protected final void onPostExecute(Object o) {
		final Boolean result = (Boolean)o;
		
		// A cancelled task, or a pass that changed nothing, leaves the list untouched.
		if (!isCancelled() && result) {
			final BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
			
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
