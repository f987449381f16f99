package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound service, blinks the time of paused playback of this playlist, and shares
 * the playlist with the service.
 */
final class AudioServiceConnection5 implements ServiceConnection {
	final Radio56364 radio;
	
	AudioServiceConnection5(Radio56364 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		radio.audioService = (AudioService)((ServiceBinder)service).getService();
		radio.serviceBound = true;
		radio.refreshPlaybackUi();
		
		// A service paused on this playlist starts the time blinking, as the Paused broadcast
		// does.
		if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
			radio.controlsHider.start();
		}
		
		if (radio.playlist != null) {
			if (radio.audioService != null) {
				final Playlist audioServicePlaylist = radio.audioService.getPlaylist();
				
				// A missing or empty service playlist is replaced by this screen's playlist.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
					radio.audioService.setAutoPlay(false);
				} else {
					// On a match, the service's instance replaces the local playlist and the
					// adapter's, so all three use one object. A playlist that does not match is
					// left alone.
					if (radio.playlist.matches(audioServicePlaylist)) {
						radio.playlist = audioServicePlaylist;
						radio.audioService.refresh();
						radio.audioService.setAutoPlay(false);

						final PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
						
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
			}
		}
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		radio.serviceBound = false;
	}
}
