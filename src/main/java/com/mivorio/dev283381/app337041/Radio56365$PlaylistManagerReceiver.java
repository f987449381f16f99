/*
 * Applies playlist manager results to the owning Radio56365. A loaded or expanded playlist
 * replaces owner.playlist, keeps the repeat and playlist modes in effect before it arrived, is
 * handed to the audio service and is drawn in the list. A load that found nothing starts
 * expandPlaylist, whose result comes back later as an expanded broadcast. An expansion error only
 * stops the refresh progress. Whether the service should adopt the new playlist is decided before
 * owner.playlist is replaced, because that check compares against the old playlist.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver used to receive playlist manager results.
 */
public class Radio56365$PlaylistManagerReceiver extends BroadcastReceiver {
    /** Reference to the parent activity. */
    final Radio56365 owner;

    /**
     * Constructs a broadcast receiver.
     * 
     * @param activity the activity that owns this receiver.
     */
    public Radio56365$PlaylistManagerReceiver(final Radio56365 activity) {
        owner = activity;
    }

    /**
     * Returns the playlist status with the specified name, or null if there is none.
     */
    private static PlaylistStatus parseStatus(final String name) {
        // A missing status extra yields null, so the error branch does nothing.
        if (name == null) {
            return null;
        }

        // Enum names match exactly; an unknown name throws IllegalArgumentException, which is
        // caught below and becomes null.
        try {
            return PlaylistStatus.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The flag starts false for each broadcast and is set only by the loaded and expanded
        // branches.
        boolean playingPlaylistBeforeLoad = false;
        final String action = intent.getAction();

        if ("com.mivorio.dev283381.app337041.Radio56365.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This runs before owner.playlist is overwritten. It is true when the service has no
            // playlist or still plays the playlist this screen showed, so only then is the new
            // object pushed to it below.
            if (owner.audioService != null
                    && (owner.audioService.getPlaylist() == null
                            || owner.audioService.getPlaylist().isSamePlaylist(owner.playlist))) {
                playingPlaylistBeforeLoad = true;
            }

            // Repeat mode is read from preferences and playlist mode from the current screen
            // state, so the stored file cannot change the user's current settings.
            final RepeatMode repeatmodeBeforeLoad = PodcastPreferences.getRepeatMode(owner);
            final PlaylistMode playlistmodeBeforeLoad = owner.getPlaylistMode();

            final Playlist loadedPlaylist = intent.getParcelableExtra(
                    "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

            if (loadedPlaylist != null) {
                owner.playlist = loadedPlaylist;
                owner.playlist.setRepeatMode(repeatmodeBeforeLoad);
                owner.playlist.setPlaylistMode(playlistmodeBeforeLoad);

                // syncServicePlaylist carries the service's current track index and playback state
                // over to the new object before the list is redrawn from it.
                Radio56365.syncServicePlaylist(owner, owner.playlist);
                Radio56365.refreshListFor(owner, owner.getListView());

                // The playlist is written back right after loading, so the saved copy now carries
                // the restored modes.
                owner.savePlaylist();

                if (playingPlaylistBeforeLoad) {
                    owner.audioService.setPlaylist(owner.playlist);
                    owner.audioService.refresh();
                }

                Radio56365.albumArtEnabled();
                Radio56365.seekBarEnabled();
                owner.updateNowPlaying();

                // Once the list and controls are rebuilt, a paused session gets its time blink
                // back.
                if (owner.audioService != null && owner.isPlayingPlaylist()
                        && owner.audioService.getState() == PlaybackState.Paused) {
                    Radio56365.startTimeBlink(owner);
                }

                Radio56365.cacheEnabled();
            }
        } else if ("com.mivorio.dev283381.app337041.Radio56365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // Nothing usable was loaded, so the playlist is rebuilt and expanded. The refresh
            // progress stays visible until PLAYLIST_EXPANDED or an ERROR arrives.
            owner.expandPlaylist();
        } else if ("com.mivorio.dev283381.app337041.Radio56365.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // Same check as for a loaded playlist, again taken before owner.playlist changes.
            if (owner.audioService != null
                    && (owner.audioService.getPlaylist() == null
                            || owner.audioService.getPlaylist().isSamePlaylist(owner.playlist))) {
                playingPlaylistBeforeLoad = true;
            }

            final RepeatMode repeatmodeBeforeLoad = PodcastPreferences.getRepeatMode(owner);
            final PlaylistMode playlistmodeBeforeLoad = owner.getPlaylistMode();

            final Playlist loadedPlaylist = intent.getParcelableExtra(
                    "com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

            if (loadedPlaylist != null) {
                owner.playlist = loadedPlaylist;
                owner.playlist.setRepeatMode(repeatmodeBeforeLoad);
                owner.playlist.setPlaylistMode(playlistmodeBeforeLoad);

                Radio56365.syncServicePlaylist(owner, owner.playlist);
                Radio56365.refreshListFor(owner, owner.getListView());

                if (playingPlaylistBeforeLoad) {
                    owner.audioService.setPlaylist(owner.playlist);
                    owner.audioService.refresh();
                }

                Radio56365.cacheEnabled();
            }

            // Hidden even when the extra was missing, so every expansion result stops the spinner
            // started by expandPlaylist.
            owner.hideRefreshProgress();
        } else if (!"com.mivorio.dev283381.app337041.Radio56365.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.mivorio.dev283381.app337041.Radio56365.PlaylistManager.broadcast.ERROR".equals(action)) {
            // PLAYLIST_SAVED is received but falls through with no action; only ERROR reads a
            // status.
            final String statusString = intent.getStringExtra(
                    "com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");

            final PlaylistStatus status = parseStatus(statusString);

            if (status != null) {
                switch (status) {
                    // Only an expansion error has an effect here: it hides the refresh progress.
                    // Other error statuses are ignored.
                    case ERROR_EXPANDING:
                        owner.hideRefreshProgress();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
