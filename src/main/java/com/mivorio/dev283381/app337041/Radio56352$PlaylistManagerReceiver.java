package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56352$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Radio56352 activity;

	public Radio56352$PlaylistManagerReceiver(Radio56352 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// If the playlist was loaded.
		if ("com.mivorio.dev283381.app337041.Radio56352.PlaylistManager.broadcast.PLAYLIST_LOADED"
						.equals(action))
		{
			boolean playlistInPlayer = (activity.audioService != null && (activity.audioService
							.getPlaylist() == null || activity.audioService
							.getPlaylist().isSamePlaylist(activity.playlist)));

			Playlist p = null;

			// Update the playlist mode based on configuration
			// settings.
			RepeatMode repeatMode = PodcastPreferences.getRepeatMode(activity);
			PlaylistMode playlistMode = activity.getPlaylistMode();

			p = (Playlist)intent
							.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

			if (p != null)
			{
				activity.playlist = p;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				// Hand the new playlist to the audio service.
				activity.updateServicePlaylist(activity.playlist);

				activity.updateListAdapter(activity
								.getListView());

				activity.savePlaylist();

				// If the playlist was in the player.
				if (playlistInPlayer)
				{
					activity.audioService
									.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				// Update any now playing info.
				activity.updateNowPlaying();

				// Blink the elapsed time if playback is paused.
				if (activity.audioService != null && activity.isPlayingPlaylist()
								&& activity.audioService.getState() == PlaybackState.Paused)
					if (activity.controlsHelper != null)
						activity.controlsHelper.start();
			}
		}
		else if ("com.mivorio.dev283381.app337041.Radio56352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						.equals(action))
		{
			// The playlist was not loaded, so expand it.
			activity.expandPlaylist();
		}
		else if ("com.mivorio.dev283381.app337041.Radio56352.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						.equals(action))
		{
			boolean playlistInPlayer = (activity.audioService != null && (activity.audioService
							.getPlaylist() == null || activity.audioService
							.getPlaylist().isSamePlaylist(activity.playlist)));

			Playlist p;

			// Update the playlist mode based on configuration
			// settings.
			RepeatMode repeatMode = PodcastPreferences.getRepeatMode(activity);
			PlaylistMode playlistMode = activity.getPlaylistMode();

			p = (Playlist)intent
							.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

			if (p != null)
			{
				activity.playlist = p;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				// Hand the new playlist to the audio service.
				activity.updateServicePlaylist(activity.playlist);

				activity.updateListAdapter(activity
								.getListView());

				// If the playlist was in the player.
				if (playlistInPlayer)
				{
					activity.audioService
									.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}

			// Tell whoever is displaying this info
			// that we're done.
			activity.hideRefreshProgress();
		}
		else if ("com.mivorio.dev283381.app337041.Radio56352.PlaylistManager.broadcast.PLAYLIST_SAVED"
						.equals(action))
		{
			// Nothing to do here.
		}
		else if ("com.mivorio.dev283381.app337041.Radio56352.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String serviceStatusName = intent
							.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");

			if (serviceStatusName != null)
			{
				PlaylistStatus status = PlaylistStatus
								.valueOf(serviceStatusName);

				switch (status)
				{
				case ERROR_EXPANDING:
				{
					// Get rid of the progress.
					activity.hideRefreshProgress();
				}
					break;
				default:
					break;
				}
			}
		}
	}
}
