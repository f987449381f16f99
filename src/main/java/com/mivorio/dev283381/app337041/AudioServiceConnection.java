package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for the audio service of Radio56344.
 */
final class AudioServiceConnection implements ServiceConnection {
	/** The radio. */
	final Radio56344 radio;

	AudioServiceConnection(final Radio56344 parentRadio) {
		super();
		this.radio = parentRadio;
	}

	@Override
	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {
		// Assumes the binder is a ServiceBinder; any other binder throws ClassCastException.
		this.radio.audioService = (AudioService) ((ServiceBinder) service)
				.getService();
		this.radio.connected = true;
		this.radio.refreshPlaybackUi();
		// A service paused on this playlist starts the buffering indicator, as the Paused
		// broadcast does.
		if (this.radio.audioService != null && this.radio.isServicePlayingPlaylist()
				&& this.radio.audioService.getState() == PlaybackState.Paused) {
			this.radio.bufferingIndicator.start();
		}
		if (this.radio.playlist != null && this.radio.audioService != null) {
			final Playlist serviceList = this.radio.audioService.getPlaylist();
			// The service's copy of this playlist replaces the local one, so the list shows its
			// current track; a service without a playlist gets the local one.
			if (serviceList != null && serviceList.size() != 0) {
				if (this.radio.playlist.isSamePlaylist(serviceList)) {
					this.radio.playlist = serviceList;
					this.radio.audioService.refresh();
					this.radio.audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) this.radio
							.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
			} else {
				this.radio.audioService.setPlaylist(this.radio.playlist);
				this.radio.audioService.refresh();
				this.radio.audioService.setAutoPlay(false);
			}
		}
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// Only the bound flag is cleared; audioService keeps its last reference.
		this.radio.connected = false;
	}
}
