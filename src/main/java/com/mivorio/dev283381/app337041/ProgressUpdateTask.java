/*
 * Shows the playback position once per run and reschedules itself each second while playing. The
 * seek bar, when present, gets the raw position; the time text gets the formatted one, and -1
 * means no position and shows as 0:00.
 */
package com.mivorio.dev283381.app337041;

final class ProgressUpdateTask implements Runnable {
    final Radio56359 radio;

    ProgressUpdateTask(Radio56359 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int position = radio.audioService.getPosition();
                if (position != -1) {
                    radio.seekBar.setProgress(position);
                    radio.setCurrentTime(TimeFormatter.format(position));
                } else {
                    // The seek bar still receives -1 here, while the text shows 0:00.
                    radio.seekBar.setProgress(position);
                    radio.setCurrentTime("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    // Reposts positionUpdater after 1000 ms; once playback stops no repost happens
                    // and the loop ends.
                    radio.seekBar.postDelayed(radio.positionUpdater, 1000);
                }
            } else {
                int position = radio.audioService.getPosition();
                if (position != -1) {
                    radio.setCurrentTime(TimeFormatter.format(position));
                } else {
                    radio.setCurrentTime("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    // Without a seek bar the repost goes through timeCurrentView, which must then
                    // be non-null.
                    radio.timeCurrentView.postDelayed(radio.positionUpdater, 1000);
                }
            }
        }
    }
}
