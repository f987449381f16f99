/*
 * Reconciles the activity's playlist with the cache service's per-item records on a worker thread,
 * then refreshes the list on the UI thread if any record changed. doInBackground clears stale
 * cached flags, starts queued downloads and sets PLAYING, STREAMING, PAUSED or STOPPED from what
 * the playback service reports. It returns a Boolean that onPostExecute reads.
 */
package com.mivorio.dev283381.app337041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2 extends AsyncTask {
    /**
     * There is no constructor, so the caller must assign this before execute; both the worker and
     * the UI callback read it.
     */
    Radio56359 radio;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        // Without a playlist or a bound cache service there is nothing to reconcile, and the
        // result is false.
        if (radio.playlist != null && radio.audioCacheService != null) {
            boolean connected = NetworkUtils.isWifiConnected();
            boolean onWifi = NetworkUtils.isDownloadEnabled();
            if (radio.audioService != null) {
                // An item can be the service's current one only when the service holds this same
                // playlist; otherwise the empty item is used as currentItem.
                boolean isServicePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                AudioItem currentItem = isServicePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int count = radio.playlist.size();
                changed = false;
                // The loop stops early once the task is cancelled; changed turns true whenever a
                // flag or status is written.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = radio.playlist.getItem(i);
                    if (audioItem != null) {
                        String key = audioItem.getUri();
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        // Untracked URIs skip these cache checks but can still receive a playback
                        // status below.
                        if (radio.audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(key);
                            // A cached flag survives only on Wi-Fi while the item's cache file
                            // exists.
                            if (cacheItem.isCached() && !(connected && radio.isTrackCached(key))) {
                                radio.audioCacheService.setCached(key, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // When downloads are enabled, queued downloadable items with no cache
                            // file yet start downloading. This does not set changed.
                            if (onWifi && state == CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !radio.isTrackCached(audioItem.getUri()))
                                    radio.audioCacheService.startDownload(audioItem.getUri(), false, false);
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!isServicePlaylist || !isCurrent)) {
                                // A PLAYING or STREAMING record that is no longer the service's
                                // current item is reset; for example, after the service moves from
                                // item 2 to item 3, item 2 goes from PLAYING to STOPPED here and
                                // item 3 is set below.
                                radio.audioCacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item takes its status from the service: streaming playback
                        // gives STREAMING, other playback PLAYING, a pause PAUSED; any other
                        // service state writes nothing.
                        if (isServicePlaylist && isCurrent) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    radio.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no playback service, only stale cached flags are cleared.
                int count = radio.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = radio.playlist.getItem(i);
                    if (audioItem != null) {
                        String key = audioItem.getUri();
                        if (radio.audioCacheService.isTracked(key)
                                && radio.audioCacheService.getItem(key).isCached()
                                && !(connected && radio.isTrackCached(key))) {
                            radio.audioCacheService.setCached(key, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            changed = false;
        }
        // Boxed because the AsyncTask is used raw, with Object results.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
        // Every path through doInBackground returns a Boolean, so this cast holds.
        Boolean changed = (Boolean) result;
        // Only a reported change triggers a redraw of the list.
        if (!isCancelled() && changed.booleanValue()) {
            // The list adapter is taken to be a BaseAdapter; with no adapter set, nothing is
            // refreshed.
            BaseAdapter listAdapter = (BaseAdapter) radio.getListAdapter();
            if (listAdapter != null)
                listAdapter.notifyDataSetChanged();
        }
    }
}
