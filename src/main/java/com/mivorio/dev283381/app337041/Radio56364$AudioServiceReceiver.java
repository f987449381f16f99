/*
 * Turns audio service broadcasts into updates of the Radio56364 screen: playback state, position,
 * now-playing text and errors. A broadcast is dropped unless isPlayingPlaylist reports that the
 * service holds the activity's own playlist, so playback of another list leaves this screen alone.
 * The receiver writes straight into the activity's package-visible fields and calls its helpers
 * (setTimeText, setTrackTitle, updatePlayPause, refreshPlaybackUi). The activity registers it in
 * onStart and unregisters it in onStop.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio56364$AudioServiceReceiver extends BroadcastReceiver
{
	final Radio56364 activity;

	public Radio56364$AudioServiceReceiver (Radio56364 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive (Context context, Intent intent)
	{
		String action = intent.getAction ();

		if (activity.isPlayingPlaylist())
		{
			if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action))
			{
				String value = intent.getStringExtra ("com.mivorio.dev283381.app337041.extra.STATE");
				intent.getIntExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException when the STATE extra names no
				// PlaybackState constant, and NullPointerException when the extra is missing.
				PlaybackState state = PlaybackState.valueOf (value);

				switch (state)
				{
					case Stopped:
						// onStop clears seekBar, so it is looked up again before the progress is
						// reset to zero.
						if (activity.seekBar == null)
						{
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText("0:00");

						activity.updatePlayPause(false);
						// Stopping the hider and forcing the time view visible keeps the reset
						// time on screen; Playing and Preparing run the same pair.
						if (activity.controlsHider != null)
						{
							if (activity.timeCurrentView != null)
							{
								activity.controlsHider.stop();
								activity.timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// The title is blanked only when it is not already the no-track text, so
						// that message survives a stop.
						if (activity.statusText != null && ! activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							activity.setTrackTitle("");
						}
						break;

					case Playing:
						activity.refreshPlaybackUi();
						activity.updatePlayPause(true);
						if (activity.controlsHider != null)
						{
							if (activity.timeCurrentView != null)
							{
								activity.controlsHider.stop();
								activity.timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;

					case Paused:
						activity.updatePlayPause(false);
						if (activity.controlsHider != null)
						{
							// Paused is the one state that starts the hider instead of stopping
							// it.
							activity.controlsHider.start();
						}
						break;

					case Preparing:
						// Preparing shows the service's now-playing text and the pause button
						// before any audio plays, and resets the progress to zero.
						if (activity.audioService != null)
						{
							activity.setTrackTitle (activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPause(true);
						if (activity.controlsHider != null)
						{
							if (activity.timeCurrentView != null)
							{
								activity.controlsHider.stop();
								activity.timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText("0:00");
						break;

					default:
						break;
				}
				// Rows are redrawn after each state broadcast so the list shows the new state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED".equals(action))
			{
				if (activity.seekBar != null)
				{
					// A missing SEEK_POSITION extra counts as 0; the time text is updated whether
					// or not a seek bar exists.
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
				String value = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string. Otherwise, when the
				// service is stopped and the title shows something other than that string, the
				// title is blanked instead.
				if ((value == null) || (value.length() == 0))
				{
					value = activity.getString (R.string.no_track);
				}
				else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped
						&& activity.statusText != null
						&& !activity.statusText.equals(activity.getString(R.string.no_track)))
				{
					value = "";
				}
				activity.setTrackTitle(value);
			}
			else if ("com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action))
			{
				String value = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");
				// A missing message leaves the current title as it is.
				if (value != null)
				{
					activity.setTrackTitle(value);
				}
			}
		}
	}
}
