/*
 * Mirrors the audio service's broadcasts onto the radio playlist screen, but only while the
 * service is playing the same playlist the screen shows; otherwise every broadcast is dropped.
 * State changes switch the play and pause buttons, start or stop the buffering indicator, reset
 * the time and seek bar, then ask the list adapter to redraw. Position changes move the seek bar
 * and time text, and now-playing text and error broadcasts set the track title. The receiver reads
 * and writes the screen's package-visible fields directly, and the screen registers it in onStart
 * and unregisters it in onStop.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio56344$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * The screen whose fields and helpers every branch reads and updates; set once by the
     * constructor.
     */
    final Radio56344 radio;

    public Radio56344$AudioServiceReceiver(Radio56344 radio)
	{
		this.radio = radio;
	}

	@Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Checked on every broadcast: when the service holds another playlist, or either side is
        // null, nothing on screen changes.
        if (radio.isServicePlayingPlaylist())
        {
            if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action))
            {

                // The state extra must name a PlaybackState constant; valueOf throws on null or on
                // an unknown name.
                String state = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.STATE");
                int type = intent
                    .getIntExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 0);

                PlaybackState playerState2 = PlaybackState
                    .valueOf(state);

                // A state not listed below skips straight to the adapter refresh after the switch.
                switch (playerState2)
                {
                    case Playing:
                        // Playing: refreshPlaybackUi also posts positionUpdater when the service
                        // reports it is playing; the buttons then show pause, and the indicator
                        // stops so the elapsed time is visible again.
                        radio.refreshPlaybackUi();
                        radio.updatePlayPauseButtons(true);

                        if (radio.bufferingIndicator != null && radio.timeCurrentView != null)
                        {
                        	radio.bufferingIndicator.stop();
                        	radio.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Preparing:

                        // Preparing: the title comes from the service's now-playing text before
                        // playback starts, and the seek bar and time are reset to zero for the new
                        // track.
                        if (radio.audioService != null)
                            radio.setTrackTitle(radio.audioService
                                .getNowPlayingText());

                        radio.updatePlayPauseButtons(true);

                        if (radio.bufferingIndicator != null && radio.timeCurrentView != null)
                        {
                        	radio.bufferingIndicator.stop();
                        	radio.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (radio.seekBar != null)
                            radio.seekBar.setProgress(0);

                        radio.setTimeText("0:00");
                        break;
                    case Paused:
                        // Paused is the only state that starts the buffering indicator rather than
                        // stopping it; the playlist receiver does the same when a loaded playlist
                        // finds the service paused.
                        radio.updatePlayPauseButtons(false);

                        if (radio.bufferingIndicator != null)
                        {
                        	radio.bufferingIndicator.start();
                        }

                        break;
                    case Stopped:

                        // onStop clears seekBar, and this branch is the only place here that finds
                        // it again by id, so the reset to zero has a view to act on.
                        if (radio.seekBar == null)
                            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);

                        if (radio.seekBar != null)
                            radio.seekBar.setProgress(0);

                        radio.setTimeText("0:00");
                        radio.updatePlayPauseButtons(false);

                        if (radio.bufferingIndicator != null && radio.timeCurrentView != null)
                        {
                        	radio.bufferingIndicator.stop();
                        	radio.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it is not already the no-track string, so
                        // that message stays visible after a stop.
                        if (radio.statusText != null)
                        {
                        	if (!radio.statusText.equals(radio
                        			.getString(R.string.no_track)))
                        	{
                                radio.setTrackTitle("");
                        	}
                        }

                        break;
                }

                // Runs after every state change so the list rows redraw against the new playback
                // state; the cast needs the list adapter to be a BaseAdapter.
                BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED"
                .equals(action))
            {
                // A missing position extra counts as 0; with a seek bar, the bar and the time text
                // take the same value, otherwise only the text is updated.
                if (radio.seekBar != null)
                {
                    int progress = intent.getIntExtra(
                    	"com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);

                    radio.seekBar.setProgress(progress);

                    radio.setTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    int position = intent
                        .getIntExtra(
                        	"com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);

                    radio.setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action))
            {
                String nowPlayingText = intent
                    .getStringExtra("com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");

                // A null or empty text is shown as the no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = radio.getString(R.string.no_track);
                }
                else
                {
                    // While the service is stopped, a non-empty text is replaced by an empty
                    // title, unless the current title is null or already the no-track string,
                    // matching the Stopped branch above.
                    if (radio.audioService != null && radio.audioService.getState() == PlaybackState.Stopped)
                    {
                        if (radio.statusText != null)
                        {
                        	if (!radio.statusText.equals(radio
                        			.getString(R.string.no_track)))
                        	{
                                nowPlayingText = "";
                        	}
                        }
                    }
                }

                radio.setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action))
            {
                String msg = intent
                    .getStringExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");

                // An error broadcast without a message leaves the title as it was.
                if (msg != null)
                {
                    radio.setTrackTitle(msg);
                }
            }
        }
    }
}
