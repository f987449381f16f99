package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for the audio service.
 */
final class AudioServiceConnectionAlt implements ServiceConnection {
	/** The radio. */
	final Radio56346 radio;

	/**
	 * Instantiates a new audio service connection.
	 * 
	 * @param parentRadio
	 *            the parent radio
	 */
	AudioServiceConnectionAlt(final Radio56346 parentRadio) {
		super();
		this.radio = parentRadio;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.ServiceConnection#onServiceConnected(android.content.
	 * ComponentName, android.os.IBinder)
	 */
	@Override
	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {
		// Service bound. Track it
		this.radio.audioService = (AudioService) ((ServiceBinder) service)
				.getService();
		// Assumes the binder is a ServiceBinder; any other binder throws ClassCastException before
		// this flag is set.
		this.radio.serviceBound = true;
		// Update the now playing display.
		this.radio.updateNowPlaying();
		// Start the time blink if the service is paused on this playlist.
		if (this.radio.audioService != null && this.radio.isPlayingPlaylist()) {
			// Only a paused service starts the blink, as the Paused broadcast does.
			if (this.radio.audioService.getState() == PlaybackState.Paused) {
				this.radio.progressTimer.start();
			}
		}
		// Check for a newly loaded playlist or a resumed playlist.
		if (this.radio.playlist != null && this.radio.audioService != null) {
			final Playlist serviceList = this.radio.audioService.getPlaylist();
			// A non-empty service playlist replaces the local one when it is the same playlist,
			// and the adapter is pointed at it so the list shows it.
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
				// Hand the local playlist to the service.
				this.radio.audioService.setPlaylist(this.radio.playlist);
				this.radio.audioService.refresh();
				this.radio.audioService.setAutoPlay(false);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.ServiceConnection#onServiceDisconnected(android.content
	 * .ComponentName)
	 */
	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// Only the bound flag is cleared; audioService keeps its last reference.
		this.radio.serviceBound = false;
	}
}
