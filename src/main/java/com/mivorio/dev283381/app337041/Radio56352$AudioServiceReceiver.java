package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio56352$AudioServiceReceiver extends BroadcastReceiver
{
	final Radio56352 activity;

	public Radio56352$AudioServiceReceiver(Radio56352 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if (activity.isPlayingPlaylist())
		{
			if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the new audio service state.
				String stateName = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.STATE");

				intent.getIntExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 0);

				// Update the UI based on the state.
				PlaybackState state = PlaybackState.valueOf(stateName);

				switch (state)
				{
				case Preparing:
					// Make sure there's an indication of what we're playing.
					if (activity.audioService != null)
						activity.setTrackTitle(activity.audioService.getNowPlayingText());

					// The play button should be hidden if something is
					// playing.
					activity.updatePlayButtons(true);

					// Stop blinking and show the elapsed time.
					if (activity.controlsHelper != null && activity.elapsedView != null)
					{
						activity.controlsHelper.stop();
						activity.elapsedView.setVisibility(View.VISIBLE);
					}

					// Reset the seek bar.
					if (activity.seekBar != null)
						activity.seekBar.setProgress(0);

					// Reset the time.
					activity.setTimeText("0:00");
					break;
				case Stopped:
					if (activity.seekBar == null)
						activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);

					// Reset the seek bar.
					if (activity.seekBar != null)
						activity.seekBar.setProgress(0);

					// Reset the time.
					activity.setTimeText("0:00");

					// Re-enable the play button.
					activity.updatePlayButtons(false);

					// Stop blinking and show the elapsed time.
					if (activity.controlsHelper != null && activity.elapsedView != null)
					{
						activity.controlsHelper.stop();
						activity.elapsedView.setVisibility(View.VISIBLE);
					}

					// Assume the service is no longer playing anything, so
					// clear the now playing text unless it already says there's no track.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						activity.setTrackTitle("");
					break;
				case Playing:
				{
					activity.updateNowPlaying();

					// The play button should be hidden if something is
					// playing.
					activity.updatePlayButtons(true);

					// Stop blinking and show the elapsed time.
					if (activity.controlsHelper != null && activity.elapsedView != null)
					{
						activity.controlsHelper.stop();
						activity.elapsedView.setVisibility(View.VISIBLE);
					}
				}
					break;
				case Paused:
					activity.updatePlayButtons(false);

					// Blink the elapsed time while paused.
					if (activity.controlsHelper != null)
						activity.controlsHelper.start();
					break;
				default:
					break;
				}

				// Tell the adapter to refresh (e.g. update control icons).
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED".equals(action))
			{
				if (activity.seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");

				if (text == null || text.length() == 0)
					text = activity.getString(R.string.no_track);
				else if (activity.audioService != null)
				{
					PlaybackState state = activity.audioService.getState();
					if (state == PlaybackState.Stopped
									&& activity.statusText != null
									&& !activity.statusText.equals(activity.getString(R.string.no_track)))
						text = "";
				}

				activity.setTrackTitle(text);
			}
			else if ("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do here.
			}
			else if ("com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");

				if (message != null)
					activity.setTrackTitle(message);
			}
		}
	}
}
