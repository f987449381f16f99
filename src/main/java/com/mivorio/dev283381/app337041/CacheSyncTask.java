/*
 * Reconciles the cache service's per-item entries with the radio's playlist on a background
 * thread, then refreshes the list adapter on the UI thread when anything changed. For each tracked
 * item it clears cached flags that no longer hold, starts queued downloads and keeps playing,
 * streaming and paused states in step with the audio service; without an audio service only the
 * cached-flag check runs. The radio field must be assigned before execute, since doInBackground
 * dereferences it at once.
 */
package com.mivorio.dev283381.app337041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * The Class CacheSyncTask.
 */
final class CacheSyncTask extends AsyncTask {
	/** The radio. */
	Radio56344 radio;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
	 */
	@Override
	protected final Object doInBackground(final Object[] params) {
		// Set by any change to an entry, and returned so onPostExecute knows whether to refresh
		// the list.
		boolean playlistChanged = false;
		if (this.radio.playlist != null && this.radio.cacheService != null) {
			final boolean onWifi = NetworkUtils.isWifiConnected();
			final boolean isDataOn = NetworkUtils.isDownloadEnabled();
			if (this.radio.audioService != null) {
				// When the service holds a different playlist, items are compared against
				// AudioItem.empty() instead of the service's current item.
				final boolean matches = this.radio.playlist
						.matches(this.radio.audioService.getPlaylist());
				AudioItem nowPlaying;
				if (matches) {
					nowPlaying = this.radio.audioService.getCurrentItem();
				} else {
					nowPlaying = AudioItem.empty();
				}
				final int playlistLength = this.radio.playlist.size();
				// Cancellation is checked before each item, so a cancelled task stops partway
				// through the playlist.
				for (int i = 0; i < playlistLength && !isCancelled(); i++) {
					final AudioItem item = this.radio.playlist.getItem(i);
					if (item != null) {
						final String cacheKey = item.getUri();
						final boolean isNowPlaying = item.isSameAs(nowPlaying);
						if (this.radio.cacheService.isTracked(cacheKey)) {
							final CacheItem cacheItem = this.radio.cacheService
									.getItem(cacheKey);
							if (cacheItem.isCached()) {
								boolean ok = false;
								// An entry stays cached only when on wifi and the radio reports
								// the file as cached; for example, a cached item seen while off
								// wifi gets setCached false and marks a change.
								if (onWifi && this.radio.isCached(cacheKey)) {
									ok = true;
								}
								if (!ok) {
									this.radio.cacheService.setCached(cacheKey,
											false);
									playlistChanged = true;
								}
							}
							final CacheState state = cacheItem.getState();
							// A queued item starts downloading only when downloads are enabled,
							// the item is downloadable and it is not already cached.
							if (isDataOn && state == CacheState.QUEUED) {
								if (item.isDownloadable() && !this.radio.isCached(item.getUri())) {
									this.radio.cacheService.startDownload(
											item.getUri(), false, false);
								}
							} else if (state == CacheState.PLAYING
									|| state == CacheState.STREAMING) {
								// PLAYING and STREAMING is only updated if the
								// item isn't loaded up in the
								// audio service
								if (!matches || !isNowPlaying) {
									// A PLAYING or STREAMING state left on any item other than the
									// service's current one is reset to STOPPED.
									this.radio.cacheService.setStatus(cacheKey,
											CacheState.STOPPED);
									playlistChanged = true;
								}
							}
						}
						// Check for current song and change its status
						if (matches && isNowPlaying) {
							// Set playing/paused/streaming state
							if (this.radio.audioService.isPlaying()) {
								// Playing
								if (this.radio.audioService.isStreaming()) {
									// This runs for the current item even when it is untracked;
									// isStreaming picks STREAMING over PLAYING, and a service
									// neither playing nor paused leaves the status as it is.
									this.radio.cacheService.setStatus(cacheKey,
											CacheState.STREAMING);
								} else {
									this.radio.cacheService.setStatus(cacheKey,
											CacheState.PLAYING);
								}
								playlistChanged = true;
							} else if (this.radio.audioService.isPaused()) {
								// Paused
								this.radio.cacheService.setStatus(cacheKey,
										CacheState.PAUSED);
								playlistChanged = true;
							}
						}
					}
				}
			} else {
				// Without an audio service no play state is known, so only stale cached flags are
				// cleared.
				final int playlistLength = this.radio.playlist.size();
				for (int i = 0; i < playlistLength && !isCancelled(); i++) {
					final AudioItem item = this.radio.playlist.getItem(i);
					if (item != null) {
						final String cacheKey = item.getUri();
						if (this.radio.cacheService.isTracked(cacheKey)) {
							final CacheItem cacheItem = this.radio.cacheService
									.getItem(cacheKey);
							if (cacheItem.isCached()) {
								boolean ok = false;
								if (onWifi && this.radio.isCached(cacheKey)) {
									ok = true;
								}
								if (!ok) {
									this.radio.cacheService.setCached(cacheKey,
											false);
									playlistChanged = true;
								}
							}
						}
					}
				}
			}
		}
		return new Boolean(playlistChanged);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected final void onCancelled() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected final void onPostExecute(final Object result) {
		final Boolean playlistChanged = (Boolean) result;
		// A cancelled task or an unchanged pass skips the refresh; otherwise notifyDataSetChanged
		// redraws the list from the updated entries.
		if (!isCancelled() && playlistChanged.booleanValue()) {
			final BaseAdapter adapter = (BaseAdapter) this.radio
					.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
