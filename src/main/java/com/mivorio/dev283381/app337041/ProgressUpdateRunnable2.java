/*
 * Copies the audio service's position into the seek bar and the current-time text. While playing,
 * it reposts the radio's position updater one second later, so updates repeat until playback
 * stops.
 */
package com.mivorio.dev283381.app337041;

final class ProgressUpdateRunnable2 implements Runnable {
    final Radio56353 radio;

    ProgressUpdateRunnable2(Radio56353 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int position = radio.audioService.getPosition();
                // A position of -1 shows as 0:00, but the seek bar still receives -1.
                if (position != -1) {
                    radio.seekBar.setProgress(position);
                    radio.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    radio.seekBar.setProgress(position);
                    radio.setCurrentTimeText("0:00");
                }

                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
                }
            } else {
                // Without a seek bar, only the text is updated and the repost goes through
                // currentTimeView, which must then be non-null.
                int position1 = radio.audioService.getPosition();
                if (position1 != -1) {
                    radio.setCurrentTimeText(TimeFormatter.format(position1));
                } else {
                    radio.setCurrentTimeText("0:00");
                }

                if (radio.audioService.isPlaying()) {
                    radio.currentTimeView.postDelayed(radio.positionUpdater, 1000L);
                }
            }
        }
    }
}
