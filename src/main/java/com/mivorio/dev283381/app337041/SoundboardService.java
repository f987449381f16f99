/*
 * An AudioService for soundboard clips. onStartCommand maps six action strings to the inherited
 * playback calls, and the get*Action methods return the matching strings. Once the player is
 * prepared, the state is set to Playing, the notification is updated and playback starts. A PLAY
 * intent that arrives while already playing first seeks back to 0 when the controls support it.
 * Most of the lifecycle hooks are left empty.
 */
package com.mivorio.dev283381.app337041;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	public void onPrepared(MediaPlayer mp) {

		setState(PlaybackState.Playing);
		// The notification text is the now-playing text followed by the localized "playing" label
		// in parentheses.
		String notifyText = getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")";

		updateNotification(notifyText);

		startPlayer();
	}

	@Override
	protected final void onSourceSetAt(String source, long position) {
	}

	@Override
	protected final void onSourceSet(String source) {
	}

	@Override
	protected final void onError() {
	}

	@Override
	protected final void onCompleted() {
	}

	@Override
	final int getSourceType() {
		return 1;
	}

	@Override
	final int getQueueType() {
		return 2;
	}

	@Override
	final void updateAudioFocus() {
		
		// Request focus only when it is not already held.
		
		if (focus != PlaybackFocus.Focused && focusHelper != null && focusHelper.requestFocus(3)) {
			focus = PlaybackFocus.Focused;
		}
	}
	
	@Override
	final void startPlayback(Intent intent) {

		// Restart from the beginning when already playing.
		if (state == PlaybackState.Playing && controls != null && controls.isActionSupported(PlayerAction.SEEK_TO)) {
			controls.seekTo(0);
		}

		super.startPlayback(intent);
	}

	@Override
	protected final void onStopped() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev283381.app337041.soundboard.action.PLAY".equals(action)) {
				startPlayback(intent);
			} else if ("com.mivorio.dev283381.app337041.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.mivorio.dev283381.app337041.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.mivorio.dev283381.app337041.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.mivorio.dev283381.app337041.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.mivorio.dev283381.app337041.soundboard.action.URL".equals(action)) {
				playFromUrl(intent);
			}
		}

		// START_NOT_STICKY tells the system not to recreate the service after it is killed unless
		// intents are still waiting to be delivered.
		return START_NOT_STICKY;
	}

	@Override
	protected final void onReset() {
	}

	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev283381.app337041.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev283381.app337041.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev283381.app337041.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev283381.app337041.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev283381.app337041.soundboard.action.REWIND";
	}

}
