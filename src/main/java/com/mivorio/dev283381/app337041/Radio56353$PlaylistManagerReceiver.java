/*
 * Applies replies from the playlist manager service to the radio activity. Loaded and expanded
 * replies carry a Playlist parcelable, which replaces the activity's playlist and takes the stored
 * repeat mode and the current playback mode. The new list is then synced to the audio service and
 * shown, and a loaded list is also saved back. A not-loaded reply starts an expansion from
 * resources, whose result comes back later as an expanded reply. An ERROR reply with status
 * ERROR_EXPANDING hides the refresh spinner.
 */
package com.mivorio.dev283381.app337041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56353$PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Radio56353 radio;

	public Radio56353$PlaylistManagerReceiver(Radio56353 activity) {
		radio = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Playlist stitchedPlaylist;
		RepeatMode inRepeatMode;
		PlaylistMode inPlaylistMode;
		boolean updateCurrentTrack = false;
		
		if ("com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			
			// This is computed before radio.playlist is replaced, so it compares the service's
			// list with the old one: true when the service has no playlist or held this same list.
			updateCurrentTrack = radio.audioService != null &&
				(radio.audioService.getPlaylist() == null ||
				 radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
			
			inRepeatMode = PodcastPreferences.getRepeatMode(radio);
			// getPlaybackMode reads the current playlist's mode, so the mode is captured first and
			// then carried over to the new list.
			inPlaylistMode = radio.getPlaybackMode();
			
			stitchedPlaylist = 
    			(Playlist)intent.getParcelableExtra("com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");
    		
			if (stitchedPlaylist != null) {
				
				radio.playlist = stitchedPlaylist;
				radio.playlist.setRepeatMode(inRepeatMode);
				radio.playlist.setPlaylistMode(inPlaylistMode);
				
				// syncServicePlaylist hands the list to the service unless the service holds a
				// different playlist; when updateCurrentTrack is set, the list is given to the
				// service again and refreshed.
				radio.syncServicePlaylist(radio.playlist);
            
            	radio.updateList(radio.getListView());
	            
            	// Only loaded lists are saved here; expanded lists are saved by the manager
            	// because expandPlaylist asks it to.
            	radio.savePlaylist();

                if (updateCurrentTrack) {
                	radio.audioService.setPlaylist(radio.playlist);
                	radio.audioService.refresh();
                }
                
				// Update display
				radio.updateNowPlaying();
				
				if (radio.audioService != null && 
					radio.isPlaylistActive()) {
					
					// A paused service restarts the animator, the same as a Paused state broadcast
					// does.
					if (radio.audioService.getState() == PlaybackState.Paused) {
						if (radio.loadingAnimator != null) {
							radio.loadingAnimator.start();
						}
				    }
				}
            }
		}
		else if ("com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

			// No saved list could be loaded, so the list is built from the resource arrays
			// instead.
			radio.expandPlaylist();
		}
		else if ("com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			
			updateCurrentTrack = radio.audioService != null &&
				(radio.audioService.getPlaylist() == null ||
				 radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
			
			inRepeatMode = PodcastPreferences.getRepeatMode(radio);
			inPlaylistMode = radio.getPlaybackMode();
			
			stitchedPlaylist = (Playlist)intent.getParcelableExtra(
				"com.mivorio.dev283381.app337041.PlaylistManager.extra.PLAYLIST");		
							
            if (stitchedPlaylist != null) {
            	
            	radio.playlist = stitchedPlaylist;
            	radio.playlist.setRepeatMode(inRepeatMode);
            	radio.playlist.setPlaylistMode(inPlaylistMode);
            	
            	radio.syncServicePlaylist(radio.playlist);
            	
            	radio.updateList(radio.getListView());
                
                if (updateCurrentTrack) {
                	radio.audioService.setPlaylist(radio.playlist);
                	radio.audioService.refresh();
                }
            }
            
            // The spinner is hidden even when the reply carried no playlist.
            radio.hideRefreshProgress();
		}
		else if ("com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

		}
		else if ("com.mivorio.dev283381.app337041.Radio56353.PlaylistManager.broadcast.ERROR".equals(action)) {
			
			String stringStatus = intent.getStringExtra(
					"com.mivorio.dev283381.app337041.PlaylistManager.extra.STATUS");
			// A reply without a status is ignored. Any other status must be an exact
			// PlaylistStatus name, or valueOf throws.
			if (stringStatus == null) {
				return;
			}
			
			PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
			
			switch (status) {
				
				case ERROR_EXPANDING:
					radio.hideRefreshProgress();
					break;
					default:
						break;
			}
		}
	}
}
