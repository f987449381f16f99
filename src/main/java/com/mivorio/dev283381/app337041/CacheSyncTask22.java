/*
 * Runs in the background to reconcile each playlist item's record in the Radio56353 screen's audio
 * cache service with wifi, the download setting and the playback service. doInBackground clears
 * cached flags whose file is gone or that are seen off wifi, and stops items still marked playing
 * or streaming that are no longer current. It starts downloads for queued non-asset items and
 * marks the current item as streaming, playing or paused. It returns whether any record changed,
 * and onPostExecute redraws the list only for a true result on a task that was not cancelled.
 */
package com.mivorio.dev283381.app337041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask22 extends AsyncTask {
    /**
     * This must be set before execute, because doInBackground dereferences it without a check.
     */
    Radio56353 radio;

    /** Brings the cache states of the playlist items in line with the playback service. */
    @Override
    protected final Object doInBackground(Object[] objArray) {
        // Set whenever a cache record changes, and it decides whether the adapter is told to
        // redraw.
        boolean updated = false;
        boolean wifiEnabled;
        boolean onlineNow;

        // Without a playlist or audio cache service, nothing is checked and the task reports no
        // change.
        if (radio.playlist != null && radio.audioCacheService != null) {
            onlineNow = NetworkUtils.isWifiConnected();
            wifiEnabled = NetworkUtils.isDownloadEnabled();
            AudioItem currentItem;
            if (radio.audioService != null) {
                // When the service holds a different playlist, currentItem is the empty item, so
                // no entry counts as current.
                boolean matchesPlayback = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                currentItem = matchesPlayback ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int count = radio.playlist.size();
                for (int index = 0; index < count; index++) {
                    // Cancelling stops the walk between items, and changes already made stay.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = radio.playlist.getItem(index);
                    if (item != null) {
                        String key = item.getUri();
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (radio.audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(key);
                            // The cached flag is kept only on wifi with the file still in the
                            // cache; otherwise it is cleared.
                            if (cacheItem.isCached() && !(onlineNow && radio.isTrackCached(key))) {
                                radio.audioCacheService.setCached(key, false);
                                updated = true;
                            }
                            CacheState state = cacheItem.getState();
                            // QUEUED items reach the download branch only while downloads are
                            // enabled. Every other case gets only the stop check. For example, a
                            // STREAMING item that is not the service's current item becomes
                            // STOPPED.
                            if (!wifiEnabled || state != CacheState.QUEUED) {
                                if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
                                        (!matchesPlayback || !isCurrentItem)) {
                                    radio.audioCacheService.setStatus(key, CacheState.STOPPED);
                                    updated = true;
                                }
                            } else if (item.isDownloadable() && !item.isAsset() && !radio.isTrackCached(key)) {
                                radio.audioCacheService.startDownload(item.getUri(), false, false);
                            }
                        }
                        // This also runs for untracked items. A current item that is neither
                        // playing nor paused keeps its state.
                        if (matchesPlayback && isCurrentItem) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    radio.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    updated = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(key, CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // Without a playback service, only stale cached flags are cleared, and no states
                // or downloads change.
                int count = radio.playlist.size();
                for (int index = 0; index < count; index++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = radio.playlist.getItem(index);
                    if (item != null) {
                        String key = item.getUri();
                        if (radio.audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(key);
                            if (cacheItem.isCached() && !(onlineNow && radio.isTrackCached(key))) {
                                radio.audioCacheService.setCached(key, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
        }

        // It is boxed because the raw AsyncTask result type is Object.
        return new Boolean(updated);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean updated = (Boolean) result;
        // A cancelled task or an unchanged list skips the redraw, and so does a missing adapter.
        if (!isCancelled() && updated) {
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
