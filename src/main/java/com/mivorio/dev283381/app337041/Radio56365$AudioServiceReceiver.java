/*
 * Turns audio service broadcasts into updates of the owning Radio56365 screen. onReceive does
 * nothing unless the owner's shown playlist is the one the service is playing. It then branches on
 * the action: state changes switch the play and pause controls, the time blink and the seek bar;
 * position broadcasts move the seek bar and the time text; now-playing text broadcasts set the
 * title; error broadcasts show their message as the title. Every change goes through Radio56365's
 * static helpers, applied to the owner set once in the constructor.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Broadcast receiver used to receive information broadcast from the audio service.
 */
public class Radio56365$AudioServiceReceiver extends BroadcastReceiver {
    /** Reference to the parent activity. */
    final Radio56365 owner;

    /**
     * Constructs a broadcast receiver for the specified playlist activity.
     * 
     * @param activity the activity that owns this receiver.
     */
    public Radio56365$AudioServiceReceiver(final Radio56365 activity) {
        owner = activity;
    }

    /**
     * Returns the playback state with the specified name, or null if there is none.
     */
    private static PlaybackState parseState(final String name) {
        // A missing state extra becomes null, so onReceive returns before touching any view.
        if (name == null) {
            return null;
        }

        try {
            // valueOf matches enum constant names exactly, so a name in the wrong case or an
            // unknown name throws IllegalArgumentException.
            return PlaybackState.valueOf(name);
        } catch (IllegalArgumentException e) {
            // An unknown state name becomes null instead of an exception escaping onReceive.
            return null;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        // Broadcasts are ignored while the service plays some other playlist, so another player
        // screen cannot move these controls.
        if (owner.isPlayingPlaylist()) {
            if ("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.STATE");
                intent.getIntExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", 0);

                final PlaybackState state = parseState(stateString);

                // An absent or unknown state skips both the switch and the adapter refresh that
                // follows it.
                if (state == null) {
                    return;
                }

                switch (state) {
                    case Preparing:
                        // audioService is assigned through the service connection and can still be
                        // null, so the title comes from the service only while it is bound.
                        if (owner.audioService != null) {
                            Radio56365.showTrackTitle(owner, owner.audioService.getNowPlayingText());
                        }

                        Radio56365.showPlayingControls(owner, true);
                        Radio56365.stopTimeBlink(owner);

                        // seekBar is set to null in onStop and may not have been looked up again
                        // yet.
                        if (owner.seekBar != null) {
                            owner.seekBar.setProgress(0);
                        }

                        Radio56365.showCurrentTime(owner, "0:00");
                        break;

                    case Stopped:
                        Radio56365.resetPosition(owner);
                        Radio56365.showPlayingControls(owner, false);
                        Radio56365.stopTimeBlink(owner);

                        // The title is blanked unless it already shows the no-track text, which
                        // keeps that placeholder visible after a stop.
                        if (owner.statusText != null && !owner.statusText.equals(owner.getString(R.string.no_track))) {
                            Radio56365.showTrackTitle(owner, "");
                        }
                        break;

                    case Playing:
                        // updateNowPlaying also posts the position updater while the service is
                        // playing, so the time keeps moving after this broadcast.
                        Radio56365.albumArtEnabled();
                        Radio56365.seekBarEnabled();
                        owner.updateNowPlaying();
                        Radio56365.showPlayingControls(owner, true);
                        Radio56365.stopTimeBlink(owner);
                        break;

                    case Paused:
                        Radio56365.showPlayingControls(owner, false);
                        // Pause is the only state that starts the blink. Preparing, Stopped and
                        // Playing each stop it, so the time view ends up visible again.
                        Radio56365.startTimeBlink(owner);
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every recognised state change so the list shows the
                // current state of the playing row.
                final BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED".equals(action)) {
                // With a seek bar present, progress and time text both follow the broadcast
                // position. Without one only the time text changes; the bar is not looked up here.
                if (owner.seekBar != null) {
                    final int currentPosition = intent.getIntExtra(
                            "com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
                    owner.seekBar.setProgress(currentPosition);
                    Radio56365.showCurrentTime(owner, Radio56365.formatTime(currentPosition));
                } else {
                    Radio56365.seekBarEnabled();
                    final int currentPosition = intent.getIntExtra(
                            "com.mivorio.dev283381.app337041.extra.SEEK_POSITION", 0);
                    Radio56365.showCurrentTime(owner, Radio56365.formatTime(currentPosition));
                }
            } else if ("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio56365.nowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no-track string. A stopped service keeps a
                // real title from showing by blanking it instead, unless the placeholder is
                // already displayed.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = owner.getString(R.string.no_track);
                } else if (owner.audioService != null && owner.audioService.getState() == PlaybackState.Stopped
                        && owner.statusText != null && !owner.statusText.equals(owner.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                Radio56365.showTrackTitle(owner, nowPlayingText);
            } else if (!"com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev283381.app337041.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    Radio56365.showTrackTitle(owner, errorMessage);
                }
            }
        }
    }
}
