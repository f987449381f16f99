/*
 * Applies playlist manager broadcasts to the Radio56364 activity. A loaded or expanded playlist
 * replaces the activity's playlist, takes the stored repeat mode and the current order, and is
 * then reconciled with the audio service. If the service holds another version of the same
 * playlist, the new list's cursor is moved to the item the service is playing and the new list,
 * carrying the service's playback state, is handed to the service. A service holding a different
 * playlist is left alone. A not-loaded result starts an expansion, and an expansion error hides
 * the refresh spinner.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56364$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Radio56364 activity;

	public Radio56364$PlaylistManagerReceiver (Radio56364 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive (Context context, Intent intent)
	{
		String action = intent.getAction ();

		// LOADED and EXPANDED run the same reconcile steps; LOADED also saves the playlist and
		// refreshes the playback controls, while EXPANDED hides the refresh spinner at the end.
		if ("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
		{
			// playing is taken from the old playlist before it is replaced: true when the service
			// holds no playlist at all or the same playlist as the activity.
			boolean playing = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// Repeat mode comes from preferences and order from the outgoing playlist, so a reload
			// keeps the user's choices.
			RepeatMode repeat = PodcastPreferences.getRepeatMode(activity);
			PlaylistMode order = activity.currentOrder();
			Playlist newList = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

			if (newList != null)
			{
				activity.playlist = newList;
				activity.playlist.setRepeatMode (repeat);
				activity.playlist.setPlaylistMode (order);

				Playlist serviceList = newList;
				if (activity.audioService != null)
				{
					serviceList = activity.playlist;
					if (serviceList != null)
					{
						Playlist currentList = activity.audioService.getPlaylist();
						if (currentList != null)
						{
							// When the service's list already matches, the cursor search is
							// skipped and only the playback state is copied.
							if (!currentList.matches (activity.playlist))
							{
								if (currentList.isSamePlaylist (serviceList))
								{
									int index = currentList.getCurrentIndex();
									// The service's cursor is kept only if it points at the item
									// the service is actually playing; otherwise that item is
									// searched for in the new list, first as an item and then by
									// URI.
									if (index == -1 || ! AudioItem.isSame(currentList.getItem(index), activity.audioService.getCurrentItem()))
									{
										AudioItem currentItem = activity.audioService.getCurrentItem();
										if (currentItem != null)
										{
											index = activity.playlist.indexOf(currentItem);
											if (index == -1)
											{
												index = activity.playlist.indexOfUri(currentItem.getUri());
											}
										}
										else
										{
											index = -1;
										}
									}
									// An index that isValidIndex rejects, such as -1 when the item
									// was not found, leaves the new list's own cursor untouched.
									if (activity.playlist.isValidIndex(index))
									{
										activity.playlist.setCurrentIndex(index);
									}
								}
								else
								{
									// The service is playing another playlist; leave it alone.
									serviceList = null;
								}
							}
							if (serviceList != null)
							{
								// The service's playback state is copied onto the list it is about
								// to receive so the rows show it.
								serviceList.setPlaybackState (activity.audioService.getState());
							}
						}
						if (serviceList != null)
						{
							activity.audioService.setPlaylist (serviceList);
							activity.audioService.refresh ();
						}
					}
				}
				// bindListAdapter also restores the scroll position kept in preferences.
				activity.bindListAdapter (activity.getListView());
				activity.savePlaylist();
				// The flag captured before replacement decides this second hand-off, so a service
				// that had no playlist or the old version of this one is given the activity's new
				// list.
				if (playing)
				{
					activity.audioService.setPlaylist (activity.playlist);
					activity.audioService.refresh ();
				}
				activity.refreshPlaybackUi();
				if (activity.audioService != null)
				{
					playing = activity.isPlayingPlaylist();
					// A playlist loaded while the service is paused restarts the hider, as a
					// Paused broadcast would.
					if (playing)
					{
						PlaybackState state = activity.audioService.getState();
						if (state == PlaybackState.Paused)
						{
							if (activity.controlsHider != null)
							{
								activity.controlsHider.start();
							}
						}
					}
				}
			}
		}
		else if ("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
		{
			// No stored copy was used, so the playlist is rebuilt from resources through
			// expandPlaylist.
			activity.expandPlaylist();
		}
		else if ("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
		{
			boolean playing = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeat = PodcastPreferences.getRepeatMode(activity);
			PlaylistMode order = activity.currentOrder();
			Playlist newList = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

			if (newList != null)
			{
				activity.playlist = newList;
				activity.playlist.setRepeatMode (repeat);
				activity.playlist.setPlaylistMode (order);

				Playlist serviceList = newList;
				if (activity.audioService != null)
				{
					serviceList = activity.playlist;
					if (serviceList != null)
					{
						Playlist currentList = activity.audioService.getPlaylist();
						if (currentList != null)
						{
							if (!currentList.matches (activity.playlist))
							{
								if (currentList.isSamePlaylist (serviceList))
								{
									int index = currentList.getCurrentIndex();
									if (index == -1 || ! AudioItem.isSame(currentList.getItem(index), activity.audioService.getCurrentItem()))
									{
										AudioItem currentItem = activity.audioService.getCurrentItem();
										if (currentItem != null)
										{
											index = activity.playlist.indexOf(currentItem);
											if (index == -1)
											{
												index = activity.playlist.indexOfUri(currentItem.getUri());
											}
										}
										else
										{
											index = -1;
										}
									}
									if (activity.playlist.isValidIndex(index))
									{
										activity.playlist.setCurrentIndex(index);
									}
								}
								else
								{
									// The service is playing another playlist; leave it alone.
									serviceList = null;
								}
							}
							if (serviceList != null)
							{
								serviceList.setPlaybackState (activity.audioService.getState());
							}
						}
						if (serviceList != null)
						{
							activity.audioService.setPlaylist (serviceList);
							activity.audioService.refresh ();
						}
					}
				}
				activity.bindListAdapter (activity.getListView());
				if (playing)
				{
					activity.audioService.setPlaylist (activity.playlist);
					activity.audioService.refresh ();
				}
			}
			// The spinner is hidden even when the broadcast carried no playlist.
			activity.hideRefreshing();
		}
		else if ("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action))
		{
		}
		else if ("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.broadcast.ERROR".equals (action))
		{
			String value = intent.getStringExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");
			if (value != null)
			{
				// valueOf throws when STATUS names no PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf (value);
				switch (status)
				{
					// Only a failed expansion gets a reaction: the spinner started by
					// expandPlaylist is hidden.
					case ERROR_EXPANDING:
						activity.hideRefreshing();
						break;

					default:
						break;
				}
			}
		}
	}
}
