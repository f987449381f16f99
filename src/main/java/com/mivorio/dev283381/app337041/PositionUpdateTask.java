package com.mivorio.dev283381.app337041;

/**
 * Updates Radio56355's position display and reposts itself every second while playing.
 */
final class PositionUpdateTask implements Runnable {
    final Radio56355 radio;

    PositionUpdateTask(Radio56355 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.audioService != null) {
            int position = radio.audioService.getPosition();
            // A position of -1 shows "0:00" instead of a formatted time.
            radio.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            // Not reposted once playback stops, so the display freezes until posted again.
            if (radio.seekBar != null) {
                radio.seekBar.setProgress(position);
                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.positionUpdateTask, 1000L);
                }
            } else if (radio.audioService.isPlaying()) {
                radio.timeCurrentView.postDelayed(radio.positionUpdateTask, 1000L);
            }
        }
    }
}
