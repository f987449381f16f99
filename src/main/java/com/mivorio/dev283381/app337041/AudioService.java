package com.mivorio.dev283381.app337041;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it. Screens bind with the action audio.action.START, set
 * their Playlist (the same object, whose current index and playback state the service keeps in
 * step) and send the play (extra TRACK_INDEX), pause, stop, next and previous actions as start
 * commands. It broadcasts its state, the position once a second while playing, the now-playing
 * text, track changes and errors, all with CATEGORY_DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    PlaybackState state = PlaybackState.Stopped;
    PlaybackFocus focus = PlaybackFocus.Unfocused;
    FocusHelper focusHelper;
    final Controls controls = new Controls();

    private final Handler handler = new Handler();
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            sendPosition();
            handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
        }
    };
    private Playlist playlist;
    private MediaPlayer player;
    /** The track in the player; empty while stopped. */
    private AudioItem item = AudioItem.empty();
    /** Resume when the audio focus returns: set when losing the focus paused playback. */
    private boolean autoPlay;

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new FocusHelper((AudioManager) getSystemService(AUDIO_SERVICE));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and unknown actions do nothing.
        String action = intent == null ? null : intent.getAction();

        if (getPlayAction().equals(action))
            startPlayback(intent);
        else if (getPauseAction().equals(action))
            pause(true);
        else if (getStopAction().equals(action))
            stop();
        else if (getNextAction().equals(action))
            skip();
        else if (getPreviousAction().equals(action))
            playPrevious();
        else if (getRewindAction().equals(action))
            rewind();

        return getQueueType();
    }

    @Override
    public void onDestroy() {
        if (hasCurrentTrack())
            stop();
        super.onDestroy();
    }

    /** Takes the playlist to play from: the screen's own object, not a copy. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Brings the service in step with the playlist just set: a track in the player that is not
     * the playlist's current one stops; otherwise the playlist takes the player's state.
     */
    public void refresh() {
        if (hasCurrentTrack() && (playlist == null || !item.isSameAs(playlist.getCurrentItem())))
            stop();
        else if (playlist != null)
            playlist.setPlaybackState(state);
    }

    /** Whether playback that losing the audio focus paused resumes when the focus returns. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Puts the track in the player back to its start; it goes on playing or stays paused. */
    public void rewind() {
        if (controls.isActionSupported(PlayerAction.SEEK_TO)) {
            controls.seekTo(0);
            sendPosition();
        }
        onReset();
    }

    public PlaybackState getState() {
        return state;
    }

    /** The title of the track in the player; empty while stopped. */
    public String getNowPlayingText() {
        return item.getTitle();
    }

    /** The track in the player, or AudioItem.empty() while stopped. */
    public AudioItem getCurrentItem() {
        return item;
    }

    /** The position in the track in ms; 0 while stopped or preparing. */
    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : 0;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while a track is in the player: preparing, playing or paused. */
    public boolean hasCurrentTrack() {
        return state != PlaybackState.Stopped;
    }

    /** True while the track in the player is a live stream. */
    public boolean isStreaming() {
        return item.getType().isLiveStream();
    }

    public PlaylistMode getPlaylistMode() {
        return playlist == null ? PlaylistMode.SEQUENTIAL : playlist.getPlaylistMode();
    }

    public void setPlaylistMode(PlaylistMode mode) {
        if (playlist != null)
            playlist.setPlaylistMode(mode);
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null)
            playlist.setRepeatMode(mode);
    }

    /**
     * These action strings must match those checked in onStartCommand.
     */
    public String getPlayAction() {
        return "com.mivorio.dev283381.app337041.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev283381.app337041.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev283381.app337041.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev283381.app337041.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev283381.app337041.audio.action.PREVIOUS";
    }

    /** Skipping is moving on to the next track. */
    public String getSkipAction() {
        return getNextAction();
    }

    public String getRewindAction() {
        return "com.mivorio.dev283381.app337041.audio.action.REWIND";
    }

    /** The PLAYER_TYPE the STATE_CHANGED broadcasts carry: 3, the type the screens bind with. */
    int getSourceType() {
        return 3;
    }

    /** What the system does with start commands when it kills the service: a START_ value. */
    int getQueueType() {
        return START_NOT_STICKY;
    }

    /** Takes the audio focus for playback unless it is held already. */
    void updateAudioFocus() {
        if (focus != PlaybackFocus.Focused && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))
            focus = PlaybackFocus.Focused;
    }

    /**
     * Plays the playlist's TRACK_INDEX track; an invalid index plays the current track, or else
     * the first. The track already in the player goes on, or resumes when paused.
     */
    void startPlayback(Intent intent) {
        if (playlist == null || playlist.size() == 0)
            return;

        int index = intent.getIntExtra("com.mivorio.dev283381.app337041.extra.TRACK_INDEX", -1);
        if (!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        playlist.setCurrentIndex(index);

        if (!hasCurrentTrack() || !item.isSameAs(playlist.getCurrentItem()))
            playItem(playlist.getCurrentItem());
        else if (isPaused())
            // A paused player is ready, as after preparing: start it again.
            onPrepared(player);
    }

    /** Plays the intent's data URI, a file on a server, outside the playlist. */
    void playFromUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null)
            playItem(new AudioItem(uri.toString(), uri.toString(), "", PlayerType.FILE, null));
    }

    /** Pauses playback; when not by the user (the audio focus went) it resumes with the focus. */
    void pause(boolean byUser) {
        if (isPlaying()) {
            player.pause();
            autoPlay = !byUser;
            setState(PlaybackState.Paused);
        }
    }

    /** Moves on to the next track of the playlist and plays it. */
    void skip() {
        if (playlist != null && playlist.size() > 0) {
            playlist.next(AdvanceReason.MANUAL);
            playItem(playlist.getCurrentItem());
        }
    }

    private void playPrevious() {
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            playItem(playlist.getCurrentItem());
        }
    }

    /** Stops playback; the service then ends once no screen is bound to it. */
    void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        item = AudioItem.empty();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        focusHelper.abandonFocus();
        stopSelf();
        onStopped();
    }

    /** Sets and broadcasts the state, which the playlist takes too. */
    void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null)
            playlist.setPlaybackState(state);

        // The position is broadcast each second while playing.
        handler.removeCallbacks(positionTick);
        if (state == PlaybackState.Playing)
            handler.postDelayed(positionTick, POSITION_INTERVAL_MILLIS);

        send(new Intent("com.mivorio.dev283381.app337041.broadcast.STATE_CHANGED")
            .putExtra("com.mivorio.dev283381.app337041.extra.STATE", state.name())
            .putExtra("com.mivorio.dev283381.app337041.extra.PLAYER_TYPE", getSourceType()));
    }

    /**
     * Shows text in the ongoing notification that keeps the service in the foreground; touching
     * it opens the playlist's screen.
     */
    void updateNotification(String text) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(true);

        if (playlist != null)
            builder.setContentIntent(PendingIntent.getActivity(this, 0,
                new Intent().setClassName(this, playlist.getActivityClassName()),
                PendingIntent.FLAG_IMMUTABLE));

        startForeground(NOTIFICATION_ID, builder.getNotification());
    }

    void startPlayer() {
        updateAudioFocus();
        player.start();
    }

    /** The track is ready: shows it in the notification and starts playing. */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlaybackState.Playing);
        updateNotification(getNowPlayingText());
        startPlayer();
    }

    /** A playlist track ended: the playlist moves on as its repeat mode says, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onCompleted();

        if (playlist != null && item.isSameAs(playlist.getCurrentItem())) {
            playlist.next(AdvanceReason.COMPLETED);
            if (playlist.isValidIndex(playlist.getCurrentIndex())) {
                playItem(playlist.getCurrentItem());
                return;
            }
        }
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** Called after seeking the track in the player (source) to position ms. */
    protected void onSourceSetAt(String source, long position) {
    }

    /** Called when the player has opened a track's source. */
    protected void onSourceSet(String source) {
    }

    /** Called after playback failed and stopped. */
    protected void onError() {
    }

    /** Called when a track ends, before the playlist moves on. */
    protected void onCompleted() {
    }

    /** Called after playback stopped. */
    protected void onStopped() {
    }

    /** Called after rewind(). */
    protected void onReset() {
    }

    /**
     * Opens the track in a new player and prepares it; onPrepared starts it. An asset lies in
     * the playlist's folder.
     */
    private void playItem(AudioItem next) {
        if (player != null)
            player.release();

        item = next;
        player = new MediaPlayer();
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        send(new Intent("com.mivorio.dev283381.app337041.broadcast.TRACK_CHANGED"));
        send(new Intent("com.mivorio.dev283381.app337041.broadcast.NOW_PLAYING_TEXT_CHANGED")
            .putExtra("com.mivorio.dev283381.app337041.extra.NOW_PLAYING_TEXT", getNowPlayingText()));

        try {
            if (item.isAsset()) {
                String folder = playlist.getFolder();
                AssetFileDescriptor fd = getAssets().openFd(
                    folder.length() == 0 ? item.getUri() : folder + "/" + item.getUri());
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.getUri());
            }
        } catch (IOException | IllegalArgumentException e) {
            fail();
            return;
        }

        onSourceSet(item.getUri());
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /** Broadcasts that the track in the player can't be played, and stops. */
    private void fail() {
        send(new Intent("com.mivorio.dev283381.app337041.broadcast.ERROR")
            .putExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play, item.getTitle())));
        stop();
        onError();
    }

    private void sendPosition() {
        send(new Intent("com.mivorio.dev283381.app337041.broadcast.POSITION_CHANGED")
            .putExtra("com.mivorio.dev283381.app337041.extra.SEEK_POSITION", getPosition()));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /** Takes and gives up the audio focus; losing it pauses playback until it returns. */
    class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        FocusHelper(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        /** Asks for the music stream's focus; durationHint is an AUDIOFOCUS_GAIN value. */
        boolean requestFocus(int durationHint) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                   == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
            focus = PlaybackFocus.Unfocused;
        }

        @Override
        public void onAudioFocusChange(int change) {
            if (change > 0) {
                focus = PlaybackFocus.Focused;
                if (autoPlay && isPaused())
                    onPrepared(player);
            } else {
                focus = PlaybackFocus.Unfocused;
                pause(false);
            }
        }
    }

    /** The player's controls: seeking works in a track playing or paused, but not in a stream. */
    class Controls {
        boolean isActionSupported(PlayerAction action) {
            return action == PlayerAction.SEEK_TO && (isPlaying() || isPaused()) && !isStreaming();
        }

        void seekTo(int millis) {
            player.seekTo(millis);
            onSourceSetAt(item.getUri(), millis);
        }
    }
}
