package com.mivorio.dev283381.app337041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask3 extends AsyncTask {
	Radio56364 radio;
	
	@Override
	protected final Object doInBackground(Object[] arg0) {
		boolean result = false;
		
		if (radio.playlist != null && radio.cacheService != null) {
			final boolean cellularEnabled = NetworkUtils.isCellularEnabled();
			final boolean queueingEnabled = NetworkUtils.isQueueingEnabled();
			
			if (radio.audioService != null) {
				// playlist, audio service, cache service
				
				final boolean active = radio.playlist.isSameAs(radio.audioService.getPlaylist());
				final AudioItem activeItem;
				
				if (active) {
					activeItem = radio.audioService.getCurrentItem();
				} else {
					activeItem = AudioItem.emptyItem();
				}
				
				final int playlistSize = radio.playlist.size();
				
				for (int i = 0; i < playlistSize && !isCancelled(); i++) {
					final AudioItem item = radio.playlist.getItem(i);
					
					if (item != null) {
						final String itemUrl = item.getUrl();
						final boolean isActive = item.isSameAs(activeItem);
						
						if (radio.cacheService.contains(itemUrl)) {
							final CacheItem cacheItem = radio.cacheService.getItem(itemUrl);
							
							if (cacheItem.isExpired()) {
								// expiration date has passed
								boolean cellTest;
								
								if (cellularEnabled && Radio56364.isCacheLocked(radio, itemUrl)) {
									cellTest = true;
								} else {
									cellTest = false;
								}
								
								if (!cellTest) {
									radio.cacheService.setCached(itemUrl, false);
									result = true;
								}
							}
							
							final CacheState itemState = cacheItem.getState();
							
							if (queueingEnabled && itemState == CacheState.QUEUED) {
								if (item.isCacheable() && !item.getLocation().isLocal()) {
									radio.cacheService.queueDownload(item.getUrl(), false, false);
								}
							} else if (itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) {
								// not the active item or not in the active playlist
								if (!active || !isActive) {
									radio.cacheService.setState(itemUrl, CacheState.STOPPED);
									result = true;
								}
							}
						}
						
						if (active && isActive) {
							// the current active playlist
							if (radio.audioService.isPlaying()) {
								// playing
								if (radio.audioService.isStreaming()) {
									radio.cacheService.setState(itemUrl, CacheState.STREAMING);
									result = true;
								} else {
									radio.cacheService.setState(itemUrl, CacheState.PLAYING);
									result = true;
								}
							} else if (radio.audioService.isPaused()) {
								// paused
								radio.cacheService.setState(itemUrl, CacheState.PAUSED);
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
						final String itemUrl = item.getUrl();
						
						if (radio.cacheService.contains(itemUrl)) {
							final CacheItem cacheItem = radio.cacheService.getItem(itemUrl);
							
							if (cacheItem.isExpired()) {
								// expiration date has passed
								boolean cellTest;
								
								if (cellularEnabled && Radio56364.isCacheLocked(radio, itemUrl)) {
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
		
		if (!isCancelled() && result) {
			final BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
			
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
