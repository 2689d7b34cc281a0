/*
 * Plays one playlist at a time through a MediaPlayer that is released and rebuilt for every track.
 * State moves through Stopped, Preparing, Playing and Paused, and every change goes through
 * setState, which broadcasts it and refreshes or removes the foreground notification. Start
 * intents carry the play, pause, stop, next and previous commands; screens also bind to read state
 * and seek. A play for a playlist the service does not hold waits until that playlist's manager
 * loads it. The manager then reaches the running instance through the static weak reference, and
 * the result is posted to the main thread. Pause and stop record the track index and position so
 * that autoStart can resume there.
 */
package com.mivorio.dev616728.app618328;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a screen's playlist, bound by the screens and started with their play,
 * pause, stop, next and previous intents. The state reaches the screens in local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names are sent in the STATE extra, which the screens read with valueOf. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev616728.app618328.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the managers' static hand-over. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /** Where the next track starts, in milliseconds; the screens reset it before they play. */
    public int startPosition;

    /**
     * Loaded playlists are adopted on the main looper, the same thread as the start commands and
     * player callbacks, so service fields are changed from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Taken from play intents and sent back unchanged in every state broadcast.
     */
    private int playerType;
    private boolean autoStart;
    /** Where the last track was left, for autoStart. */
    private int stoppedPosition;
    /**
     * -1 until a track has been paused or stopped, so autoStart cannot match any index before
     * that.
     */
    private int stoppedIndex = -1;
    /** The track the player has; a play of it while paused resumes it. */
    private AudioItem playerItem;
    /** A play that waits for its playlist to be loaded by the playlist's manager. */
    private String pendingPlaylistId;
    /**
     * The index to play once the pending playlist arrives; -1 means none was given.
     */
    private int pendingIndex = -1;
    private String pendingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The newest instance replaces any earlier one; onDestroy clears the reference only if it
        // still points here.
        running = new WeakReference<>(this);

        // Notification channels exist only from Android 8.0 (API 26). On older versions the
        // channel id passed to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves the action null, so no command runs.
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            // A play intent without the extra keeps the player type already set.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

            // A play for a playlist other than the one held is deferred. If the intent carries no
            // load PendingIntent, the play only waits, and a later adopt of a matching playlist
            // starts it.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.playlistId))) {
                // Started without the screen, for example when a download finishes: the
                // playlist's manager loads it and onPlaylistLoaded plays it.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingTitle = intent.getStringExtra(EXTRA_TITLE);
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        broadcastError(getString(R.string.error_no_playlist));
                    }
                }
            } else if ((state == PlaybackState.Paused) && ((index == -1)
                    || ((playlist != null) && AudioItem.areSame(playlist.getItem(index), playerItem)))) {
                resume();
            } else {
                // An index of -1 means the current track, clamped so a playlist with no current
                // index (-1) starts at 0. Without a playlist the -1 goes to play, which reports
                // the error.
                play((index == -1) && (playlist != null) ? Math.max(playlist.getCurrentIndex(), 0) : index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // A -1 from the playlist, for example at its end, leaves playback as it is.
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);

                if (index != -1) {
                    play(index);
                }
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                int index = playlist.previous();

                if (index != -1) {
                    play(index);
                }
            }
        }

        // The system does not recreate the service after killing it; a new command or bind starts
        // it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing first means the Stopped broadcast and the removal of the notification happen
        // after the player is gone.
        releasePlayer();
        setState(PlaybackState.Stopped);

        if (running.get() == this) {
            running = new WeakReference<>(null);
        }

        super.onDestroy();
    }

    /** Hands a playlist its manager has loaded to the service; a play waiting for it starts. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = running.get();

        if ((service != null) && (playlist != null)) {
            // Managers may call from any thread, so the adoption is posted to the main handler.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(playlist);
                }
            });
        }
    }

    /** The same for a playlist its manager has expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    private void adopt(Playlist loaded) {
        // Only the playlist that is awaited, and only if it has tracks, is taken; any other
        // delivery is ignored.
        if (loaded.playlistId != null && loaded.playlistId.equals(pendingPlaylistId) && loaded.size() > 0) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            // An index outside the list falls back to the first track. For example, pending index
            // 5 in a 3-track playlist, or -1, plays index 0.
            play(loaded.isValidIndex(pendingIndex) ? pendingIndex : 0);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getItem(playlist.getCurrentIndex()) : null;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** Prepared: the player has the track and can tell its length and position. */
    public boolean isPrepared() {
        // Only in these two states has the player finished preparing, so its duration and position
        // can be read.
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // A live stream counts as streaming only while not stopped.
        return !isStopped() && (item != null) && item.type.isLiveStream();
    }

    public boolean hasTrack() {
        return getCurrentItem() != null;
    }

    /** The track's length in milliseconds, or -1 while it is not known. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** The position in milliseconds, or -1 without a prepared track. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // Screens are told of the seek so their position displays jump at once.
            Intent intent = broadcast(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcaster.sendBroadcast(intent);
        }
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        return (item != null) ? item.title : null;
    }

    /** What the controls show: the track playing, or the one a waiting play will start. */
    public String getNowPlayingText() {
        // While a play waits for its playlist, the controls show the title carried by the play
        // intent.
        if (pendingPlaylistId != null) {
            return pendingTitle;
        }

        return isStopped() ? "" : getTrackTitle();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the controls show the default modes: sequential, and repeat off.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * When set, a play of the track the service last left picks up where it was left; the screens
     * clear it so a play starts at startPosition.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    private void play(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;

        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }

        // For example, with autoStart set, stoppedIndex 2 and stoppedPosition 45000, play(2)
        // starts at 45000 ms while play(3) starts at startPosition. The position is chosen before
        // startPosition is overwritten below.
        int position = (autoStart && (index == stoppedIndex)) ? stoppedPosition : startPosition;
        releasePlayer();
        // The playlist's current index is set before preparation, so getCurrentItem and the
        // broadcasts below already refer to the new track.
        playlist.setCurrentIndex(index);
        playerItem = item;
        // Held until onPrepared, because seeking needs a prepared player.
        startPosition = position;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                // Asset tracks play from the APK through a descriptor limited to the asset's
                // offset and length.
                AssetFileDescriptor descriptor = getAssets().openFd(item.path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                // A track kept offline plays from its file.
                File kept = new File(new AudioCacheMap(null).getPath(item.uri));
                player.setDataSource(kept.isFile() ? kept.getPath() : item.uri);
            }

            // Preparing is announced before prepareAsync, so the screens show the new track while
            // it loads. onPrepared or onError follows later.
            setState(PlaybackState.Preparing);
            broadcaster.sendBroadcast(broadcast(PREFIX + "broadcast.TRACK_CHANGED"));
            broadcastNowPlaying();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_unable_to_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }

        // The start position is cleared so the next track does not reuse it unless a screen sets
        // it again.
        startPosition = 0;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    private void resume() {
        // This is reached only from the Paused state, so the player exists and is prepared.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            // The paused spot is recorded for autoStart. A playing state implies that a playlist
            // is held.
            stoppedIndex = playlist.getCurrentIndex();
            stoppedPosition = player.getCurrentPosition();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The position is recorded only from a prepared player; a stop during preparation keeps
        // the earlier record.
        if (isPrepared()) {
            stoppedIndex = playlist.getCurrentIndex();
            stoppedPosition = player.getCurrentPosition();
        }

        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastNowPlaying();
    }

    /** At a track's end the playlist's shuffle and repeat modes decide what plays next. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist's shuffle and repeat modes decide the next index. -1 ends playback with a
        // stop.
        int next = (playlist != null) ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;

        if (next != -1) {
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String title = getTrackTitle();
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_unable_to_play, title));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        // Each state change sends the state's name and the player type, then refreshes the
        // notification.
        state = newState;
        Intent intent = broadcast(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
        updateNotification();
    }

    private void broadcastNowPlaying() {
        Intent intent = broadcast(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** While a track plays or is paused, a notification with the controls keeps the service up. */
    private void updateNotification() {
        if ((state == PlaybackState.Stopped) || (playlist == null)) {
            // Removes both the foreground status and the notification.
            stopForeground(true);
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentText(playlist.title)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.previous), control(ACTION_PREVIOUS))
                .addAction(isPaused() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                        getString(isPaused() ? R.string.play : R.string.pause), control(isPaused() ? ACTION_PLAY : ACTION_PAUSE))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.next), control(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), control(ACTION_STOP));

        if (playlist.ownerClass != null) {
            // Opens the screen that owns the playlist, which then leaves playback as it is.
            Intent open = new Intent().setClassName(this, playlist.ownerClass);
            // The screen reads this extra to leave playback as it is when opened from the
            // notification.
            open.putExtra("fromNotification", true);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        Notification notification = builder.build();
        // Calling this again with the same ID replaces the notification, for example to switch the
        // pause button to play.
        startForeground(NOTIFICATION_ID, notification);
    }

    private PendingIntent control(String action) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        // The request code comes from the action's hash, giving each control button its own
        // PendingIntent.
        return PendingIntent.getService(this, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
