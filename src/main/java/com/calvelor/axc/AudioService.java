package com.calvelor.axc;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist of an audio screen with a MediaPlayer and reports
 * its state through local broadcasts.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    /**
     * The states of the player.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * The notification channel of the playing notification.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The id of the playing notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the playlist managers' callbacks.
     */
    private static volatile AudioService instance;

    /**
     * Where playback was started from; 0 is the audio screen.
     */
    public int startSource;

    /**
     * The playlist being played; the same instance the screen handed over.
     */
    private volatile Playlist playlist;

    /**
     * The track loaded into the player, or null.
     */
    private volatile AudioItem currentItem;

    /**
     * The state of the player.
     */
    private volatile PlaybackState playbackState = PlaybackState.Stopped;

    /**
     * Whether the current track is played from a URL.
     */
    private volatile boolean streaming;

    /**
     * The player, or null while stopped.
     */
    private MediaPlayer player;

    /**
     * Whether a client is bound.
     */
    private boolean bound;

    /**
     * Whether a track is to be played once its playlist is loaded.
     */
    private boolean autoPlay;

    /**
     * The id of the playlist to play once loaded.
     */
    private String autoPlayPlaylistId;

    /**
     * The track to play once the playlist is loaded.
     */
    private int autoPlayIndex;

    /**
     * Runs the playlist managers' callbacks on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Handler for when service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The static reference lets the playlist managers' static callbacks reach the running
        // service. onDestroy clears it, so callbacks that arrive later are dropped.
        instance = this;
        // Notification channels exist only from Android O. On older versions the channel id given
        // to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID,
                            getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Releases the player.
     */
    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Binds a client.
     * @param intent the Intent used to bind it.
     * @return a service binder object for the caller.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // A bound client keeps the service alive: onUnbind and stop() call stopSelf only while
        // this is false.
        bound = true;
        return new ServiceBinder<>(this);
    }

    /**
     * Binds a client again.
     * @param intent the Intent used to bind it.
     */
    @Override
    public void onRebind(final Intent intent) {
        bound = true;
    }

    /**
     * Stops the service if it is not playing.
     * @param intent the Intent used to bind the service.
     * @return true so that onRebind is called on a new binding.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        bound = false;
        // A playing service stays running after the last unbind. stop() ends it once playback
        // stops, because bound is now false.
        if (playbackState == PlaybackState.Stopped) {
            stopSelf();
        }
        // Returning true makes the system call onRebind on the next binding, and onRebind sets
        // bound again.
        return true;
    }

    /**
     * Handles the play, pause, stop, next and previous actions.
     * @param intent the action.
     * @param flags start flags.
     * @param startId the start id.
     * @return {@link Service#START_NOT_STICKY}.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            // -1 is "no current track": play from the first track
            int index = Math.max(intent.getIntExtra("com.calvelor.axc.extra.TRACK_INDEX", 0), 0);
            String playlistId = intent.getStringExtra("com.calvelor.axc.extra.PLAYLIST_ID");
            // A different playlist is not played here. Its manager is asked, through the load
            // intent, to load it, and playWhenLoaded plays the remembered track once it arrives.
            // With no playlist id, the track is taken from the current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                autoPlay = true;
                autoPlayPlaylistId = playlistId;
                autoPlayIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(
                        "com.calvelor.axc.extra.PLAYLIST_LOAD_INTENT");
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent never reports back, so nothing is left waiting.
                    autoPlay = false;
                }
            } else if (playbackState == PlaybackState.Paused
                    && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
                // This resumes the paused player in place and keeps the position. On any other
                // track, or when not paused, play() reloads the track from its start.
                player.start();
                setPlaybackState(PlaybackState.Playing);
            } else {
                // play() needs a playlist already set and an index that it holds.
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (playbackState == PlaybackState.Playing) {
                player.pause();
                setPlaybackState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // At the end of the list with repeat off, advance returns false and the current track
            // goes on playing.
            if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            // previous() always moves. On the first track without ALL_TRACKS it stays there, and
            // play() restarts that track from its start.
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        // With START_NOT_STICKY, the system does not recreate the service on its own after the
        // process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Called by a playlist manager when it has loaded a playlist.
     * @param loaded the loaded playlist.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        playWhenLoaded(loaded);
    }

    /**
     * Called by a playlist manager when it has expanded a playlist.
     * @param expanded the expanded playlist.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        playWhenLoaded(expanded);
    }

    /**
     * Plays the track waiting for this playlist, on the main thread.
     * @param loaded the playlist a manager loaded or expanded.
     */
    private static void playWhenLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null) {
            // Managers may call from other threads. Posting moves the check onto the main thread,
            // where onStartCommand also sets the autoPlay fields.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // wait for a playlist that holds the track
                    if (service.autoPlay && service.autoPlayPlaylistId.equals(loaded.id)
                            && loaded.isValidIndex(service.autoPlayIndex)) {
                        // autoPlay is cleared before playing, so a later load or expand of the
                        // same playlist does not restart the track. Example: while waiting for
                        // index 5, a loaded list holding one unexpanded M3U entry (size 1) is
                        // skipped; the expanded list of 8 tracks then plays track 5.
                        service.autoPlay = false;
                        service.setPlaylist(loaded);
                        service.play(service.autoPlayIndex);
                    }
                }
            });
        }
    }

    /**
     * Loads a track of the playlist into a new player and starts it.
     * @param index the index of the track.
     */
    private void play(final int index) {
        // The old player is released first, so only one player exists at a time.
        releasePlayer();
        // The playlist's index moves too, so next and previous count from the track being played.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while playing with the screen off. It needs
        // the WAKE_LOCK permission.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcast(new Intent("com.calvelor.axc.broadcast.TRACK_CHANGED"));
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent("com.calvelor.axc.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.calvelor.axc.extra.NOW_PLAYING_TEXT", currentItem.title));
        String cachedFile = AudioCacheService.findCachedFile(currentItem.url);
        // Sources are tried in this order: an asset, then a cached download, then the URL. Only
        // the URL case counts as streaming.
        streaming = !currentItem.isAsset() && cachedFile == null;
        try {
            if (currentItem.isAsset()) {
                // Asset tracks are looked up under the playlist's folder, as "folder/url".
                AssetFileDescriptor descriptor =
                        getAssets().openFd(playlist.folder + "/" + currentItem.url);
                player.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else if (cachedFile != null) {
                player.setDataSource(cachedFile);
            } else {
                player.setDataSource(currentItem.url);
            }
            // A URL is prepared asynchronously so the network does not block the main thread,
            // while local sources prepare at once. Playback starts in onPrepared either way.
            if (streaming) {
                player.prepareAsync();
            } else {
                player.prepare();
            }
        } catch (IOException e) {
            // A source that cannot be opened takes the same path as a player error: stop, then an
            // ERROR broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Starts the prepared player.
     * @param mediaPlayer the prepared player.
     */
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        player.start();
        setPlaybackState(PlaybackState.Playing);
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes.
     * @param mediaPlayer the player that finished its track.
     */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // Under ONE_TRACK, advance returns true with the index unchanged, so play() reloads the
        // same track from the start.
        if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            // The end of the list with repeat off stops playback, and stops the service too if no
            // client is bound.
            stop();
        }
    }

    /**
     * Stops playback and reports the error.
     * @param mediaPlayer the failed player.
     * @param what the type of error.
     * @param extra the error code.
     * @return true, the error is handled.
     */
    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what,
                           final int extra) {
        // The message is built first because stop() clears currentItem.
        String message = getString(R.string.audio_unable_to_play, currentItem.title);
        stop();
        broadcast(new Intent("com.calvelor.axc.broadcast.ERROR")
                .putExtra("com.calvelor.axc.extra.ERROR_MESSAGE", message));
        // Returning true keeps MediaPlayer from also calling onCompletion.
        return true;
    }

    /**
     * Stops playback, and the service if no client is bound.
     */
    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        setPlaybackState(PlaybackState.Stopped);
        // A bound service is stopped later, by onUnbind.
        if (!bound) {
            stopSelf();
        }
    }

    /**
     * Releases the player, if any.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Sets the state, keeps the playlist and the notification in step,
     * and broadcasts the change.
     * @param state the new state.
     */
    private void setPlaybackState(final PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The shared playlist carries the state too, so screens reading it see what the
            // service sees.
            playlist.playbackState = state;
        }
        if (state == PlaybackState.Preparing || state == PlaybackState.Playing) {
            // Preparing and Playing are only reached with a playlist set, since ownerClassName is
            // read here. The notification opens the owning screen with fromNotification set.
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true);
            // Running in the foreground keeps the service alive while it plays with no client
            // bound.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT))
                    .setOngoing(true)
                    .build());
        } else {
            // Paused keeps the notification showing but ends foreground mode. Stopped also removes
            // the notification.
            stopForeground(state == PlaybackState.Stopped);
        }
        broadcast(new Intent("com.calvelor.axc.broadcast.STATE_CHANGED")
                .putExtra("com.calvelor.axc.extra.STATE", state.name()));
    }

    /**
     * Sends a local broadcast to the audio screens.
     * @param intent the broadcast.
     */
    private void broadcast(final Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filters, because every category of an
        // intent has to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Gets the action that plays the TRACK_INDEX extra.
     * @return the play action.
     */
    public String getPlayAction() {
        return "com.calvelor.axc.audio.action.PLAY";
    }

    /**
     * Gets the action that pauses playback.
     * @return the pause action.
     */
    public String getPauseAction() {
        return "com.calvelor.axc.audio.action.PAUSE";
    }

    /**
     * Gets the action that stops playback.
     * @return the stop action.
     */
    public String getStopAction() {
        return "com.calvelor.axc.audio.action.STOP";
    }

    /**
     * Gets the action that plays the next track.
     * @return the next action.
     */
    public String getNextAction() {
        return "com.calvelor.axc.audio.action.NEXT";
    }

    /**
     * Gets the action that plays the previous track.
     * @return the previous action.
     */
    public String getPreviousAction() {
        return "com.calvelor.axc.audio.action.PREVIOUS";
    }

    /**
     * Sets whether a track waiting for its playlist is to be played.
     * @param autoPlay false to drop the waiting track.
     */
    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Gets the playlist being played.
     * @return the playlist, or null.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Sets the playlist to play; a playing track goes on playing.
     * @param playlist the playlist.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Gets the track loaded into the player.
     * @return the track, or null.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Gets the state of the player.
     * @return the state.
     */
    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * Gets whether the player is stopped.
     * @return true if stopped.
     */
    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * Gets whether the player is paused.
     * @return true if paused.
     */
    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /**
     * Gets whether the player is playing.
     * @return true if playing.
     */
    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    /**
     * Gets whether the current track is played from a URL.
     * @return true if streaming.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Gets whether a prepared player holds the track.
     * @return true if playing or paused.
     */
    public boolean isTrackLoaded() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /**
     * Gets the position in the track.
     * @return the position in milliseconds, or -1 if unknown.
     */
    public int getCurrentPosition() {
        // Returns -1 while preparing or stopped, when there is no loaded track to report on.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /**
     * Gets the length of the track.
     * @return the duration in milliseconds, or -1 if unknown.
     */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /**
     * Moves to a position in the loaded track.
     * @param position the position in milliseconds.
     */
    public void seekTo(final int position) {
        if (isTrackLoaded()) {
            player.seekTo(position);
            broadcast(new Intent("com.calvelor.axc.broadcast.POSITION_CHANGED")
                    .putExtra("com.calvelor.axc.extra.SEEK_POSITION", position));
        }
    }

    /**
     * Gets the title of the track.
     * @return the title, or the "no track" text.
     */
    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * Gets the repeat mode of the playlist.
     * @return the repeat mode.
     */
    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the defaults are OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the repeat mode of the playlist.
     * @param repeatMode the repeat mode.
     */
    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Gets the shuffle mode of the playlist.
     * @return the shuffle mode.
     */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
