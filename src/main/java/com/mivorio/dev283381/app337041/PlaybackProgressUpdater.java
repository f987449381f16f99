/*
 * Updates the playback position display: reads the audio service's position, sends it to the seek
 * bar if there is one and to showCurrentTime, and reposts itself every second while playing.
 */
package com.mivorio.dev283381.app337041;

/**
 * Periodically called from the SeekBar view so it's able to update itself.
 */
final class PlaybackProgressUpdater implements Runnable {
  @Override
  public void run() {
    if (radio.audioService != null) {
      if (radio.seekBar != null) {
        final int position = radio.audioService.getPosition();

        // A position of -1 shows 0:00, but the seek bar is still given -1 as its progress.
        if (position != -1) {
          radio.seekBar.setProgress(position);
          Radio56365.showCurrentTime(radio, Radio56365.formatTime(position));
        } else {
          radio.seekBar.setProgress(position);
          Radio56365.showCurrentTime(radio, "0:00");
        }

        if (radio.audioService.isPlaying()) {
          // Reposting radio.positionUpdater keeps the one-second cycle going; once playback stops
          // the loop ends until something posts it again.
          radio.seekBar.postDelayed(radio.positionUpdater, 1000);
        }
      } else {
        final int position = radio.audioService.getPosition();

        if (position != -1) {
          Radio56365.showCurrentTime(radio, Radio56365.formatTime(position));
        } else {
          Radio56365.showCurrentTime(radio, "0:00");
        }

        if (radio.audioService.isPlaying()) {
          radio.timeView.postDelayed(radio.positionUpdater, 1000);
        }
      }
    }
  }

  PlaybackProgressUpdater(final Radio56365 radio){this.radio = radio;}

  final Radio56365 radio;
}
