/*
 * Refreshes the playback position shown by the activity. It moves the seek bar when there is one,
 * always updates the current time text, and reposts positionUpdater one second later while the
 * service is playing, so updates stop when playback stops. Nothing happens while audioService is
 * null.
 */
package com.mivorio.dev283381.app337041;

final class ProgressUpdateRunnable4 implements Runnable {
    final Radio56361 activity;

    ProgressUpdateRunnable4(final Radio56361 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                final int position = activity.audioService.getPosition();
                // A position of -1 is still passed to the seek bar, but the time text shows 0:00
                // instead of a formatted value.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                } else {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }

                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.positionUpdater, 1000L);
                }
            } else {
                final int position = activity.audioService.getPosition();
                if (position != -1) {
                    activity.setCurrentTime(TimeFormatter.format(position));
                } else {
                    activity.setCurrentTime("0:00");
                }

                if (activity.audioService.isPlaying()) {
                    activity.currentTimeView.postDelayed(activity.positionUpdater, 1000L);
                }
            }
        }
    }
}
