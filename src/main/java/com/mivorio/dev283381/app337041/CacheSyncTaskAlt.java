package com.mivorio.dev283381.app337041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Syncs the audio cache service in the background.
 */
final class CacheSyncTaskAlt extends AsyncTask {
	/** The radio. */
	Radio56345 radio;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
	 */
	@Override
	protected final Object doInBackground(final Object[] params) {
		// Becomes true on any cache flag or status change and tells onPostExecute whether to
		// refresh the list.
		boolean playlistChanged = false;
		// Needs both a playlist and the cache service; without either, nothing is checked and
		// false is returned.
		if (this.radio.playlist != null && this.radio.audioCacheService != null) {
			// Whether the device is on wifi and downloads are on
			final boolean onWifi = NetworkUtils.isWifiConnected();
			final boolean isDataOn = NetworkUtils.isDownloadEnabled();
			if (this.radio.audioService != null) {
				// Get the status of the current playlist.
				final boolean matches = this.radio.playlist
						.matches(this.radio.audioService.getPlaylist());
				AudioItem nowPlaying;
				// The service's current item is used only when the service holds this same
				// playlist; otherwise AudioItem.empty() is compared.
				if (matches) {
					nowPlaying = this.radio.audioService.getCurrentItem();
				} else {
					nowPlaying = AudioItem.empty();
				}
				final int playlistLength = this.radio.playlist.size();
				// Check the state of each item in the local playlist
				for (int i = 0; i < playlistLength && !isCancelled(); i++) {
					final AudioItem item = this.radio.playlist.getItem(i);
					if (item != null) {
						final String cacheKey = item.getUri();
						final boolean isNowPlaying = item.isSameAs(nowPlaying);
						// Cache related updates
						if (this.radio.audioCacheService.isTracked(cacheKey)) {
							final CacheItem cacheItem = this.radio.audioCacheService
									.getItem(cacheKey);
							// Track item may show as cached when no longer
							// on wifi
							if (cacheItem.isCached()) {
								boolean ok = false;
								// Keeping the flag needs both wifi and a valid cache; failing
								// either clears it and marks the list changed.
								if (onWifi && this.radio.isCached(cacheKey)) {
									ok = true;
								}
								if (!ok) {
									this.radio.audioCacheService.setCached(cacheKey,
											false);
									playlistChanged = true;
								}
							}
							// Start queued downloads
							final CacheState state = cacheItem.getState();
							// The download starts only when downloads are enabled and the item is
							// cacheable with no cache file yet, so a finished file is never
							// fetched again.
							if (isDataOn && state == CacheState.QUEUED) {
								if (item.isDownloadable() && !this.radio.isCached(item.getUri())) {
									this.radio.audioCacheService.startDownload(
											item.getUri(), false, false);
								}
							} else if (state == CacheState.PLAYING
									|| state == CacheState.STREAMING) {
								// PLAYING and STREAMING is only updated if the
								// item isn't loaded up in the
								// audio service
								if (!matches || !isNowPlaying) {
									this.radio.audioCacheService.setStatus(cacheKey,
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
									this.radio.audioCacheService.setStatus(cacheKey,
											CacheState.STREAMING);
								} else {
									this.radio.audioCacheService.setStatus(cacheKey,
											CacheState.PLAYING);
								}
								playlistChanged = true;
							} else if (this.radio.audioService.isPaused()) {
								// Paused
								this.radio.audioCacheService.setStatus(cacheKey,
										CacheState.PAUSED);
								playlistChanged = true;
							}
						}
					}
				}
			} else {
				// No audio service. Check for any invalid cached items
				final int playlistLength = this.radio.playlist.size();
				// Download and playback statuses are left as they are here; only cached flags are
				// checked.
				for (int i = 0; i < playlistLength && !isCancelled(); i++) {
					final AudioItem item = this.radio.playlist.getItem(i);
					if (item != null) {
						final String cacheKey = item.getUri();
						if (this.radio.audioCacheService.isTracked(cacheKey)) {
							final CacheItem cacheItem = this.radio.audioCacheService
									.getItem(cacheKey);
							// Track item may show as cached when no longer
							// on wifi
							if (cacheItem.isCached()) {
								boolean ok = false;
								if (onWifi && this.radio.isCached(cacheKey)) {
									ok = true;
								}
								if (!ok) {
									this.radio.audioCacheService.setCached(cacheKey,
											false);
									playlistChanged = true;
								}
							}
						}
					}
				}
			}
		}
		// Boxed so the untyped AsyncTask can hand the flag to onPostExecute.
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
		// A cancelled task or an unchanged playlist leaves the list alone; onPostExecute runs on
		// the UI thread, where the adapter is notified.
		if (!isCancelled() && playlistChanged.booleanValue()) {
			final BaseAdapter adapter = (BaseAdapter) this.radio
					.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
