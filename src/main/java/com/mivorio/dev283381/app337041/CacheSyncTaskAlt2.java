/*
 * Background task that brings a Radio56356's cache records in line with current conditions. For
 * each playlist item, it clears cached flags that wifi or the file store no longer support. It
 * also starts downloads for queued items and marks the item now playing or paused. onPostExecute
 * then notifies the list adapter if any record changed. The radio field must be assigned before
 * execution, since no constructor sets it.
 */
package com.mivorio.dev283381.app337041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

	final class CacheSyncTaskAlt2 extends AsyncTask {

	  @Override
	  protected final void onCancelled() {		  
	  }

	  @Override
	  protected final void onPostExecute(Object result) {
	    Boolean b = (Boolean)result;
	    // Skipped when cancelled or when the pass changed nothing, so an idle pass causes no
	    // redraw.
	    if (!isCancelled() && b.booleanValue()) {
	      BaseAdapter playlistadapter = (BaseAdapter)radio.getListAdapter();
	      if (playlistadapter != null)
	        playlistadapter.notifyDataSetChanged();
	    }
	  }

	  // Brings the cached items' states in line with storage and playback; returns whether any changed.
	  @Override
	  protected final Object doInBackground(Object params[]) {	  		  	
	    boolean changed = false;
	    // If the playlist or the cache service is missing, the pass does nothing and returns
	    // false.
	    if (radio.playlist == null || radio.audioCacheService == null)
	    {
	        if (radio.playlist != null)
	        {
	            AudioCacheService cacheService = radio.audioCacheService;
	        }
	    } else
	    {
	        boolean storageAvailable = NetworkUtils.isWifiConnected();
	        boolean downloadAllowed = NetworkUtils.isDownloadEnabled();
	        int count;
	        AudioItem currentItem;
	        if (radio.audioService != null)
	        {
	            // When the service plays a different playlist, an empty item is used, so no entry
	            // of this list counts as current.
	            boolean playingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
	            if (playingThisPlaylist)
	                currentItem = radio.audioService.getCurrentItem();
	            else
	                currentItem = AudioItem.empty();
	            count = radio.playlist.size();
	            // isCancelled is tested on each iteration, so cancelling stops between items.
	            for (int j = 0; j < count && !isCancelled(); j++)
	            {
	                AudioItem item = radio.playlist.getItem(j);
	                if (item != null)
	                {
	                    String url = item.getUri();
	                    boolean isCurrent = item.isSameAs(currentItem);
	                    if (radio.audioCacheService.isTracked(url))
	                    {
	                        CacheItem cacheItem = radio.audioCacheService.getItem(url);
	                        // The cached flag survives only while wifi is connected and
	                        // radio.isCached confirms the file, e.g. on wifi with the file missing
	                        // the flag becomes false.
	                        if (cacheItem.isCached() && (!storageAvailable || !radio.isCached(url)))
	                        {
	                            radio.audioCacheService.setCached(url, false);
	                            changed = true;
	                        }
	                        CacheState state = cacheItem.getState();
	                        if (downloadAllowed && state == CacheState.QUEUED)
	                        {
	                            // Downloads start only for downloadable, non-asset items whose
	                            // file isn't already cached.
	                            if (item.isDownloadable() && !item.isAsset() && !radio.isCached(url))
	                                radio.audioCacheService.startDownload(item.getUri(), false, false);
	                        }
	                        else
	                        if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent))
	                        {
	                            // Any item still marked PLAYING or STREAMING that is not the
	                            // current item of this playlist is reset to STOPPED.
	                            radio.audioCacheService.setStatus(url, CacheState.STOPPED);
	                            changed = true;
	                        }
	                    }
	                    // The current item is marked STREAMING or PLAYING while it plays, or
	                    // PAUSED, and each such write counts as a change.
	                    if (playingThisPlaylist && isCurrent)
	                        if (radio.audioService.isPlaying())
	                        {
	                            if (radio.audioService.isStreaming())
	                            {
	                                radio.audioCacheService.setStatus(url, CacheState.STREAMING);
	                                changed = true;
	                            } else
	                            {
	                                radio.audioCacheService.setStatus(url, CacheState.PLAYING);
	                                changed = true;
	                            }
	                        } else
	                        if (radio.audioService.isPaused())
	                        {
	                            radio.audioCacheService.setStatus(url, CacheState.PAUSED);
	                            changed = true;
	                        }
	                }
	            }
	
	        } else
	        {
	            // When no audio service is bound, only the cached flags are checked against wifi
	            // and the file store.
	            count = radio.playlist.size();
	            for (int k = 0; k < count && !isCancelled(); k++)
	            {
	                AudioItem item = radio.playlist.getItem(k);
	                if (item != null)
	                {
	                    String url = item.getUri();
	                    if (radio.audioCacheService.isTracked(url) && radio.audioCacheService.getItem(url).isCached() && (!storageAvailable || !radio.isCached(url)))
	                    {
	                        radio.audioCacheService.setCached(url, false);
	                        changed = true;
	                    }
	                }
	            }
	
	        }
	    }
	    // Boxed into an Object for the raw AsyncTask contract read by onPostExecute.
	    return new Boolean(changed);
	  }

	  Radio56356 radio;
}
