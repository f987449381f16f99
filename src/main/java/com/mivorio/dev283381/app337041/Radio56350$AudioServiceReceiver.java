/*
 * Turns audio-service broadcasts into updates of the owning Radio56350 screen. State changes drive
 * the play and pause buttons, the seek bar, the elapsed-time text, the blinking ticker and the
 * track title. Position broadcasts move the seek bar and the time text, while now-playing and
 * error broadcasts set the title. Every broadcast is dropped unless the screen's playlist is the
 * one the service is playing. The receiver keeps the activity it was built with, reads its package
 * fields and calls its helper methods directly.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio56350$AudioServiceReceiver extends BroadcastReceiver {
    final Radio56350 radio;

    public Radio56350$AudioServiceReceiver(Radio56350 radio) {
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // This check drops broadcasts about another screen's playlist. It also drops them while
        // the service is unbound, because isPlaylistPlaying is false whenever audioService is
        // null.
        if (radio.isPlaylistPlaying() == false) {
            return;
        }

        if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra(
            "com.mivorio.dev283381.app337041.extra.STATE");

            // valueOf needs a name from the enum. A missing or unknown state extra throws here
            // instead of being ignored, so senders must always include it.
            PlaybackState state = PlaybackState.valueOf(stateString);

            switch (state) {
            case Preparing:
                // Preparing shows the new track's text at once and zeroes the seek bar and time,
                // so the previous track's position does not linger while the new one loads.
                if (radio.audioService != null)
                    radio.setTrackTitle(radio.audioService.getNowPlayingText());
                radio.updatePlayButtons(true);
                radio.showCurrentTime();
                if (radio.seekBar != null)
                    radio.seekBar.setProgress(0);
                radio.setTimeText("0:00");
                break;

            case Stopped:
                radio.resetSeekBar();
                radio.updatePlayButtons(false);
                radio.showCurrentTime();

                // On stop the title is blanked, except when it already shows the no-track message,
                // which is kept.
                if ((radio.statusText != null)&&
                        (radio.statusText.equals(radio.getString(R.string.no_track)) == false))
                    radio.setTrackTitle("");
                break;

            case Playing:
                radio.refreshNowPlaying(); 
                radio.updatePlayButtons(true);
                radio.showCurrentTime();
                break;

            case Paused:
                radio.updatePlayButtons(false);
                // Paused starts the ticker that blinks the time. Preparing, Stopped and Playing
                // call showCurrentTime, which stops that ticker and leaves the time visible.
                radio.blinkCurrentTime();
                break;

            default:
                break;
            }

            // The list is redrawn after every state change so its rows pick up the new state. The
            // cast requires the list adapter to be a BaseAdapter.
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED".equals(action)) {
            // The seek bar is optional; without it only the time text follows. A missing extra
            // reads as position 0.
            if (radio.seekBar != null) {
                int seekPos = intent.getIntExtra(
                "com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);

                radio.seekBar.setProgress(seekPos);

                radio.setTimeText(TimeFormatter.format(seekPos));
            } else {
                int seekPos = intent.getIntExtra(
                "com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
                radio.setTimeText(TimeFormatter.format(seekPos));
            }
        } else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String desc = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");

            // A null or empty text falls back to the no-track message. A real text is still
            // blanked while the service is stopped, unless the title already shows the no-track
            // message, matching the Stopped case above.
            if ((desc == null)||(desc.length() == 0))
                desc = radio.getString(R.string.no_track);
            else
            {
                if ((radio.audioService != null)&&
                (radio.audioService.getState() == PlaybackState.Stopped)&&
                (radio.statusText != null)&&
                (radio.statusText.equals(radio.getString(R.string.no_track)) == false))
                    desc = "";
            }

            radio.setTrackTitle(desc);
        } else if ("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED".equals(action)) {
            // Nothing to update for a track change.
        } else if ("com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action)) {
            // Only a non-null message replaces the title; an error broadcast without one changes
            // nothing.
            String message = intent.getStringExtra(
            "com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");
            if (message != null)
                radio.setTrackTitle(message);
        }
    }

}
