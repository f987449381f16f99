/*
 * Copies the service position into Radio56352's seek bar and elapsed text. While playback
 * continues, it posts the radio's progressUpdater again after 1000 ms.
 */
package com.mivorio.dev283381.app337041;

/**
 * Updates Radio56352's position display and reposts itself every second while playing.
 */
final class Radio56352ProgressUpdater implements Runnable {
    final Radio56352 radio;

    Radio56352ProgressUpdater(Radio56352 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.audioService != null) {
            int position = radio.audioService.getPosition();
            if (radio.seekBar != null) {
                radio.seekBar.setProgress(position);
            }
            // A position of -1 shows "0:00" and is never formatted.
            radio.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            // The repost needs elapsedView, so a null view or stopped playback ends the chain.
            if (radio.audioService.isPlaying() && radio.elapsedView != null) {
                radio.elapsedView.postDelayed(radio.progressUpdater, 1000L);
            }
        }
    }
}
