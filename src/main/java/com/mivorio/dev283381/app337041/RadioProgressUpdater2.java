/*
 * Refreshes the playback position shown on the radio screen from the audio service. While playback
 * continues, it reposts the screen's progressUpdater to run again after 1000 ms, on the seek bar
 * if there is one and otherwise on the time text view.
 */
package com.mivorio.dev283381.app337041;

final class RadioProgressUpdater2 implements Runnable {

    final Radio56350 radio;

    RadioProgressUpdater2(Radio56350 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Without a service, nothing is updated and nothing is reposted, which ends the loop.
        if(radio.audioService != null) {
            if(radio.seekBar != null) {
                final int pos = radio.audioService.getPosition();
                // A position of -1 means none is known: the seek bar is still given -1, and the
                // text shows 0:00 instead of a formatted time.
                if(pos != -1) {
                    radio.seekBar.setProgress(pos);
                    radio.setTimeText(TimeFormatter.format(pos));
                } else {
                    radio.seekBar.setProgress(pos);
                    radio.setTimeText("0:00");
                }
                
                if(radio.audioService.isPlaying()) {
                    // Reposting stops once isPlaying is false, so a pause or stop ends the loop
                    // until progressUpdater is posted again.
                    radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
                }
            } else {
                // no seek bar: only the time text is updated
                final int pos = radio.audioService.getPosition();
                if(pos != -1) {
                    radio.setTimeText(TimeFormatter.format(pos));
                } else {
                    radio.setTimeText("0:00");
                }

                if(radio.audioService.isPlaying()) {
                    // currentTimeView must be non-null here whenever playback is running.
                    radio.currentTimeView.postDelayed(radio.progressUpdater, 1000L);
                }
            }
        }
    }
}
