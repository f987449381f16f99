/*
 * Connects Radio56356 to the audio service and brings the activity and the service into agreement
 * on one playlist. When the service connects, the service is stored, marked bound and the playback
 * UI is refreshed. Then one of two things happens. If the service already holds a non-empty
 * playlist that matches the activity's, the activity adopts the service's instance. If the service
 * holds no tracks, the service is given the activity's playlist instead. Disconnection only clears
 * the bound flag.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

	final class AudioServiceConnection4 implements ServiceConnection {
		
		AudioServiceConnection4(Radio56356 radio) {
	    this.radio = radio;
	  }

	  @Override
	  public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
	    // The cast assumes the service returns a ServiceBinder; any other binder throws
	    // ClassCastException here.
	    ServiceBinder servicebinder = (ServiceBinder)ibinder;
	    radio.audioService = (AudioService)servicebinder.getService();
	    radio.serviceBound = true;
	    radio.refreshPlaybackUi();
	    // The progress timer is started only when this activity's playlist is active and the
	    // service reports Paused.
	    if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused)
	      radio.progressTimer.start();
	    if (radio.playlist != null && radio.audioService != null)
	    {
	      Playlist playlist = radio.audioService.getPlaylist();
	      if (playlist != null && playlist.size() != 0)
	      {
	        // When the playlists don't match, nothing is changed: the service keeps playing its
	        // own list and the adapter keeps the activity's.
	        if (radio.playlist.matches(playlist))
	        {
	          // Replaces the activity's copy with the service's instance, so both share one
	          // Playlist object from here on.
	          radio.playlist = playlist;
	          radio.audioService.refresh();
	          AudioService audioservice = radio.audioService;
	          // Auto play is turned off on both branches, so binding alone never starts playback.
	          audioservice.setAutoPlay(false);
	          PlaylistAdapter playlistadapter = (PlaylistAdapter)radio.getListAdapter();
	          if (playlistadapter != null)
	            playlistadapter.setPlaylist(playlist);
	        }
	      } else
	      {
	        // This runs when the service returned null or an empty playlist, so the activity's
	        // list is pushed to it.
	        radio.audioService.setPlaylist(radio.playlist);
	        radio.audioService.refresh();
	        AudioService audioservice = radio.audioService;
	        audioservice.setAutoPlay(false);
	      }
	    }
	  }

	  @Override
	  public final void onServiceDisconnected(ComponentName componentname) {
	    // Only the flag is cleared; audioService keeps its last reference, so other code should
	    // check serviceBound before using it.
	    radio.serviceBound = false;
	  }
	  
	  private final Radio56356 radio;
}
