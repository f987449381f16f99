package com.mivorio.dev283381.app337041;

/**
 * Updates Radio56354's position display and reposts itself every second while playing.
 */
final class PositionRunnable implements Runnable {
    final Radio56354 radio;

    PositionRunnable(Radio56354 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.audioService != null) {
            int position = radio.audioService.getPosition();
            // A position of -1 shows "0:00" instead of a formatted time.
            radio.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            // Not reposted once playback stops, so the display freezes until posted again.
            if (radio.seekBar != null) {
                radio.seekBar.setProgress(position);
                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.positionRunnable, 1000L);
                }
            } else if (radio.audioService.isPlaying()) {
                radio.currentTimeView.postDelayed(radio.positionRunnable, 1000L);
            }
        }
    }
}
