/*
 * Reconciles the audio cache service's record for every playlist item of a Radio56355 on a
 * background thread, and if anything changed, refreshes the list adapter on the UI thread.
 * doInBackground compares each tracked URL's cached flag with wifi state and the file store,
 * starts queued downloads, and rewrites play states from the audio service. The radio field is
 * assigned from outside rather than through a constructor, and must be set before execute or the
 * first access throws NullPointerException.
 */
package com.mivorio.dev283381.app337041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

	final class CacheSyncTask3 extends AsyncTask {
		
	  @Override
	  protected final void onCancelled() {
	  }

	  @Override
	  protected final void onPostExecute(Object result) {
	    Boolean b = (Boolean)result;
	    // A cancelled task, or a pass with no changes, leaves the list untouched.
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
	    // Without a playlist or a cache service nothing is checked, and the result is false.
	    if (radio.playlist == null || radio.audioCacheService == null)
	    {
	        if (radio.playlist != null)
	        {
	            AudioCacheService cacheService = radio.audioCacheService;
	        }
	    } else
	    {
	        // Wifi connectivity stands in for storage being usable, so every cached flag is
	        // dropped while off wifi.
	        boolean storageAvailable = NetworkUtils.isWifiConnected();
	        boolean downloadAllowed = NetworkUtils.isDownloadEnabled();
	        int count;
	        AudioItem currentItem;
	        if (radio.audioService != null)
	        {
	            // The current item is taken from the service only when the service is playing this
	            // same playlist; otherwise an empty item is the comparison target.
	            boolean playingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
	            if (playingThisPlaylist)
	                currentItem = radio.audioService.getCurrentItem();
	            else
	                currentItem = AudioItem.empty();
	            count = radio.playlist.size();
	            // Cancellation is checked before each item, so a cancelled pass stops part way and
	            // keeps the changes already made.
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
	                        // The cached flag is dropped off wifi or when the url's file is no
	                        // longer in the cache.
	                        if (cacheItem.isCached() && (!storageAvailable || !Radio56355.isCached(radio, url)))
	                        {
	                            radio.audioCacheService.setCached(url, false);
	                            changed = true;
	                        }
	                        // The state comes from the CacheItem read before setCached, so it
	                        // reflects the record as it was at the start of this item.
	                        CacheState state = cacheItem.getState();
	                        // Queued items are downloaded only when downloads are enabled and the
	                        // item is downloadable, not an asset and not yet in the cache; the
	                        // else branch is reached when downloads are off or the state isn't
	                        // QUEUED.
	                        if (downloadAllowed && state == CacheState.QUEUED)
	                        {
	                            if (item.isDownloadable() && !item.isAsset() && !Radio56355.isCached(radio, url))
	                                radio.audioCacheService.startDownload(item.getUri(), false, false);
	                        }
	                        else
	                        if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent))
	                        {
	                            // Clears a stale play mark. For example, if track A was PLAYING
	                            // and track B is now current, A becomes STOPPED here and B is
	                            // marked below.
	                            radio.audioCacheService.setStatus(url, CacheState.STOPPED);
	                            changed = true;
	                        }
	                    }
	                    // This runs for the current item whether or not it was tracked, and sets
	                    // changed on every pass while playing or paused, so the adapter is
	                    // refreshed each run.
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
	            // With no audio service bound, only the cached flags are reconciled; no downloads
	            // start and no play states change.
	            count = radio.playlist.size();
	            for (int k = 0; k < count && !isCancelled(); k++)
	            {
	                AudioItem item = radio.playlist.getItem(k);
	                if (item != null)
	                {
	                    String url = item.getUri();
	                    if (radio.audioCacheService.isTracked(url) && radio.audioCacheService.getItem(url).isCached() && (!storageAvailable || !Radio56355.isCached(radio, url)))
	                    {
	                        radio.audioCacheService.setCached(url, false);
	                        changed = true;
	                    }
	                }
	            }
	
	        }
	    }
	    // The result is boxed because the raw AsyncTask passes it to onPostExecute as an Object.
	    return new Boolean(changed);
	  }
	  
	  Radio56355 radio;
	}
