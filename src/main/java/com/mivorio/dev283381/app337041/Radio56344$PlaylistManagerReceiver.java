/*
 * Takes the playlist manager service's results and installs them on the radio screen. A loaded or
 * expanded playlist becomes radio.playlist, receives the saved repeat mode and the current play
 * order, and is handed to the audio service unless the service is holding a different playlist;
 * the list adapter is then repointed at it. A failed load starts an expansion, whose result comes
 * back later as the expanded broadcast, and an expansion error only hides the refresh progress.
 * Loaded playlists are written back through savePlaylist, expanded ones are not saved here.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56344$PlaylistManagerReceiver extends BroadcastReceiver
{
    /**
     * The screen whose playlist, audio service and views this receiver updates; set once by the
     * constructor.
     */
    final Radio56344 radio;

    public Radio56344$PlaylistManagerReceiver(Radio56344 radio)
	{
		this.radio = radio;
	}

	@Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Computed before radio.playlist is replaced below, so it compares the service's
            // playlist with the one the screen held before this broadcast; it is also true when
            // the service has no playlist yet.
            boolean synchToPlayer = radio.audioService != null
                                    && (radio.audioService.getPlaylist() == null || radio.audioService
                                        .getPlaylist().isSamePlaylist(radio.playlist));

            // Every loaded playlist gets the saved repeat mode and the current play order applied.
            RepeatMode repeatMode = PodcastPreferences.getRepeatMode(radio);
            PlaylistMode mode = radio.currentPlayOrder();

            // Without the playlist extra nothing at all changes in this branch.
            Playlist p = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

            if (p != null)
            {
            	radio.playlist = p;
            	radio.playlist.setRepeatMode(repeatMode);
            	radio.playlist.setPlaylistMode(mode);

                // Leaving this block early keeps the service's playlist untouched.
                syncService:
                if (radio.audioService != null && p != null)
                {
                    Playlist servicePlaylist = radio.audioService
                        .getPlaylist();

                    // With no service playlist, p is handed over as it is, with no index or
                    // playback state copied from the service.
                    if (servicePlaylist != null)
                    {
                        // A playlist that already matches needs no index fix-up; only the
                        // service's playback state is copied onto it.
                        if (!servicePlaylist.matches(radio.playlist))
                        {
                            if (!servicePlaylist.isSamePlaylist(p))
                                break syncService;

                            // The play index is carried over so the service keeps playing the same
                            // item: the service's own index is used when it still points at the
                            // service's current item, otherwise that item is searched in p, first
                            // as an item and then by URI. Example: a service index of 3 that no
                            // longer points at the current item falls to the search, and if the
                            // item is found at 5, p's current index becomes 5.
                            int servicePlayIndex = servicePlaylist
                                .getCurrentIndex();
                            int playIndex = -1;

                            if (servicePlayIndex != -1
                                && AudioItem
                                    .isSame(
                                        servicePlaylist
                                            .getItem(servicePlayIndex),
                                        radio.audioService.getCurrentItem()))
                            {
                                playIndex = servicePlayIndex;
                            }
                            else
                            {
                                AudioItem currentItem = radio.audioService
                                    .getCurrentItem();

                                if (currentItem != null)
                                {
                                    playIndex = p
                                        .indexOf(currentItem);

                                    if (playIndex == -1)
                                    {
                                        playIndex = p
                                            .indexOfUri(currentItem
                                                .getUri());
                                    }
                                }
                            }

                            // An index that isValidIndex rejects, such as -1 from a failed search,
                            // leaves p's current index as it was.
                            if (p.isValidIndex(playIndex))
                                p.setCurrentIndex(playIndex);
                        }

                        // Copies the service's playback state so the new playlist reflects what is
                        // actually playing.
                        p.setPlaybackState(radio.audioService
                            .getState());
                    }

                    // Reached when the service has no playlist, when it already matches, or after
                    // the index carry-over; the break above is the only way to skip this handoff.
                    radio.audioService.setPlaylist(p);
                    radio.audioService.refresh();
                }

                // Repoints the adapter at the new playlist and restores the scroll position
                // savePlaybackState stored.
                radio.updateListAdapter(radio.getListView());
                // Writes the loaded playlist back to the same file through the manager service.
                radio.savePlaylist();

                // When the earlier check was true, the service is given radio.playlist, which is p
                // by now, and refreshed again.
                if (synchToPlayer)
                {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }

                radio.refreshPlaybackUi();

                // After a load, a paused service that is playing this playlist starts the
                // buffering indicator, as the audio receiver does on its Paused state.
                if (radio.audioService != null && radio.isServicePlayingPlaylist()
                    && radio.audioService.getState() == PlaybackState.Paused)
                {
                    if (radio.bufferingIndicator != null)
                    	radio.bufferingIndicator.start();
                }
            }
        }
        else if ("com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // No saved playlist could be used, so the playlist is rebuilt from the resource
            // arrays; that result arrives as PLAYLIST_EXPANDED.
            radio.expandPlaylist();
        }
        else if ("com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Same steps as the loaded branch, except that nothing is saved here, because
            // expandPlaylist already asks the manager to save after expanding, and the buffering
            // indicator is left alone.
            boolean synchToPlayer = radio.audioService != null
                                    && (radio.audioService.getPlaylist() == null || radio.audioService
                                        .getPlaylist().isSamePlaylist(radio.playlist));

            RepeatMode repeatMode = PodcastPreferences.getRepeatMode(radio);
            PlaylistMode mode = radio.currentPlayOrder();

            Playlist p = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

            if (p != null)
            {
            	radio.playlist = p;
            	radio.playlist.setRepeatMode(repeatMode);
            	radio.playlist.setPlaylistMode(mode);

                // Leaving this block early keeps the service's playlist untouched.
                syncService:
                if (radio.audioService != null && p != null)
                {
                    Playlist servicePlaylist = radio.audioService
                        .getPlaylist();

                    if (servicePlaylist != null)
                    {
                        if (!servicePlaylist.matches(radio.playlist))
                        {
                            if (!servicePlaylist.isSamePlaylist(p))
                                break syncService;

                            int servicePlayIndex = servicePlaylist
                                .getCurrentIndex();
                            int playIndex = -1;

                            if (servicePlayIndex != -1
                                && AudioItem
                                    .isSame(
                                        servicePlaylist
                                            .getItem(servicePlayIndex),
                                        radio.audioService.getCurrentItem()))
                            {
                                playIndex = servicePlayIndex;
                            }
                            else
                            {
                                AudioItem currentItem = radio.audioService
                                    .getCurrentItem();

                                if (currentItem != null)
                                {
                                    playIndex = p
                                        .indexOf(currentItem);

                                    if (playIndex == -1)
                                    {
                                        playIndex = p
                                            .indexOfUri(currentItem
                                                .getUri());
                                    }
                                }
                            }

                            if (p.isValidIndex(playIndex))
                                p.setCurrentIndex(playIndex);
                        }

                        p.setPlaybackState(radio.audioService
                            .getState());
                    }

                    radio.audioService.setPlaylist(p);
                    radio.audioService.refresh();
                }

                radio.updateListAdapter(radio.getListView());

                if (synchToPlayer)
                {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }
            }

            // Runs even when the broadcast carried no playlist, so every expansion reply stops the
            // refresh spinner.
            radio.hideRefreshProgress();
        }
        else if ("com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
            // Nothing to do once the playlist has been saved.
        }
        else if ("com.mivorio.dev283381.app337041.Radio56344.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String statusStr = intent
                .getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");

            if (statusStr != null)
            {
                // valueOf throws when the status name is not a PlaylistStatus constant.
                PlaylistStatus playlistStatus = PlaylistStatus
                    .valueOf(statusStr);

                switch (playlistStatus)
                {
                    // Only an expansion failure changes the screen, stopping the spinner that
                    // expandPlaylist started.
                    case ERROR_EXPANDING:
                    	radio.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
