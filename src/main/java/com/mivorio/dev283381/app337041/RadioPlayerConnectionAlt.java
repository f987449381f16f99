/*
 * On binding to the audio service, stores it on the activity, updates the now-playing UI and
 * reconciles playlists. A service with no playlist or an empty one takes the activity's playlist;
 * a matching one is adopted by the activity and its list adapter.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Service connection for binding to AudioService
final class RadioPlayerConnectionAlt implements ServiceConnection {
	private final Radio56349 radio;
	
	RadioPlayerConnectionAlt(Radio56349 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		radio.audioService = (AudioService)((ServiceBinder)service).getService();
		radio.serviceBound = true;
		// Runs before the reconciliation below, so it sees radio.playlist before any swap.
		radio.updateNowPlaying();
		// A service paused on this playlist starts the time blinking, as the Paused broadcast does.
		if (radio.audioService != null && radio.isCurrentPlaylist() && radio.audioService.getState() == PlaybackState.Paused)
			radio.progressIndicator.start();
		if(radio.playlist != null && radio.audioService != null) {
			Playlist svcPlaylist = radio.audioService.getPlaylist();
			if(svcPlaylist == null || svcPlaylist.size() == 0) {
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.refresh();
				radio.audioService.setAutoPlay(false);
			}
			else {
				// A service playlist that does not match is left untouched, and the activity keeps
				// its own.
				if(radio.playlist.matches(svcPlaylist)) {
					radio.playlist = svcPlaylist;
					radio.audioService.refresh();
					radio.audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
					if(adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
			}
		}
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; the audioService reference stays set.
		radio.serviceBound = false;
	}
}
