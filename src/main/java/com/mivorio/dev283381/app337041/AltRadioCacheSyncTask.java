package com.mivorio.dev283381.app337041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that reconciles each playlist item's cache flag and play state with the network
 * type and the audio service. Returns whether a redraw is needed.
 */
final class AltRadioCacheSyncTask extends AsyncTask<Object, Object, Object> {

    Radio56350 radio;

    @Override
    protected final void onCancelled() {
    }
    
    @Override
    protected final Object doInBackground(Object[] args) {
        boolean didChanges = false;
        
        // Until both the playlist and the cache service exist, nothing is touched and false is
        // returned.
        if(radio.playlist != null && radio.cacheService != null) {
            // Network type is read once per run, so a switch during the loop is only seen on the
            // next run.
            final boolean onWifi = NetworkUtils.isWifiConnected();
            final boolean onMobile = NetworkUtils.isDownloadEnabled();
            
            if(radio.audioService != null) {
                // An item can be the current one only while the service plays this same playlist.
                // Otherwise items are compared against AudioItem.empty().
                final boolean playlistPlaying = radio.playlist.matches(radio.audioService.getPlaylist());
                AudioItem currentPlaying = playlistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                
                final int plSize = radio.playlist.size();
                // Cancellation is checked before each item; a cancelled run stops between items
                // and keeps changes already made.
                for(int i = 0; i < plSize && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if(item != null) {
                        final String id = item.getUri();
                        final boolean currentItem = item.isSameAs(currentPlaying);
                        
                        if(radio.cacheService.isTracked(id)) {
                            final CacheItem cacheItem = radio.cacheService.getItem(id);
                            
                            if(cacheItem.isCached()) {
                                // A cached item survives only on wifi with its cache file. Off wifi
                                // every cached item is decached, even the one playing.
                                if(onWifi && radio.isCached(id)) {
                                    // cache file kept on wifi
                                } else {
                                    // decache even if playing
                                    radio.cacheService.setCached(id, false);
                                    didChanges = true;
                                }
                            }
                            
                            CacheState state = cacheItem.getState();
                            // A queued item starts a download only when downloads are enabled
                            // and it is downloadable with no cache file yet. This does not set
                            // didChanges, so it alone triggers no redraw.
                            if(onMobile && state == CacheState.QUEUED) {
                                // item is queued
                                if(item.isDownloadable() && !radio.isCached(item.getUri())) {
                                    radio.cacheService.startDownload(item.getUri(), false, false);
                                }
                            } else if(state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // item is in play state
                                if(!playlistPlaying || !currentItem) {
                                    // item is not the one currently playing
                                    // set to stopped state
                                    radio.cacheService.setStatus(id, CacheState.STOPPED);
                                    didChanges = true;
                                }
                            }
                        }
                        
                        // Runs even for items the cache service does not contain. The current
                        // item's state is rewritten on every pass, so didChanges is true whenever
                        // it is playing or paused.
                        if(playlistPlaying && currentItem) {
                            // sync state of currently playing item
                            if(radio.audioService.isPlaying()) {
                                // item is currently playing
                                if(radio.audioService.isStreaming()) {
                                    radio.cacheService.setStatus(id, CacheState.STREAMING);
                                    didChanges = true;
                                } else {
                                    radio.cacheService.setStatus(id, CacheState.PLAYING);
                                    didChanges = true;
                                }
                            } else if(radio.audioService.isPaused()) {
                                // item is currently paused
                                radio.cacheService.setStatus(id, CacheState.PAUSED);
                                didChanges = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service only the decache rule applies; play and queued states are
                // left as they are.
                final int plSize = radio.playlist.size();
                for(int i = 0; i < plSize && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if(item != null) {
                        final String id = item.getUri();
                        if(radio.cacheService.isTracked(id)) {
                            final CacheItem cacheItem = radio.cacheService.getItem(id);
                            if(cacheItem.isCached()) {
                                if(onWifi && radio.isCached(id)) {
                                    // cache file kept on wifi
                                } else {
                                    // decache item
                                    radio.cacheService.setCached(id, false);
                                    didChanges = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(didChanges);
    }

    @Override
    protected final void onPostExecute(Object result) {
        if(isCancelled()) {
            // ignore the result of a cancelled task
            return;
        }
        Boolean didChanges = (Boolean)result;
        // Unboxes the result; the list is redrawn only when a state or flag was written.
        if(didChanges) {
            BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
