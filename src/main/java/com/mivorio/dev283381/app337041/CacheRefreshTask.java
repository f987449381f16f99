package com.mivorio.dev283381.app337041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Background task for cache state refresh
final class CacheRefreshTask extends AsyncTask {
	/**
	 * Must be assigned before execute(). doInBackground dereferences it without a check.
	 */
	Radio56348 radio;
	
	@Override
	protected final Object doInBackground(Object... params) {
		boolean hasChanges = false;
		// With no playlist or cache service, no changes are reported.
		if(radio.playlist != null && radio.cacheService != null) {
			boolean useCache = CacheSettings.isCacheEnabled();
			boolean queueCache = CacheSettings.isQueueEnabled();
			if(radio.audioService != null) {
				// The current item is only trusted when the service holds this same playlist.
				boolean serviceAvailable = radio.playlist.isSameAs(radio.audioService.getPlaylist());
				AudioItem currentItem = serviceAvailable ? radio.audioService.getCurrentItem() : AudioItem.empty();
				int playlistSize = radio.playlist.size();
				for(int i=0; i<playlistSize; ++i) {
					// Cancellation is checked once per item, so a cancel stops the scan between
					// items.
					if(isCancelled()) break;
					
					AudioItem item = radio.playlist.getItem(i);
					if(item == null) continue;
					
					String url = item.getUrl();
					boolean isCurrent = item.isSameAs(currentItem);
					
					if(radio.cacheService.contains(url)) {
						CacheItem cacheItem = radio.cacheService.getItem(url);
						if(cacheItem.isCached()) {
							// The cached flag is cleared unless caching is enabled and the track
							// is in use.
							if(!(useCache && Radio56348.isTrackInUse(radio, url))) {
								radio.cacheService.setCached(url, false);
								hasChanges = true;
							}
						}
						
						CacheState state = cacheItem.getState();
						// Queued items start caching only when caching is cacheable and the item
						// is not local. PLAYING or STREAMING entries that are not the current item
						// are set to STOPPED.
						if(queueCache && state == CacheState.QUEUED) {
							if(item.isCacheable() && !item.getLocation().isLocal()) {
								radio.cacheService.startCaching(item.getUrl(), false, false);
							}
						}
						else if((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
								(!serviceAvailable || !isCurrent)) {
							radio.cacheService.setState(url, CacheState.STOPPED);
							hasChanges = true;
						}
					}
					// The current item's state is then set from the service. It stays unchanged
					// when the service is neither playing nor paused.
					if(serviceAvailable && isCurrent) {
						if(radio.audioService.isPlaying()) {
							if(radio.audioService.isStreaming()) {
								radio.cacheService.setState(url, CacheState.STREAMING);
								hasChanges = true;
							}
							else {
								radio.cacheService.setState(url, CacheState.PLAYING);
								hasChanges = true;
							}
						}
						else if(radio.audioService.isPaused()) {
							radio.cacheService.setState(url, CacheState.PAUSED);
							hasChanges = true;
						}
					}
				}
			}
			else {
				// With no audio service, only the cached flags are reconciled.
				int playlistSize = radio.playlist.size();
				for(int i=0; i<playlistSize; ++i) {
					if(isCancelled()) break;
					
					AudioItem item = radio.playlist.getItem(i);
					if(item == null) continue;
					
					String url = item.getUrl();
					if(radio.cacheService.contains(url)) {
						CacheItem cacheItem = radio.cacheService.getItem(url);
						if(cacheItem.isCached()) {
							if(!(useCache && Radio56348.isTrackInUse(radio, url))) {
								radio.cacheService.setCached(url, false);
								hasChanges = true;
							}
						}
					}
				}
			}
		}
		return Boolean.valueOf(hasChanges);
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		Boolean hasChanges = (Boolean)result;
		
		// The list is redrawn only for a finished run that changed something.
		if(!isCancelled() && hasChanges.booleanValue()) {
			BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
			if(adapter != null) adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected final void onCancelled() {
	}
}
