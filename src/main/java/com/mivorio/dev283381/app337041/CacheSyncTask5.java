package com.mivorio.dev283381.app337041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass over the playlist that lines up each item's cache entry with its cache file and the
 * audio service's playback state. The Boolean result tells onPostExecute whether the list must be
 * redrawn.
 */
final class CacheSyncTask5 extends AsyncTask {
	Radio56363 radio;
	
	@Override
	protected final Object doInBackground(Object[] arg0) {
		boolean result = false;
		
		// Both a playlist and a cache service are required; otherwise no entry is touched and the
		// result stays false.
		if (radio.playlist != null && radio.audioCacheService != null) {
			// Both settings are read once, so every item in one pass sees the same values.
			final boolean cellularEnabled = NetworkUtils.isWifiConnected();
			final boolean queueingEnabled = NetworkUtils.isDownloadEnabled();
			
			if (radio.audioService != null) {
				// playlist, audio service, cache service
				
				final boolean active = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
				final AudioItem activeItem;
				
				if (active) {
					activeItem = radio.audioService.getCurrentItem();
				} else {
					// isActive is only used together with active, so when the service holds
					// another playlist this value never changes the outcome.
					activeItem = AudioItem.empty();
				}
				
				final int playlistSize = radio.playlist.size();
				
				// Cancellation is checked before each item, so a cancel stops between items and
				// keeps changes already made.
				for (int i = 0; i < playlistSize && !isCancelled(); i++) {
					final AudioItem item = radio.playlist.getItem(i);
					
					if (item != null) {
						final String itemUrl = item.getUri();
						final boolean isActive = item.isSameAs(activeItem);
						
						if (radio.audioCacheService.isTracked(itemUrl)) {
							final CacheItem cacheItem = radio.audioCacheService.getItem(itemUrl);
							
							if (cacheItem.isCached()) {
								// flagged as cached
								boolean cellTest;
								
								// A cached flag is kept only when on wifi with a cache file.
								// Otherwise it is marked as not cached.
								if (cellularEnabled && Radio56363.isCached(radio, itemUrl)) {
									cellTest = true;
								} else {
									cellTest = false;
								}
								
								if (!cellTest) {
									radio.audioCacheService.setCached(itemUrl, false);
									result = true;
								}
							}
							
							final CacheState itemState = cacheItem.getState();
							
							// Queued items are requeued only when downloads are enabled, the item
							// is downloadable and it has no cache file yet. This branch never sets
							// result.
							if (queueingEnabled && itemState == CacheState.QUEUED) {
								if (item.isDownloadable() && !Radio56363.isCached(radio, item.getUri())) {
									radio.audioCacheService.startDownload(item.getUri(), false, false);
								}
							} else if (itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) {
								// not the active item or not in the active playlist
								if (!active || !isActive) {
									// A PLAYING or STREAMING mark on anything but the service's
									// current item is reset to STOPPED.
									radio.audioCacheService.setStatus(itemUrl, CacheState.STOPPED);
									result = true;
								}
							}
						}
						
						// This runs after the reset above, so the current item ends with the
						// service's state. If the service is neither playing nor paused, the entry
						// is left as it is.
						if (active && isActive) {
							// the current active playlist
							if (radio.audioService.isPlaying()) {
								// playing
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setStatus(itemUrl, CacheState.STREAMING);
									result = true;
								} else {
									radio.audioCacheService.setStatus(itemUrl, CacheState.PLAYING);
									result = true;
								}
							} else if (radio.audioService.isPaused()) {
								// paused
								radio.audioCacheService.setStatus(itemUrl, CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
			} else {
				// playlist, cache service
				
				final int playlistSize = radio.playlist.size();
				
				// Without an audio service only the cached flags are handled and playback states
				// are left alone.
				for (int i = 0; i < playlistSize && !isCancelled(); i++) {
					final AudioItem item = radio.playlist.getItem(i);
					
					if (item != null) {
						final String itemUrl = item.getUri();
						
						if (radio.audioCacheService.isTracked(itemUrl)) {
							final CacheItem cacheItem = radio.audioCacheService.getItem(itemUrl);
							
							if (cacheItem.isCached()) {
								// flagged as cached
								boolean cellTest;
								
								if (cellularEnabled && Radio56363.isCached(radio, itemUrl)) {
									cellTest = true;
								} else {
									cellTest = false;
								}
								
								if (!cellTest) {
									radio.audioCacheService.setCached(itemUrl, false);
									result = true;
								}
							}
						}
					}
				}
			}
		} else if (radio.playlist != null) {
			if (radio.audioCacheService == null) {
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
		
		// Redraw only when some entry changed and the task was not cancelled.
		if (!isCancelled() && result) {
			final BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
			
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
