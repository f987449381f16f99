/*
 * Connects Radio56363 to the audio service. On connect it stores the service, refreshes the
 * playback UI, freezes the time display if this playlist is paused, and reconciles playlists. An
 * empty or null service playlist receives the activity's playlist. A matching one replaces the
 * activity's copy and the adapter's, so all three share the service's instance. A different
 * non-empty playlist is left untouched.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioServiceConnection implements ServiceConnection {
	final Radio56363 radio;

	RadioServiceConnection(Radio56363 activity) {
		this.radio = activity;
	}

	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.radio.audioService = ((AudioService) ((ServiceBinder) binder).getService());
		this.radio.serviceConnected = true;

		radio.refreshPlaybackUi();

		// The time display is paused only when the service is paused on this activity's playlist.
		if ((this.radio.audioService != null) && (radio.isPlaylistPlaying()) && 
				(this.radio.audioService.getState() == PlaybackState.Paused)) {
			Radio56363.pauseTimeDisplay(this.radio);
		}

		if ((this.radio.playlist != null) && (this.radio.audioService != null)) {
			Playlist servicePlaylist = this.radio.audioService.getPlaylist();
			if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
				// Both this branch and the next refresh the service and set auto-play from
				// usesAudioCache after the playlist is settled.
				this.radio.audioService.setPlaylist(this.radio.playlist);
				this.radio.audioService.refresh();
				this.radio.audioService.setAutoPlay(Radio56363.usesAudioCache());
			} else if (this.radio.playlist.isSamePlaylist(servicePlaylist)) {
				this.radio.playlist = servicePlaylist;
				this.radio.audioService.refresh();
				this.radio.audioService.setAutoPlay(Radio56363.usesAudioCache());

				// The cast requires the list adapter to be a PlaylistAdapter. A null adapter is
				// skipped.
				PlaylistAdapter adapter = (PlaylistAdapter) this.radio.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(servicePlaylist);
				}
			}
		}
	}

	/**
	 * Only the flag is cleared; audioService keeps its last reference.
	 */
	public final void onServiceDisconnected(ComponentName name) {
		this.radio.serviceConnected = false;
	}
}
