/*
 * Brings the cache service's per-track records in line with the playlist, the network and the
 * player on a background thread, then redraws the list on the UI thread if anything changed.
 * doInBackground walks the playlist once and checks isCancelled before each item. With a bound
 * playback service it also starts queued downloads and rewrites playing states; without one it
 * only revokes stale cached marks. The activity field must be set before the task executes, since
 * every step reads through it.
 */
package com.mivorio.dev283381.app337041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistCacheRefreshTask extends AsyncTask {
    Radio56360 activity;

    @Override
    protected final Object doInBackground(final Object... params) {
        // Set whenever a record is altered; starting a download does not set it.
        boolean changed = false;

        if ((activity.playlist != null) && (activity.audioCacheService != null)) {
            final boolean isNetworkAvailable = NetworkUtils.isWifiConnected();
            final boolean canDownload = NetworkUtils.isDownloadEnabled();

            if (activity.audioService != null) {
                final boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // For any other playlist, items are compared against AudioItem.empty() instead of
                // the service's current item.
                final AudioItem activeItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                final int count = activity.playlist.size();

                for (int index = 0; index < count; index++) {
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item = activity.playlist.getItem(index);
                    if (item != null) {
                        final String cacheId = item.getUri();
                        final boolean isActiveTrack = item.isSameAs(activeItem);

                        // Only items the cache service already tracks have their mark and state
                        // adjusted; untracked items can still receive a playing status below.
                        if (activity.audioCacheService.isTracked(cacheId)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(cacheId);
                            final boolean isDownloaded = cacheItem.isCached();
                            boolean shouldClear = false;

                            if (isDownloaded) {
                                // A downloaded entry loses its cached mark when off wifi or when
                                // its cache file is missing.
                                if (!isNetworkAvailable || !activity.isItemCached(cacheId)) {
                                    shouldClear = true;
                                }

                                if (shouldClear) {
                                    activity.audioCacheService.setCached(cacheId, false);
                                    changed = true;
                                }
                            }

                            final CacheState state = cacheItem.getState();

                            // Queued entries start a download only when downloading is
                            // allowed, and only for cacheable items with no cache file yet.
                            if (canDownload && (state == CacheState.QUEUED)) {
                                // isItemCached is given the item's URI, the same value used as
                                // cacheId.
                                if (item.isDownloadable() && !activity.isItemCached(item.getUri())) {
                                    activity.audioCacheService.startDownload(item.getUri(), false, false);
                                }
                            } else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
                                    && (!isActivePlaylist || !isActiveTrack)) {
                                // Example: a track left in PLAYING after the player moved to
                                // another track or another playlist is reset to STOPPED here.
                                activity.audioCacheService.setStatus(cacheId, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // This runs for tracked and untracked items alike. The service's current
                        // track gets STREAMING or PLAYING while playing and PAUSED while paused,
                        // and is left unchanged in any other player state.
                        if (isActivePlaylist && isActiveTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(cacheId, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.audioCacheService.setStatus(cacheId, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(cacheId, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a playback service there is no current track, so only the cached-mark
                // check runs and no download or status change happens.
                final int count = activity.playlist.size();
                for (int index = 0; index < count; index++) {
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item = activity.playlist.getItem(index);
                    if (item != null) {
                        final String cacheId = item.getUri();

                        if (activity.audioCacheService.isTracked(cacheId)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(cacheId);
                            final boolean isDownloaded = cacheItem.isCached();
                            boolean shouldClear = false;

                            if (isDownloaded) {
                                if (!isNetworkAvailable || !activity.isItemCached(cacheId)) {
                                    shouldClear = true;
                                }

                                if (shouldClear) {
                                    activity.audioCacheService.setCached(cacheId, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // This boxed flag is what onPostExecute receives as its result.
        return new Boolean(changed);
    }

    /**
     * Empty: a cancelled task gets this call instead of onPostExecute, so the list is not redrawn.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
        final Boolean changed = (Boolean) result;
        // Runs on the UI thread; the adapter is told to redraw only when a record changed and the
        // task was not cancelled.
        if (!isCancelled() && changed) {
            final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
