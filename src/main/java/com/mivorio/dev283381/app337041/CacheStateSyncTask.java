/*
 * Syncs the cache service's state with the activity's playlist in the background: doInBackground
 * walks each playlist item, corrects cached flags and playback statuses, and returns whether
 * anything changed. onPostExecute then redraws the list on the UI thread if something did. With no
 * audio service bound, only cached flags are corrected. The radio field must be set before
 * execute, as the constructor leaves it unset.
 */
package com.mivorio.dev283381.app337041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * AsyncTask to ensure that the cache service state matches ours. Goes through the playlist and
 * updates the cache states of its items.
 */
final class CacheStateSyncTask extends AsyncTask {
  /**
   * @see android.os.AsyncTask#doInBackground(Object[])
   */
  @Override
  protected final Object doInBackground(final Object[] args) {
    // Set true by any cached-flag or status change and passed to onPostExecute to decide whether
    // the list is redrawn.
    boolean updated = false;

    // With no playlist or no cache service the task changes nothing and reports false.
    if (radio.playlist != null && radio.cacheService != null) {
      final boolean connected = NetworkUtils.isWifiConnected();
      final boolean mobile = NetworkUtils.isDownloadEnabled();

      // The size is read once; both loops check for cancellation before each item and stop early
      // if it is set.
      final int itemCount = radio.playlist.size();

      if (radio.audioService != null) {
        final boolean playlistMatches = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

        // The service's current item is used only when the service holds the same playlist;
        // otherwise AudioItem.empty() is compared instead.
        final AudioItem currentItem = playlistMatches ?
          radio.audioService.getCurrentItem() : AudioItem.empty();

        AudioItem item;
        String filename;
        CacheItem cacheItem;
        CacheState cacheState;

        for (int i = 0; i < itemCount && !isCancelled(); i++) {
          item = radio.playlist.getItem(i);
          if (item != null) {
            filename = item.getUri();

            final boolean matches = item.isSameAs(currentItem);

            if (radio.cacheService.isTracked(filename)) {
              cacheItem = radio.cacheService.getItem(filename);

              // Off wifi, every cached entry is marked uncached. On wifi, only entries whose file is
              // gone are marked uncached.
              if (cacheItem.isCached()) {
                if (connected) {
                  if (!Radio56365.isCached(radio, filename)) {
                    radio.cacheService.setCached(filename, false);
                    updated = true;
                  }
                } else {
                  radio.cacheService.setCached(filename, false);
                  updated = true;
                }
              }

              cacheState = cacheItem.getState();

              // With downloads enabled, queued downloadable items with no cache file yet start
              // downloading. This alone leaves updated unchanged.
              if (mobile && cacheState == CacheState.QUEUED) {
                if (item.isDownloadable()) {
                  if (!Radio56365.isCached(radio, item.getUri())) {
                    radio.cacheService.startDownload(item.getUri(), false, false);
                  }
                }
              } else if (cacheState == CacheState.PLAYING ||
                  cacheState == CacheState.STREAMING) {
                // An entry marked PLAYING or STREAMING is set to STOPPED unless it is the
                // service's current item on the same playlist.
                if (!playlistMatches || !matches) {
                  radio.cacheService.setStatus(filename, CacheState.STOPPED);
                  updated = true;
                }
              }
            }

            // The current item's status comes from the service: STREAMING or PLAYING while
            // playing, PAUSED while paused, unchanged otherwise; this runs whether the item is
            // tracked or not.
            if (playlistMatches && matches) {
              if (radio.audioService.isPlaying()) {
                if (radio.audioService.isStreaming()) {
                  radio.cacheService.setStatus(filename, CacheState.STREAMING);
                  updated = true;
                } else {
                  radio.cacheService.setStatus(filename, CacheState.PLAYING);
                  updated = true;
                }
              } else if (radio.audioService.isPaused()) {
                radio.cacheService.setStatus(filename, CacheState.PAUSED);
                updated = true;
              }
            }
          }
        }
      } else {
        // With no audio service, only the cached-flag correction runs; statuses and downloads are
        // left alone.
        AudioItem item;
        String filename;
        CacheItem cacheItem;

        for (int i = 0; i < itemCount && !isCancelled(); i++) {
          item = radio.playlist.getItem(i);
          if (item != null) {
            filename = item.getUri();

            if (radio.cacheService.isTracked(filename)) {
              cacheItem = radio.cacheService.getItem(filename);

              if (cacheItem.isCached()) {
                if (connected) {
                  if (!Radio56365.isCached(radio, filename)) {
                    radio.cacheService.setCached(filename, false);
                    updated = true;
                  }
                } else {
                  radio.cacheService.setCached(filename, false);
                  updated = true;
                }
              }
            }
          }
        }
      }
    }

    // Boxed because the untyped AsyncTask passes its result to onPostExecute as an Object.
    return new Boolean(updated);
  }

  @Override
  protected final void onCancelled() {
  }

  /**
   * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
   */
  @Override
  protected final void onPostExecute(final Object result) {
    final Boolean updated = (Boolean)result;

    // A cancelled task leaves the adapter alone even if the cache service was changed.
    if (!isCancelled()) {
      if (updated) {
        final BaseAdapter adapter = (BaseAdapter)(radio.getListAdapter());
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Constructor.
   */
  CacheStateSyncTask(){
    super();
    }

  /** The calling activity. **/
  Radio56365 radio;
}
