/*
 * Runs in the background to bring each playlist item's cache entry in Radio56362 in line with the
 * network checks and with what the audio service is playing, then refreshes the list when anything
 * changed. doInBackground returns a boxed Boolean, and onPostExecute unboxes it on the UI thread.
 * Without an audio service it only clears stale cached flags. With one, it also corrects playback
 * states and may start downloads for queued items.
 */
package com.mivorio.dev283381.app337041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask4 extends AsyncTask<Object, Object, Object> {
	/**
	 * Must be set before execute, because doInBackground dereferences it without a null check.
	 */
	Radio56362 radio;

	protected final Object doInBackground(Object[] params) {
		boolean dataChanged = false;
		// With no playlist or no cache service, nothing is checked and false is returned.
		if ((this.radio.playlist != null) && (this.radio.audioCacheService != null)) {
			boolean cellularEnabled = NetworkUtils.isWifiConnected();
			boolean forceWifi = NetworkUtils.isDownloadEnabled();
			if (this.radio.audioService != null) {
				boolean currentIsInPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
				// When the service plays a different playlist, AudioItem.empty() is used instead.
				// The current-item branch below also requires currentIsInPlaylist, so it is
				// skipped for every entry.
				AudioItem currentPlaybackItem = currentIsInPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

				int size = radio.playlist.size();
				for (int i = 0; i < size; i++) {
					// This is checked once per item, so cancel stops the pass early. A cancelled
					// task gets onCancelled, not onPostExecute, so changes made so far are not
					// shown.
					if (isCancelled()) {
						break;
					}

					AudioItem item = radio.playlist.getItem(i);
					if (item != null) {
						String key = item.getUri();
						boolean thisIsCurrentPlaybackItem = item.isSameAs(currentPlaybackItem);
						if (radio.audioCacheService.isTracked(key)) {
							// The item is read only after isTracked returns true for the key, and
							// it is used without a null check.
							CacheItem cacheItem = radio.audioCacheService.getItem(key);
							// The cached flag stays only when on wifi and the key has a cache file.
							if ((cacheItem.isCached()) && !(cellularEnabled && radio.isCached(key))) {
								radio.audioCacheService.setCached(key, false);
								dataChanged = true;
							}
							CacheState cacheState = cacheItem.getState();
							// With downloads enabled, a queued item with no cache file yet starts
							// downloading. This does not count toward dataChanged.
							if ((forceWifi) && (cacheState == CacheState.QUEUED)) {
								if ((item.isDownloadable()) && !radio.isCached(item.getUri())) {
									radio.audioCacheService.startDownload(item.getUri(), false, false);
								}
							} else if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) &&
									(!currentIsInPlaylist || !thisIsCurrentPlaybackItem)) {
								radio.audioCacheService.setStatus(key, CacheState.STOPPED);
								dataChanged = true;
							}

						}
						// This does not depend on isTracked, so setStatus also gets the current
						// item's key when it is untracked. It runs after the reset above, so the
						// current item ends as STREAMING, PLAYING or PAUSED. If the service is
						// neither playing nor paused, the state is left as it was. dataChanged
						// becomes true whenever this branch sets a status, even if the status was
						// already the same.
						if ((currentIsInPlaylist) && (thisIsCurrentPlaybackItem)) {
							if (this.radio.audioService.isPlaying()) {
								if (this.radio.audioService.isStreaming()) {
									radio.audioCacheService.setStatus(key, CacheState.STREAMING);
									dataChanged = true;
								} else {
									radio.audioCacheService.setStatus(key, CacheState.PLAYING);
									dataChanged = true;
								}
							} else if (this.radio.audioService.isPaused()) {
								radio.audioCacheService.setStatus(key, CacheState.PAUSED);
								dataChanged = true;
							}
						}
					}
				}
			} else {
				// With no audio service there is no current item, so only the cached-flag rule
				// from the branch above is applied.
				int size = radio.playlist.size();
				for (int i = 0; i < size; i++) {
					if (isCancelled()) {
						break;
					}

					AudioItem item = radio.playlist.getItem(i);
					if (item != null) {
						String key = item.getUri();
						if (radio.audioCacheService.isTracked(key)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(key);
							if (cacheItem.isCached()) {
								if (!(cellularEnabled && radio.isCached(key))) {
									radio.audioCacheService.setCached(key, false);
									dataChanged = true;
								}
							}
						}
					}
				}
			}
		}
		// This is autoboxed to Boolean, which onPostExecute casts back.
		return dataChanged;
	}

	protected final void onPostExecute(Object result) {
		Boolean dataChanged = (Boolean) result;
        if (! isCancelled() && dataChanged.booleanValue() == true) {
            // The cast requires the list adapter to be a BaseAdapter. A null adapter is skipped.
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
	}

    /**
     * Empty on purpose: a cancelled pass leaves the list as it is, even if some states were
     * already changed.
     */
    protected final void onCancelled() {
    }
}
