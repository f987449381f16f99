/*
 * Shows the playback position once per run and reschedules itself each second while playing. The
 * seek bar, when present, gets the raw position; the time text gets formatTime's result, and -1
 * means no position and shows as 0:00.
 */
package com.mivorio.dev283381.app337041;

final class ProgressUpdateTask2 implements Runnable {
    final Radio56360 radio;

    ProgressUpdateTask2(final Radio56360 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                final int position = radio.audioService.getPosition();

                if (position != -1) {
                    radio.seekBar.setProgress(position);
                    radio.setTimeText(Radio56360.formatTime(position));
                } else {
                    // The seek bar still receives -1 here, while the text shows 0:00.
                    radio.seekBar.setProgress(position);
                    radio.setTimeText("0:00");
                }

                // Reposts timeUpdater after 1000 ms; when playback has stopped nothing is posted
                // and the updates end.
                if (radio.audioService.isPlaying())
                    radio.seekBar.postDelayed(radio.timeUpdater, 1000);
            } else {
                final int position = radio.audioService.getPosition();

                if (position != -1) {
                    radio.setTimeText(Radio56360.formatTime(position));
                } else {
                    radio.setTimeText("0:00");
                }

                // Without a seek bar the repost goes through timeCurrentView, which must then be
                // non-null.
                if (radio.audioService.isPlaying())
                    radio.timeCurrentView.postDelayed(radio.timeUpdater, 1000);
            }
        }
    }
}
