/*
 * Turns playback-service broadcasts into screen updates on the Radio56351 activity. State changes
 * switch the play and pause buttons, reset the seek bar and elapsed text, and start or stop the
 * time blink. Position broadcasts move the seek bar and time text, and now-playing and error
 * broadcasts replace the title. Nothing happens unless the service holds the activity's playlist.
 * The receiver reads and writes the activity's package-visible fields directly and relies on the
 * activity's helpers for lazy view lookup.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio56351$AudioServiceReceiver extends BroadcastReceiver
{
	final Radio56351 radio;

	public Radio56351$AudioServiceReceiver(Radio56351 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Computed once per broadcast; it is true only when the service exists and holds the same
		// playlist as the activity, so broadcasts about any other playlist leave the screen
		// untouched.
		boolean isPlayingPlaylist = radio.isPlayingPlaylist();
		if (isPlayingPlaylist)
		{
			if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr =
						intent.getStringExtra("com.mivorio.dev283381.app337041.extra.STATE");
				intent.getIntExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws NullPointerException when the STATE extra is missing and
				// IllegalArgumentException when it names no PlaybackState constant, and neither is
				// caught here.
				switch (PlaybackState.valueOf(stateStr))
				{
					// Preparing zeroes the seek bar and elapsed text; the title is refreshed from
					// the service only when the service reference is set.
					case Preparing:
						if (radio.audioService != null)
						{
							radio.setTrackTitle(radio.audioService.getNowPlayingText());
						}
						radio.updatePlayPauseButtons(true);
						radio.stopTimeBlinking();
						if (radio.seekBar != null)
						{
							radio.seekBar.setProgress(0);
						}
						radio.setElapsedText("0:00");
						break;
					case Stopped:
						radio.resetSeekBar();
						radio.updatePlayPauseButtons(false);
						radio.stopTimeBlinking();

						// Clears the title unless it is null or already the no-track text; for
						// example "Song A" becomes "", while the no-track string stays as it is.
						String title = radio.statusText;
						if (title == null || title.equals(radio.getString(R.string.no_track)))
						{
							// No change needed
						}
						else
						{
							radio.setTrackTitle("");
						}
						break;
					case Playing:
						radio.updatePlaybackUi();
						radio.updatePlayPauseButtons(true);
						radio.stopTimeBlinking();
						break;
					// Paused shows the play button and starts the elapsed-time blink, which each
					// of the other three handled states stops.
					case Paused:
						radio.updatePlayPauseButtons(false);
						radio.startTimeBlinking();
						break;
					default:
						break;
				}

				// Runs for every state-change broadcast, including states that hit the default
				// branch, so list rows are redrawn with the new state.
				BaseAdapter listAdapter = (BaseAdapter) radio.getListAdapter();
				if (listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED".equals(action))
			{
				// Both branches format the same SEEK_POSITION extra as elapsed text; only when the
				// seek bar exists does it also take the raw millisecond value as its progress, and
				// a missing extra gives 0.
				if (radio.seekBar != null)
				{
					int elapsedMillisecs = intent.getIntExtra(
							"com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
					radio.seekBar.setProgress(elapsedMillisecs);
					radio.setElapsedText(TimeFormatter.format(
							elapsedMillisecs));
				}
				else
				{
					int elapsedMillisecs = intent.getIntExtra(
							"com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
					radio.setElapsedText(TimeFormatter.format(
							elapsedMillisecs));
				}
			}
			else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track string; a real text is blanked
				// instead when the service is stopped and the title shows something other than
				// no-track, matching the Stopped case above.
				if (text == null || text.length() == 0)
				{
					text = radio.getString(R.string.no_track);
				}
				else if (radio.audioService != null &&
						radio.audioService.getState() == PlaybackState.Stopped &&
						radio.statusText != null &&
						!radio.statusText.equals(radio.getString(R.string.no_track)))
				{
					text = "";
				}
				radio.setTrackTitle(text);
			}
			else if ("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");
				// A missing message leaves the current title in place.
				if (message != null)
				{
					radio.setTrackTitle(message);
	    		}
			}
		}
	}
}
