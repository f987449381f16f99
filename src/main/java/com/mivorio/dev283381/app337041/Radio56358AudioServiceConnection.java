/*
 * Handles binding to the audio service and lines up the activity's playlist with the service's. On
 * connect it stores the service, marks it connected and refreshes the playback UI. If the service
 * has no playlist, it is given the activity's one. If the service holds the same playlist, the
 * activity and adapter switch to the service's instance. Either way autoplay is turned off.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio56358AudioServiceConnection implements ServiceConnection {

	Radio56358AudioServiceConnection(Radio56358 radio) {
		this.radio = radio;
	}

	final Radio56358 radio;

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be a ServiceBinder wrapping an AudioService, or these casts throw
		// ClassCastException.
		this.radio.audioService = ((AudioService) ((ServiceBinder) binder).getService());
		this.radio.serviceConnected = true;
		this.radio.updatePlaybackUi();
		// The loading indicator starts only when the service is paused on this activity's
		// playlist.
		if ((this.radio.audioService != null) && (this.radio.isServiceOnThisPlaylist())
				&& (this.radio.audioService.getState() == PlaybackState.Paused)) {
			this.radio.loadingIndicator.start();
		}
		if ((this.radio.playlist != null) && (this.radio.audioService != null)) {
			Playlist servicePlaylist = this.radio.audioService.getPlaylist();
			if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
				// the service has no playlist yet, hand it ours
				this.radio.audioService.setPlaylist(this.radio.playlist);
				this.radio.audioService.refresh();
				AudioService service = this.radio.audioService;
				service.setAutoPlay(false);
			} else if (this.radio.playlist.isSamePlaylist(servicePlaylist)) {
				this.radio.playlist = servicePlaylist;
				this.radio.audioService.refresh();
				AudioService service = this.radio.audioService;
				service.setAutoPlay(false);
				PlaylistAdapter adapter = (PlaylistAdapter) this.radio.getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(servicePlaylist);
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		this.radio.serviceConnected = false;
	}
}
