package com.mivorio.dev283381.app337041;

/**
 * Shows the player's position on Radio56351's seek bar and time text.
 */
final class PositionUpdateRunnable implements Runnable {

    final Radio56351 radio;

    PositionUpdateRunnable(Radio56351 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if(radio.audioService != null) {
            final int pos = radio.audioService.getPosition();
            // A position of -1 means none: the time reads 0:00.
            if(radio.seekBar != null) {
                radio.seekBar.setProgress(pos);
            }
            radio.setElapsedText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
            // Reposts itself every second only while playing; a pause or stop ends the loop until
            // it is posted again.
            if(radio.audioService.isPlaying() && radio.timeCurrentView != null) {
                radio.timeCurrentView.postDelayed(radio.positionUpdater, 1000L);
            }
        }
    }
}
