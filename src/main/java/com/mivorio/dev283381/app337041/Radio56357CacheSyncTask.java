/*
 * Off the UI thread, brings the cache service's per-URL records in line with the playlist and,
 * when bound, with the audio service. For each tracked item it clears stale cached flags, starts
 * downloads for queued items, resets leftover PLAYING or STREAMING marks, and copies the player's
 * status onto the current item. The result reports whether anything changed. If it did, the list
 * adapter is refreshed on the UI thread.
 */
package com.mivorio.dev283381.app337041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio56357CacheSyncTask extends AsyncTask {

	Radio56357CacheSyncTask() {
	}

	/**
	 * Assigned by the caller before execute(). There is no constructor argument, and
	 * doInBackground dereferences it without a null check.
	 */
	Radio56357 radio;

	@Override
	protected final Object doInBackground(Object[] params) {
		boolean changed = false;
		if ((this.radio.playlist != null) && (this.radio.audioCacheService != null)) {
			boolean isNetworkAvailable = NetworkUtils.isWifiConnected();
			boolean offlineMode = NetworkUtils.isDownloadEnabled();
			if (this.radio.audioService != null) {
				// A current item exists only when the service holds this same playlist. Otherwise
				// the empty item is compared, and isCurrent matters only together with
				// playlistActive.
				boolean playlistActive = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
				AudioItem currentItem = playlistActive ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
				int count = this.radio.playlist.size();
				// Cancellation is checked before each item, so a cancelled task stops partway and
				// returns what had changed so far.
				for (int i = 0; (i < count) && (!isCancelled()); i++) {
					AudioItem item = this.radio.playlist.getItem(i);
					if (item != null) {
						String url = item.getUri();
						boolean isCurrent = item.isSameAs(currentItem);
						if (this.radio.audioCacheService.isTracked(url)) {
							CacheItem cacheItem = this.radio.audioCacheService.getItem(url);
							// a cached entry whose file is gone is no longer cached
							if ((cacheItem.isCached()) && ((!isNetworkAvailable) || (!this.radio.isCached(url)))) {
								this.radio.audioCacheService.setCached(url, false);
								changed = true;
							}
							CacheState cacheState = cacheItem.getState();
							// When downloads are enabled, a queued, downloadable item with no
							// cache file yet starts downloading. This does not count as a change.
							if ((offlineMode) && (cacheState == CacheState.QUEUED)) {
								if ((item.isDownloadable()) && (!this.radio.isCached(item.getUri()))) {
									this.radio.audioCacheService.startDownload(item.getUri(), false, false);
								}
							} else if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING))
									&& ((!playlistActive) || (!isCurrent))) {
								// For example, item 0 still marked PLAYING while item 2 is current
								// gets reset to STOPPED and sets changed.
								this.radio.audioCacheService.setStatus(url, CacheState.STOPPED);
								changed = true;
							}
						}
						// While the service plays or is paused, the current item's status is
						// rewritten on every run, so changed is true and the adapter refreshes
						// each time.
						if ((playlistActive) && (isCurrent)) {
							if (this.radio.audioService.isPlaying()) {
								if (this.radio.audioService.isStreaming()) {
									this.radio.audioCacheService.setStatus(url, CacheState.STREAMING);
									changed = true;
								} else {
									this.radio.audioCacheService.setStatus(url, CacheState.PLAYING);
									changed = true;
								}
							} else if (this.radio.audioService.isPaused()) {
								this.radio.audioCacheService.setStatus(url, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// With no audio service bound, only the cached-flag check runs and no status is
				// touched.
				int count = this.radio.playlist.size();
				for (int i = 0; (i < count) && (!isCancelled()); i++) {
					AudioItem item = this.radio.playlist.getItem(i);
					if (item != null) {
						String url = item.getUri();
						if ((this.radio.audioCacheService.isTracked(url))
								&& (this.radio.audioCacheService.getItem(url).isCached())
								&& ((!isNetworkAvailable) || (!this.radio.isCached(url)))) {
							this.radio.audioCacheService.setCached(url, false);
							changed = true;
						}
					}
				}
			}
		} else {
			if (this.radio.playlist != null) {
				AudioCacheService cacheService = this.radio.audioCacheService;
			}
			changed = false;
		}
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		// Runs on the UI thread. The adapter must be a BaseAdapter, or the cast throws.
		Boolean changed = (Boolean) result;
		if ((!isCancelled()) && (changed.booleanValue())) {
			BaseAdapter adapter = (BaseAdapter) this.radio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
