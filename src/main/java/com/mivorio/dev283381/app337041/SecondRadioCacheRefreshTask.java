/*
 * Background reconciliation between the cache service's records, this screen's playlist and the
 * playback service, followed by a list redraw when something changed. Each playlist URI is
 * checked: for tracked entries, stale cached flags are cleared, queued downloads may start, and
 * PLAYING or STREAMING marks that no longer apply become STOPPED. The entry the service is on then
 * gets PLAYING, STREAMING or PAUSED. With no playback service, only the cached-flag rule is
 * applied. The Boolean returned decides whether onPostExecute redraws.
 */
package com.mivorio.dev283381.app337041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class SecondRadioCacheRefreshTask extends AsyncTask {

	/**
	 * Assigned by the caller before execute. It is dereferenced without a null check, both on the
	 * worker thread and in onPostExecute.
	 */
	Radio56347 radio;

	@Override
	protected final Object doInBackground(final Object[] params) {
		boolean changed = false;

		// A missing playlist or cache service ends the pass at once with false, so the list is not
		// redrawn.
		if ((null != this.radio.playlist)) {

			if (null != this.radio.cacheService) {
				final boolean alwaysKeepCached = NetworkUtils.isWifiConnected();
				final boolean keepAlive = NetworkUtils.isDownloadEnabled();

				if (null != this.radio.audioService) {
					// Both values are fixed for the whole pass. A track change while the loop runs
					// is picked up only on the next run.
					final boolean isPlaylist = this.radio.playlist
							.isSamePlaylist(this.radio.audioService
									.getPlaylist());
					final AudioItem playingItem = isPlaylist ? this.radio.audioService
							.getCurrentItem()
							: AudioItem
								.empty();
					final int n = this.radio.playlist.size();

					for (int i = 0; i < n; ++i) {
						// Once cancelled, each remaining index is skipped without calling either
						// service.
						if (!this.isCancelled()) {
							final AudioItem ai = this.radio.playlist
									.getItem(i);
							if (null == ai) {
								continue;
							}

							// The cache service keys its records by URI, so duplicate URIs in the
							// playlist share one record.
							final String id = ai.getUri();
							boolean sameidplaying = false;

							sameidplaying = ai
									.isSameAs(playingItem);

							if (this.radio.cacheService
									.isTracked(id)) {
								final CacheItem ci = this.radio.cacheService
										.getItem(id);

								if (ci.isCached()) {
									// A cached flag survives only on wifi with the cache file
									// present; otherwise it is cleared.
									final boolean x = alwaysKeepCached
											&& this.radio.isCached(id);
									if (!x) {
										this.radio.cacheService
												.setCached(id,
														false);
										changed = true;
									}
								}

								final CacheState state = ci.getState();
								// With downloads enabled, queued cacheable items are started.
								// Local sources never are.
								if (keepAlive && state == CacheState.QUEUED) {
									if (ai.isDownloadable()) {
										if (!ai.isAsset() && !this.radio.isCached(id)) {
											this.radio.cacheService
													.startDownload(
															ai.getUri(),
															false,
															false);
										}
									}
								} else if ((state == CacheState.PLAYING)
										|| (state == CacheState.STREAMING)) {
									// Example: if entry X still reads STREAMING but the service is
									// on entry Y of the same list, X becomes STOPPED here, and Y
									// is marked below.
									if (!isPlaylist
											|| !sameidplaying) {
										this.radio.cacheService
												.setStatus(
														id,
														CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Applies to tracked and untracked URIs alike. Playing and streaming
							// gives STREAMING, playing otherwise gives PLAYING, and paused gives
							// PAUSED. Other states leave both the mark and changed as they were.
							if (isPlaylist
									&& sameidplaying) {
								if (this.radio.audioService
										.isPlaying()) {
									if (this.radio.audioService
											.isStreaming()) {
										this.radio.cacheService
												.setStatus(
														id,
														CacheState.STREAMING);
										changed = true;
									} else {
										this.radio.cacheService
												.setStatus(
														id,
														CacheState.PLAYING);
										changed = true;
									}
								} else if (this.radio.audioService
										.isPaused()) {
									this.radio.cacheService
											.setStatus(
													id,
													CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No playback service means no play-state marks are touched. Only the cached
					// flags are rechecked, by the same rule as above.
					final int n = this.radio.playlist.size();
					for (int i = 0; i < n; ++i) {
						if (!this.isCancelled()) {
							final AudioItem ai = this.radio.playlist.getItem(i);
							if (null == ai) {

								continue;
							}
							final String id = ai.getUri();
							if (this.radio.cacheService.isTracked(id)) {
								final CacheItem ci = this.radio.cacheService.getItem(id);

								if (ci.isCached()) {
									final boolean x = alwaysKeepCached
											&& this.radio.isCached(id);
									if (!x) {

										this.radio.cacheService.setCached(id,
												false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
		}

		// True once any setCached or setStatus call was made. startDownload calls on their own
		// leave it false.
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() {

	}

	@Override
	protected final void onPostExecute(final Object result) {

		final Boolean changed = (Boolean) result;
		// Redraws only for an uncancelled pass that changed something. A null adapter is skipped.
		if (!this.isCancelled() && changed) {
			final BaseAdapter adapter = (BaseAdapter) this.radio
					.getListAdapter();
			if (null != adapter) {

				adapter.notifyDataSetChanged();

			}
		}
	}
}
