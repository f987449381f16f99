/*
 * Applies playlist-manager results to the Radio56351 activity. A loaded or expanded playlist
 * replaces the activity's playlist, takes the stored repeat mode and the current shuffle mode, and
 * is pushed to the playback service and the list. It is handed to the service again if the service
 * was playing the old list, and only a loaded one is saved again. A failed load starts an
 * expansion, and an expansion result or expansion error hides the refresh spinner.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56351$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Radio56351 radio;

	public Radio56351$PlaylistManagerReceiver(Radio56351 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Evaluated before the activity's playlist is replaced, so it compares the service
			// with the old playlist; a service with no playlist counts as playing this one, and a
			// missing service makes it false.
			boolean playlistPlaying = radio.audioService != null &&
					(radio.audioService.getPlaylist() == null ||
							radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));

			// Both modes are read before the swap because getPlaylistMode asks the current
			// playlist first; the new playlist thus inherits the old list's shuffle mode and the
			// stored repeat mode.
			RepeatMode serviceRepeatMode = PodcastPreferences.getRepeatMode(radio);
			PlaylistMode serviceShuffleMode = radio.getPlaylistMode();

			Playlist newPlaylist = intent.getParcelableExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
			if (newPlaylist != null)
			{
				radio.playlist = newPlaylist;
				radio.playlist.setRepeatMode(serviceRepeatMode);
				radio.playlist.setPlaylistMode(serviceShuffleMode);

				// Runs after the assignment, so syncServicePlaylist's comparison against
				// radio.playlist sees the new list; it may push the playlist to the service
				// itself, and the playlistPlaying branch below pushes it again.
				radio.syncServicePlaylist(radio.playlist);
				radio.setupListAdapter(radio.getListView());
				// Only this loaded branch writes the playlist back; the expanded branch below does
				// not save here.
				radio.savePlaylist();

				if (playlistPlaying)
				{
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}

				radio.updatePlaybackUi();
				// Restarts the blink after a reload when the service holds this playlist and is
				// paused, since updatePlaybackUi does not start it.
				if (radio.audioService != null && radio.isPlayingPlaylist()
						&& radio.audioService.getState() == PlaybackState.Paused)
				{
					radio.startTimeBlinking();
				}
			}
		}
		else if ("com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
		{
			// A failed load falls back to a full expansion, whose outcome arrives later as
			// PLAYLIST_EXPANDED or ERROR.
			radio.expandPlaylist();
		}
		else if ("com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
		{
			boolean playlistPlaying = radio.audioService != null &&
					(radio.audioService.getPlaylist() == null ||
							radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));

			RepeatMode serviceRepeatMode = PodcastPreferences.getRepeatMode(radio);
			PlaylistMode serviceShuffleMode = radio.getPlaylistMode();

			Playlist newPlaylist = intent.getParcelableExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
			if (newPlaylist != null)
			{
				radio.playlist = newPlaylist;
				radio.playlist.setRepeatMode(serviceRepeatMode);
				radio.playlist.setPlaylistMode(serviceShuffleMode);

				radio.syncServicePlaylist(radio.playlist);
				radio.setupListAdapter(radio.getListView());

				if (playlistPlaying)
				{
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}
			}
			// Runs even when the broadcast carried no playlist, so the spinner started by
			// expandPlaylist stops here in every case.
			radio.hideRefreshProgress();
		}
		else if ("com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
		{
			// Do nothing
		}
		else if ("com.mivorio.dev283381.app337041.Radio56351.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String status = intent.getStringExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");
			if (status != null)
			{
				// valueOf throws for a status name outside PlaylistStatus; only ERROR_EXPANDING
				// hides the spinner, and other error statuses leave it running.
				PlaylistStatus expanderStatus =
						PlaylistStatus.valueOf(status);
				switch (expanderStatus)
				{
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
