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

		if ("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
		{
			boolean playing = activity.audioService != null && (activity.audioService.s() == null || activity.audioService.s().b(activity.playlist));
			RepeatMode repeat = RepeatMode.OFF;
			PlaylistMode order = activity.currentOrder();
			Playlist newList = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

			if (newList != null)
			{
				activity.playlist = newList;
				activity.playlist.a (repeat);
				activity.playlist.a (order);

				Playlist serviceList = newList;
				if (activity.audioService != null)
				{
					serviceList = activity.playlist;
					if (serviceList != null)
					{
						Playlist currentList = activity.audioService.s();
						if (currentList != null)
						{
							Playlist.m();
							if (!currentList.a ((Object) activity.playlist))
							{
								if (currentList.b (serviceList))
								{
									int index = currentList.j();
									if (index == -1 || ! AudioItem.a(currentList.b(index), activity.audioService.y()))
									{
										AudioItem currentItem = activity.audioService.y();
										if (currentItem != null)
										{
											index = activity.playlist.a(currentItem);
											if (index == -1)
											{
												index = activity.playlist.a(currentItem.b());
											}
										}
										else
										{
											index = -1;
										}
									}
									if (activity.playlist.e(index))
									{
										activity.playlist.c(index);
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
								serviceList.a (activity.audioService.t());
							}
						}
						if (serviceList != null)
						{
							activity.audioService.a (serviceList);
							activity.audioService.b ();
						}
					}
				}
				activity.bindListAdapter (activity.getListView());
				activity.savePlaylist();
				if (playing)
				{
					activity.audioService.a (activity.playlist);
					activity.audioService.b ();
				}
				activity.refreshPlaybackUi();
				if (activity.audioService != null)
				{
					playing = activity.isPlayingPlaylist();
					if (playing)
					{
						PlaybackState state = activity.audioService.t();
						if (state == PlaybackState.Paused)
						{
							if (activity.controlsHider != null)
							{
								activity.controlsHider.a();
							}
						}
					}
				}
			}
		}
		else if ("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
		{
			activity.expandPlaylist();
		}
		else if ("com.mivorio.dev283381.app337041.Radio56364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
		{
			boolean playing = activity.audioService != null && (activity.audioService.s() == null || activity.audioService.s().b(activity.playlist));
			RepeatMode repeat = RepeatMode.OFF;
			PlaylistMode order = activity.currentOrder();
			Playlist newList = intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");

			if (newList != null)
			{
				activity.playlist = newList;
				activity.playlist.a (repeat);
				activity.playlist.a (order);

				Playlist serviceList = newList;
				if (activity.audioService != null)
				{
					serviceList = activity.playlist;
					if (serviceList != null)
					{
						Playlist currentList = activity.audioService.s();
						if (currentList != null)
						{
							Playlist.m();
							if (!currentList.a ((Object) activity.playlist))
							{
								if (currentList.b (serviceList))
								{
									int index = currentList.j();
									if (index == -1 || ! AudioItem.a(currentList.b(index), activity.audioService.y()))
									{
										AudioItem currentItem = activity.audioService.y();
										if (currentItem != null)
										{
											index = activity.playlist.a(currentItem);
											if (index == -1)
											{
												index = activity.playlist.a(currentItem.b());
											}
										}
										else
										{
											index = -1;
										}
									}
									if (activity.playlist.e(index))
									{
										activity.playlist.c(index);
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
								serviceList.a (activity.audioService.t());
							}
						}
						if (serviceList != null)
						{
							activity.audioService.a (serviceList);
							activity.audioService.b ();
						}
					}
				}
				activity.bindListAdapter (activity.getListView());
				if (playing)
				{
					activity.audioService.a (activity.playlist);
					activity.audioService.b ();
				}
			}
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
				PlaylistStatus status = PlaylistStatus.valueOf (value);
				switch (status)
				{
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
