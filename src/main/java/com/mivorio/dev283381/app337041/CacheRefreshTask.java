/*
 * Reconciles the audio cache service's per-track records with the actual state of the playlist and
 * player, off the UI thread, and asks the list to redraw when anything changed. doInBackground
 * walks radio.playlist, clears stale cached flags, starts queued downloads when allowed, and moves
 * play statuses to match the audio service, returning whether any record was modified.
 * onPostExecute then notifies the list adapter on the UI thread.
 */
package com.mivorio.dev283381.app337041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Background task for cache state refresh
final class CacheRefreshTask extends AsyncTask {
	/**
	 * Must be assigned before execute, as doInBackground dereferences it at once; it supplies the
	 * playlist, both services and the list adapter.
	 */
	Radio56348 radio;
	
	@Override
	protected final Object doInBackground(Object... params) {
		boolean hasChanges = false;
		if(radio.playlist != null && radio.audioCacheService != null) {
			boolean useCache = NetworkUtils.isWifiConnected();
			boolean queueCache = NetworkUtils.isDownloadEnabled();
			if(radio.audioService != null) {
				// False when the service holds a different playlist; then currentItem is
				// AudioItem.empty(), no item counts as current, and every PLAYING or STREAMING
				// record below is set to STOPPED.
				boolean serviceAvailable = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
				AudioItem currentItem = serviceAvailable ? radio.audioService.getCurrentItem() : AudioItem.empty();
				int playlistSize = radio.playlist.size();
				for(int i=0; i<playlistSize; ++i) {
					// Checked per item so a cancel ends the loop early; hasChanges keeps whatever
					// was set before the break.
					if(isCancelled()) break;
					
					AudioItem item = radio.playlist.getItem(i);
					if(item == null) continue;
					
					String url = item.getUri();
					boolean isCurrent = item.isSameAs(currentItem);
					
					if(radio.audioCacheService.isTracked(url)) {
						CacheItem cacheItem = radio.audioCacheService.getItem(url);
						if(cacheItem.isCached()) {
							// The cached flag is cleared unless on wifi with a cache file for the
							// track.
							if(!(useCache && radio.isCached(url))) {
								radio.audioCacheService.setCached(url, false);
								hasChanges = true;
							}
						}
						
						CacheState state = cacheItem.getState();
						// Queued items start caching only when downloads are enabled and the item
						// is downloadable with no cache file yet. PLAYING or STREAMING entries that
						// are not the current item are set to STOPPED.
						if(queueCache && state == CacheState.QUEUED) {
							if(item.isDownloadable() && !radio.isCached(item.getUri())) {
								radio.audioCacheService.startDownload(item.getUri(), false, false);
							}
						}
						else if((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
								(!serviceAvailable || !isCurrent)) {
							radio.audioCacheService.setStatus(url, CacheState.STOPPED);
							hasChanges = true;
						}
					}
					// The current item's status follows the player even when its URL is untracked:
					// playing and streaming gives STREAMING, playing but not streaming gives
					// PLAYING, paused gives PAUSED, and any other state leaves the record as the
					// earlier step set it.
					if(serviceAvailable && isCurrent) {
						if(radio.audioService.isPlaying()) {
							if(radio.audioService.isStreaming()) {
								radio.audioCacheService.setStatus(url, CacheState.STREAMING);
								hasChanges = true;
							}
							else {
								radio.audioCacheService.setStatus(url, CacheState.PLAYING);
								hasChanges = true;
							}
						}
						else if(radio.audioService.isPaused()) {
							radio.audioCacheService.setStatus(url, CacheState.PAUSED);
							hasChanges = true;
						}
					}
				}
			}
			else {
				// Without a bound audio service only the cached flags are reconciled; play
				// statuses are left as they are.
				int playlistSize = radio.playlist.size();
				for(int i=0; i<playlistSize; ++i) {
					if(isCancelled()) break;
					
					AudioItem item = radio.playlist.getItem(i);
					if(item == null) continue;
					
					String url = item.getUri();
					if(radio.audioCacheService.isTracked(url)) {
						CacheItem cacheItem = radio.audioCacheService.getItem(url);
						if(cacheItem.isCached()) {
							if(!(useCache && radio.isCached(url))) {
								radio.audioCacheService.setCached(url, false);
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
		
		// A cancelled task skips the redraw, and so does a pass that modified nothing.
		if(!isCancelled() && hasChanges.booleanValue()) {
			BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
			if(adapter != null) adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Nothing is undone here: records already changed stay changed and the adapter is not
	 * notified.
	 */
	@Override
	protected final void onCancelled() {
	}
}
