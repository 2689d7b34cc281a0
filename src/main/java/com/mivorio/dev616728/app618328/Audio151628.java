/*
 * Runs a track-list screen with a mini player. A RecyclerView shows a Playlist, a bound
 * AudioService plays it, and local broadcasts from that service update the buttons, seek bar and
 * title. The playlist is either built from resource arrays or, when expandable, loaded from or
 * expanded into a JSON file by Audio151628_PlaylistManager, whose broadcasts swap the new list in
 * and hand it to the service. A bound AudioCacheService holds per-track download records, which
 * PlaylistCacheTask reconciles each time that service connects. onStart binds both services and
 * registers four receivers, onStop unbinds and unregisters them, and row context menus add
 * ringtone, share, track-info and offline actions.
 */
package com.mivorio.dev616728.app618328;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the player-button click listener and as the adapter's row-click and row-context-menu
 * callbacks, which is why refreshAdapter passes this instance three times to the AudioListAdapter
 * constructor.
 */
public class Audio151628 extends MivorioActivity implements
    View.OnClickListener, AudioListAdapter.OnTrackSelectedListener,
    AudioListAdapter.OnRowContextMenuListener {
    /**
     * Named preferences file reached only through prefs(), holding the shuffle and repeat modes;
     * the scroll row and playback state go to getPreferences instead, which is a separate
     * per-activity file, so the two sets of keys never share storage.
     */
    private static final String PREFS_NAME =
        "com.mivorio.dev616728.app618328.AudioActivity";
    /**
     * These codes double as the pending ringtone type: requestRingtoneAccess,
     * onRequestPermissionsResult and onActivityResult all map 1, 2 and 3 to RingtoneManager's
     * ringtone, notification and alarm types, and the same value is used as the permission request
     * code.
     */
    private static final int REQUEST_WRITE_EXT_STORAGE = 1;
    private static final int REQUEST_WRITE_EXT_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXT_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks it to resume the
     * ringtone request kept in pendingRingtoneType and pendingTrackIndex.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids for showDialog: DIALOG_GETTING_INFO is the progress dialog whose
     * onPrepareDialog starts a metadata task, and DIALOG_TRACK_INFO shows the texts that
     * showTrackInfo collected.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Keys for the instance-state bundle; the track-info ones let the info dialog be rebuilt after
     * recreation with the same title, sections and scroll offset, and the refresh ones keep the
     * spinner and menu consistent while the manager is still busy.
     */
    private static final String LAST_BAD7_HTML_INSTANCE_STATE_KEY =
        "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_INSTANCE_STATE_KEY =
        "ShowingTrackInfo";
    private static final String REFRESH_PENDING_INSTANCE_STATE_KEY =
        "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_INSTANCE_STATE_KEY =
        "NeedRefreshAction";
    private static final String EXPANDABLE_PLAYLIST_INSTANCE_STATE_KEY =
        "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE_INSTANCE_STATE_KEY = 
        "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_INSTANCE_STATE_KEY = 
        "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_INSTANCE_STATE_KEY = 
        "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_INSTANCE_STATE_KEY = 
        "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_INSTANCE_STATE_KEY = 
        "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_INSTANCE_STATE_KEY = 
        "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_INSTANCE_STATE_KEY = 
        "TrackInfoScrollY";
    private static final String TRACK_GETTING_INFO_INSTANCE_STATE_KEY = 
        "GettingTrackInfo";
    /**
     * Keys in the getPreferences file: the first fully visible row is written by savePlaybackState
     * and read back by refreshAdapter to restore the scroll position.
     */
    private static final String LIST_INDEX_SETTING_KEY = "listIndex";
    private static final String STATUS_TEXT_SETTING_KEY = "StatusText";
    /**
     * PLAYLIST_MODE holds a ShuffleMode name and REPEAT_MODE a RepeatMode name, both in the
     * PREFS_NAME file; getShuffleMode and getRepeatMode pass them to valueOf, so only enum names
     * may be stored.
     */
    private static final String PLAYLIST_MODE_SETTING_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_SETTING_KEY = "REPEAT_MODE";
    /**
     * Intent extra naming a track index to start once both a playlist and the service are
     * available; its absence reads as -1, meaning no track.
     */
    private static final String AUTO_PLAY_TRACK_INTENT_KEY = "AutoPlayTrack";
    private static final String CURRENT_PLAYLIST_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_SETTING_KEY = "currentTrack";
    
    private static boolean firstTime = true;

    /**
     * Shared by all instances of this screen; only isParentReachable uses it.
     */
    private static MivorioActivity.NavigationHelper parentChecker =
        new MivorioActivity.NavigationHelper();

    /**
     * Broadcast manager used to receive broadcasts from the services.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and set back to null in onStop, so a null field means the receiver is not
     * registered and onStart never registers one twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The current playlist
     */
    private Playlist playlist;
    
    /**
     * Keeps a ringtone request alive across the write-settings screen and the permission dialog;
     * -1 in either field means no request, and every completion, refusal or cancel path puts both
     * back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * One Toast reused by showToast, so quick shuffle or repeat toggles replace the shown text
     * instead of queueing a new toast per tap.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Start values only: applyToolbarColor, called at the end of onCreate and from
     * onToolbarSwatchReady, replaces both. iconColor tints play, pause, prev, next and the time
     * and title texts; activeIconColor tints the shuffle and repeat indicators.
     */
    private int iconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;        
    private String statusText;
    
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart skips binding while either is true and onStop clears both, so the activity
     * holds at most one binding to the audio service.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * On connection the activity either gives the service its playlist or adopts the service's
     * copy of the same playlist, then consumes the one-time autoplay request if a playlist exists.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to AudioService
            audioService =
                (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The service instance comes out of the binder's serviceRef; the steps below check
            // audioService for null, which covers that reference yielding nothing.
            serviceBound = true;

            // Called before the playlist hand-over, so the seek bar and title at this point
            // reflect whatever list the service already held.
            updatePlaybackUi();

            // A service paused on this very playlist makes the elapsed time blink, the same way
            // the Paused broadcast does in AudioServiceReceiver.
            if (audioService != null
                 && isPlayingPlaylist()
                 && audioService.getPlaybackState() ==
                     AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist == null
                    || playerPlaylist.size() == 0) {
                    // The service has no tracks yet, so hand it this playlist
                    audioService.setPlaylist(playlist);
                    // With startPosition 0 and auto start off, giving the list to the service does
                    // not by itself start playback; only playTrack further down does.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    // Use the service's copy if it is the same playlist
                    if (playlist.isSamePlaylist(playerPlaylist)) {
                        // After this swap the activity, the adapter and the service share one
                        // Playlist object, so index changes the service makes are seen by the rows
                        // without copying.
                        playlist = playerPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = 
                            (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }                                    
                }
                
                // An index from the launching intent takes priority over playFirstOnStart; both
                // are cleared afterwards so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;                            
                    playFirstOnStart = false;
                } else if (playFirstOnStart) {
                    // As in refreshAdapter, a playing service, or one paused on this list, goes on.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        // For example, a stopped service or one paused on another list plays track
                        // 0 of this list; a service that is playing anything is left alone.
                        playTrack(0);
                    }
                    playFirstOnStart = false;
                }

            }
            
            // The indicators follow the stored preferences, not the modes held inside the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioService keeps its last reference here; the field is only cleared in onDestroy.
            serviceBound = false;
        }
    };

    /**
     * cacheBound tracks the AudioCacheService binding; cacheService stays null until the first
     * connection, which is why several context actions fall back to starting that service with an
     * intent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private StateListener cacheObserver;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to AudioCacheService
            cacheService =
                (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache service is asked to merge audio_cache.dat and is given the current file
            // name before the reconciliation task below reads its records.
            cacheService.requestMerge("audio_cache.dat");
            cacheService.setCurrentFile("Audio151628_cache.dat");
            // Brings the rows' cache records in line with the files and the playback state.
            cacheTask = new PlaylistCacheTask();
            // A new task is started on every connection, not only the first; onStop cancels the
            // running one and drops the reference.
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible and toggles blinkOn; stopBlink
     * stops the controller and forces the view visible so it is never left hidden.
     */
    private BlinkController blinkController =
        new BlinkController(new Runnable() {
            @Override public void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
    /**
     * Looked up again by updatePlaybackUi and set to null in onStop, which is what makes
     * progressRunnable stop rescheduling while the screen is not visible.
     */
    private SeekBar seekBar;
    private boolean blinkOn = false;
    /**
     * Created while the activity object is constructed, on the main thread, so runnables posted
     * from task callbacks touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service about once a second while it plays; it stops rescheduling itself as soon
     * as audioService or the seek bar is null or the service is no longer playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override 
        public void run() {
            if (audioService != null) {
                // A local copy, so the field being cleared by onStop cannot change the view used
                // during this run.
                SeekBar seekBar = Audio151628.this.seekBar;
                if (seekBar != null) {
                    int timePos = audioService.getCurrentPosition();
                    // getCurrentPosition gives -1 when there is no position; the bar then receives
                    // -1, which ProgressBar clamps to its minimum, and the label reads 0:00.
                    if (timePos != -1) {
                        seekBar.setProgress(timePos);
                        setCurrentTime(TimeFormat.format(timePos));
                    } else {
                        seekBar.setProgress(timePos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Reposts itself 1000 ms later only while the service reports playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /*
     * Current rotation of the display
     */
    private int displayRotation = -1;

    /**
     * Resource id for the app label used in fallback share text; -1 until onCreate takes the
     * default from AppInfo.
     */
    int appId = -1;

    /*
     * Track info fields used to maintain track info dialog status when it
     * is retained across configuration changes.
     */
    private boolean playFirstOnStart;
    /**
     * autoPlayTrack holds the index from the launching intent; playFirstOnStart is true only for a
     * fresh launch not opened from a notification. Whichever of onServiceConnected or
     * refreshAdapter first sees both a playlist and a service consumes them.
     */
    private int autoPlayTrack = -1;
    /**
     * showingTrackInfo and the trackInfo fields hold the dialog's content so onPrepareDialog can
     * refill a recreated dialog; all are written in onSaveInstanceState and read in onCreate.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata is being fetched; it is parcelled into the saved state, and a non-null
     * value after recreation counts as a fetch in progress in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed; showTrackInfo clears it once a result arrives.
     */
    InfoLoadTask infoTask;
    /**
     * URI of the last live stream whose metadata gave an empty block; isNewLastBad7Html compares
     * against it so that stream is not fetched again, and it is kept in the instance state.
     */
    volatile String lastBad7Html;

    /**
     * Recycle view that shows the track list.
     */
    protected RecyclerView recycler;

    protected LinearLayoutManager layoutManager;

    /**
     * True when the playlist comes through Audio151628_PlaylistManager, by file load or by
     * expansion, instead of being built in onCreate; onStop and onRestart only save or reload in
     * that case.
     */
    private boolean playlistExpandable;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retained;
    
    /**
     * refreshItem is the menu item the spinner is shown on, null when the menu has none;
     * refreshPending records a spinner requested before the menu existed; needRefresh decides
     * whether the refresh item stays in the menu.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean needRefresh;

    /*
     * Settings used on this screen
     */
    private boolean ringtoneEnabled = true;
    /**
     * Feature switches that gate the context-menu entries and their handlers; shareInMenu also
     * decides whether the options menu keeps the share action.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Background reconciliation of cache records, replaced on each cache connection and cancelled
     * in onStop.
     */
    private PlaylistCacheTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before any playback
     * starts.
     */
    @Override
    public final void onRowClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id chosen here names the action and the item id carries the row position, so
     * onContextItemSelected reads back both; rows outside the playlist get no entries at all.
     */
    @Override
    public final void onRowContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // The track-info entry needs an item; without one only the generic header title is set.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(
                R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices whose telephony reports a phone type.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0,
                R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0,
                R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0,
                R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set by onRowContextMenu; -1 is left to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case 1: // Ringtone
            if (ringtoneEnabled) {
                // When writing system settings is already allowed the flow goes straight to the
                // storage permission step; otherwise the user is sent to the write-settings screen
                // and onActivityResult resumes with the stored type and index.
                if (canWriteSettings()) {
                    requestRingtoneAccess(
                        REQUEST_WRITE_EXT_STORAGE, index);
                } else {
                    requestWriteSettings(
                        REQUEST_WRITE_EXT_STORAGE, index); 
                }
            }
            break;
        case 2: // Notification sound
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestRingtoneAccess(
                        REQUEST_WRITE_EXT_STORAGE_NOTIFICATION, index);
                } else {
                    requestWriteSettings(
                        REQUEST_WRITE_EXT_STORAGE_NOTIFICATION, index);
                }
            }
            break;
        case 3: // Alarm sound
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestRingtoneAccess(
                        REQUEST_WRITE_EXT_STORAGE_ALARM, index);
                } else {
                    requestWriteSettings(
                        REQUEST_WRITE_EXT_STORAGE_ALARM, index);
                }
            }
            break;
        case 4: // Share
            if (shareEnabled) {
                AudioItem audioItem;
                Intent intent = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The share text comes from nowPlayingText; an empty result falls back to
                        // the listening-to text built with the app label.
                        String content = nowPlayingText(audioItem);
                        if (content.length() == 0) {
                            content = getString(R.string.listening_to, 
                                AppInfo.getLabel(this, appId));
                        }
                        intent =
                            new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(
                            android.content.Intent.EXTRA_TEXT,
                            content);
                    } else {
                        Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 6: // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // Stored before showDialog so onPrepareDialog for DIALOG_GETTING_INFO finds
                    // the item and starts the metadata fetch.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_INFO);
                }
            }
            break;
        case 11: // Download and play offline
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                // Only downloadable items that are not live streams can be downloaded; other rows
                // do nothing.
                if (audioItem != null && audioItem.isDownloadable()
                     && !audioItem.type.isLiveStream()) {
                    // A fresh request code per download keeps each PendingIntent distinct, since
                    // PendingIntents that differ only in their extras would otherwise match and
                    // share one.
                    int cookie = IdGenerator.nextId();
                    Intent playIntent =
                        playIntent(playlist, index, audioItem.title);
                    PendingIntent pi =
                        PendingIntent.getService(this, cookie, playIntent,
                        0);
                    if (pi != null) {
                        // With the cache service bound the download is requested directly;
                        // otherwise the service is started with a DOWNLOAD intent carrying the
                        // URI, the autoplay flag and the play PendingIntent as extras.
                        if (cacheService != null) {
                            cacheService.download(
                                audioItem.uri, 
                                false,
                                true,
                                pi); 
                        } else {
                            Intent intent = new Intent(
                                "com.mivorio.dev616728.app618328.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra(
                                "com.mivorio.dev616728.app618328.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra(
                                "com.mivorio.dev616728.app618328.extra.AUTOPLAY",
                                true);
                            intent.putExtra(
                                "com.mivorio.dev616728.app618328.extra.AUTOPLAY_INTENT",
                                pi); 
                            startService(intent);
                        }
                        eventKey();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, 
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12: // Add to offline
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable()
                     && !audioItem.type.isLiveStream()) {
                    // Queues without autoplay: a direct call when bound, otherwise a DOWNLOAD
                    // intent with AUTOPLAY false and no play intent.
                    if (cacheService != null) {
                        cacheService.queueDownload(audioItem.uri);
                    } else {
                        Intent intent = new Intent(
                            "com.mivorio.dev616728.app618328.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra(
                            "com.mivorio.dev616728.app618328.extra.FROM_URI", 
                            audioItem.uri);
                        intent.putExtra(
                            "com.mivorio.dev616728.app618328.extra.AUTOPLAY",
                            false);
                        startService(intent);
                    }
                }
            }
            break;
        case 13: // Remove from offline
            // Removal needs the bound cache service; without it nothing happens.
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        // Groups 14 and 15 both play the row, exactly as a row click does.
        case 14:
        case 15: // Play
            playTrack(index);
            eventKey();
            getActivityTitleForAnalytics();
            break;
        case 16: // Pause
            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing; startPosition and auto start are reset before the action intent
            // is sent.
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass()));
            }
            break;
        case 17: // Stop
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
            }
            break;
        case 18: // Play from the start
            // For the service's current row this seeks to 0 and resets the stored position; for
            // any other row it only resets the position held by the cache service. Either way the
            // rows are redrawn so they show the new position.
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0); 
                    if (cacheService != null) {
                        cacheService.setPlaybackPosition(
                            playlist.getItem(index).uri, 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setPlaybackPosition(
                        playlist.getItem(index).uri, 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19: // Delete
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {                    
                    // Delete goes straight to the bound cache service, or else starts that service
                    // with a DELETE intent carrying the URI.
                    if (cacheService != null) {
                        cacheService.delete(audioItem.uri);
                    } else {
                        Intent intent = new Intent(
                            "com.mivorio.dev616728.app618328.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra(
                            "com.mivorio.dev616728.app618328.extra.FROM_URI", 
                            audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        // Every handled group ends here, returning true so the selection is consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app's process; this one manager registers and
        // unregisters all four receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio151628_activity_title);

        // With NO_ID as the inflated id the stub does not give the inflated root a new id, so it
        // keeps whatever id its own layout sets; onToolbarSwatchReady later looks it up as
        // R.id.music_controls.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);

            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; prev, next, shuffle and repeat only need the click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);                
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);                
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);    
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);  
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
         
        ImageButton shuffleBtn = (ImageButton)
            findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatBtn = (ImageButton)
            findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // No null check here: the layout must contain R.id.recycler, since the rest of the class
        // calls recycler.getAdapter() directly.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getDefaultResId(this);
        }

        // True when the info dialog was showing or a fetch was pending; it chooses the playlist
        // max age further down.
        boolean gettingTrackInfo;

        // Restore saved status text, if there is any
        if (savedInstanceState != null) {
            gettingTrackInfo =
                savedInstanceState.getBoolean(
                SHOWING_TRACK_INFO_INSTANCE_STATE_KEY);
            showingTrackInfo = gettingTrackInfo;
            lastBad7Html =
                savedInstanceState.getString(
                    LAST_BAD7_HTML_INSTANCE_STATE_KEY);

            pendingItem = savedInstanceState.getParcelable(
                TRACK_GETTING_INFO_INSTANCE_STATE_KEY);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(
                TRACK_INFO_TITLE_INSTANCE_STATE_KEY);
            trackInfoAlbum = savedInstanceState.getString(
                TRACK_INFO_ALBUM_INSTANCE_STATE_KEY);
            trackInfoArtist = savedInstanceState.getString(
                TRACK_INFO_ARTIST_INSTANCE_STATE_KEY);
            trackInfoYear = savedInstanceState.getString(
                TRACK_INFO_YEAR_INSTANCE_STATE_KEY);
            trackInfoShoutcast = savedInstanceState.getString(
                TRACK_INFO_SHOUTCAST_INSTANCE_STATE_KEY);
            trackInfoDescription = savedInstanceState.getString(
                TRACK_INFO_DESCRIPTION_INSTANCE_STATE_KEY);

            trackInfoScrollY = savedInstanceState.getInt(
                TRACK_INFO_SCROLLY_INSTANCE_STATE_KEY, 0); 

            // The title text is restored before any service state is known; updatePlaybackUi may
            // replace it once the service connects.
            statusText = 
                savedInstanceState.getString(STATUS_TEXT_SETTING_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            refreshPending =
                savedInstanceState.getBoolean(
                    REFRESH_PENDING_INSTANCE_STATE_KEY);
            needRefresh =
                savedInstanceState.getBoolean(
                    NEED_REFRESH_INSTANCE_STATE_KEY);

            playlistExpandable =
                savedInstanceState.getBoolean(
                    EXPANDABLE_PLAYLIST_INSTANCE_STATE_KEY);
        } else {
            gettingTrackInfo = false;
        }

        boolean fromNotification = false;

        // Get intent, if any
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no track to auto play.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_INTENT_KEY,
                -1);
            fromNotification = 
                intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a first launch from the launcher gives true, while a launch from the
        // notification or any recreation gives false.
        playFirstOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, the playlist is either requested from the manager or built
        // right here; when it is busy, onCreate only restores flags and waits for the manager's
        // broadcast to deliver the list.
        if (!Audio151628_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio151628_track_types,
                R.array.Audio151628_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours; while the info dialog is showing or being fetched a max
                // age of 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo
                    ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays and
                // shown at once; refreshAdapter may also start autoplay if a service is already
                // known.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.name = "Audio151628/playlist_618328_616728_151628";
                Playlist.PlaylistBuilder resourceBuilder =
                    builder.fromResources(this, R.array.Audio151628_track_files,
                           R.array.Audio151628_track_titles,
                           R.array.Audio151628_track_descriptions,
                           R.array.Audio151628_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On recreation the restored flags are kept; on a fresh start both are recomputed
            // since nothing was saved.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio151628_track_types,
                    R.array.Audio151628_track_files);
            }

            // The spinner runs while expansion is in progress; PLAYLIST_EXPANDED or an expansion
            // error stops it.
            if (Audio151628_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys act on the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adView);

        WindowManager windowManager =
            (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the text color from the toolbar theme; a later swatch
        // callback may replace it.
        applyToolbarColor(-1);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem only goes into the bundle when non-null, and its absence reads back as null
        // in onCreate.
        if (pendingItem != null) {
            outState.putParcelable(
                TRACK_GETTING_INFO_INSTANCE_STATE_KEY,
                pendingItem);
        }
        outState.putString(
            LAST_BAD7_HTML_INSTANCE_STATE_KEY,
            lastBad7Html);
        outState.putBoolean(
            SHOWING_TRACK_INFO_INSTANCE_STATE_KEY, 
            showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(
                    TRACK_INFO_SCROLLY_INSTANCE_STATE_KEY,
                    trackInfoScrollY);
            }
        }

        outState.putString(
            TRACK_INFO_TITLE_INSTANCE_STATE_KEY, trackInfoTitle);
        outState.putString(
            TRACK_INFO_ALBUM_INSTANCE_STATE_KEY, trackInfoAlbum);
        outState.putString(
            TRACK_INFO_ARTIST_INSTANCE_STATE_KEY, trackInfoArtist);
        outState.putString(
            TRACK_INFO_YEAR_INSTANCE_STATE_KEY, trackInfoYear);
        outState.putString(
            TRACK_INFO_SHOUTCAST_INSTANCE_STATE_KEY, trackInfoShoutcast);
        outState.putString(
            TRACK_INFO_DESCRIPTION_INSTANCE_STATE_KEY, trackInfoDescription);

        // These flags keep the spinner and refresh item consistent after recreation while the
        // manager may still be working.
        outState.putBoolean(REFRESH_PENDING_INSTANCE_STATE_KEY, refreshPending);
        outState.putBoolean(NEED_REFRESH_INSTANCE_STATE_KEY, needRefresh);
        outState.putBoolean(
            EXPANDABLE_PLAYLIST_INSTANCE_STATE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_SETTING_KEY, statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binding uses BIND_AUTO_CREATE, so the services are created if needed and run at least while
     * bound; every receiver registered here is removed again in onStop.
     */
    @Override protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        /*
         * Bind to the audio service, starting it if necessary.
         */
        if (!serviceBound && !serviceBinding) {
            // serviceBinding stays true after the connection arrives and is only cleared in
            // onStop, so no second bind starts while one is pending or active.
            serviceBinding = true;
            Intent intent = new Intent(
                "com.mivorio.dev616728.app618328.audio.action.START", null, this,
                AudioService.class);
            // The start action and player type 0 travel in the bind intent.
            intent.putExtra("com.mivorio.dev616728.app618328.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev616728.app618328.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            // Any of these four cache actions makes AudioCacheServiceReceiver redraw the rows.
            IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app618328.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev616728.app618328.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev616728.app618328.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev616728.app618328.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        /*
         * Set up the audio service receiver.
         */
        if (audioReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors,
            // all handled in AudioServiceReceiver.
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev616728.app618328.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev616728.app618328.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev616728.app618328.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev616728.app618328.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev616728.app618328.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }       

        /*
         * Set up the ringtone receiver.
         */
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                "com.mivorio.dev616728.app618328.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev616728.app618328.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        /*
         * Set up the playlist receiver
         */
        if (playlistReceiver == null) {
            // Manager broadcasts for load, missing file, save, expansion and errors, each handled
            // in PlaylistManagerReceiver.
            IntentFilter filter =
                new IntentFilter(
                "com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService is only cleared in onDestroy, so after a restart this uses the earlier
        // reference until onServiceConnected replaces it.
        updatePlaybackUi();
    }

    /**
     * A color of -1 means no swatch color, so only the icon colors are reapplied; otherwise the
     * controls bar also takes the toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int iconColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(iconColor);
    }

    /**
     * Each time the menu is shown, the submenu entry matching the stored shuffle and repeat mode
     * is checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem =
            menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int id;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem shuffleSubMenuItem = shuffleMenu.findItem(id);
                if (shuffleSubMenuItem != null) {
                    shuffleSubMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem =
            menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                // An unexpected repeat mode is shown as off.
                default:
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                MenuItem repeatSubMenuItem = repeatMenu.findItem(id);
                if (repeatSubMenuItem != null) {
                    repeatSubMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as retained across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row, player state and current index each time the activity leaves the
        // foreground.
        savePlaybackState();
        retained = false;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adView);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The file is written only for expandable playlists and only when the manager is not
        // already saving or expanding.
        if (playlistExpandable
            && !Audio151628_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist file
            savePlaylistFile();
        }

        // cancel(true) lets the task stop between rows, since both of its loops check isCancelled.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        /*
         * Unbind from the service
         */
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still pending, since serviceBinding is set before the
            // connection exists.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Unregister from receiving notifications
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes setTrackTitle look the title view up again, and a null
        // seekBar stops progressRunnable from rescheduling.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Only expandable playlists resynchronise: after an expansion the list is expanded again,
     * after a save it is reloaded from the file with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status =
                Audio151628_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refresh();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shareInMenu is off the share item is removed; otherwise it is pinned to the action
        // bar with a share icon.
        if (shareInMenu) {
            final MenuItem shareItem = menu.findItem(R.id.share); 
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS); 
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            } 
        } else {
            menu.removeItem(R.id.share); 
        }
        
        // The refresh item stays only when the playlist can be refreshed; a spinner requested
        // earlier starts now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh); 
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh); 
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
        case R.id.refresh:
            // State is saved first so refreshAdapter can scroll back to the saved row once the
            // expanded list arrives.
            savePlaybackState();
            refresh();
            eventKey();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(Audio151628.this,
                R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.share:
            // Example: with the service prepared, now-playing text "Song" and a shareable current
            // item, the text is the listening-to string for "Song", a space, then the item URI;
            // with no prepared service, the playlist's current row goes through nowPlayingText.
            String shareText = "";

            /*
             * Try to send the currently playing title or the selected
             * station, if possible. Otherwise, send a generic message
             * with the app name.
             */
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title.
                if (title != null && title.length() > 0
                     && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isUriShareable()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText = shareText + item1.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item1 = playlist.getItem(playlist.getCurrentIndex()); 
                shareText = nowPlayingText(item1);
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, 
                    AppInfo.getLabel(this, appId));
            }

            android.content.Intent shareIntent =
                new android.content.Intent(
                android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
      
            shareIntent.putExtra(
                android.content.Intent.EXTRA_TEXT,
                shareText);

            startActivity(shareIntent);

            handled = true;
            break;
        // The shuffle entries leave handled false, so the superclass is also offered the item and
        // its result is returned.
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(
                shuffleMode,
                null);
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(
                shuffleMode,
                null);
            break;
        case R.id.repeat_mode_single:
            // Repeat entries need a playlist; without one the item goes to the superclass.
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(
                    repeatMode,
                    null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(
                    repeatMode,
                    null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(
                    repeatMode,
                    null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        // Stop is sent to the service whatever playlist it is playing.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null, this,
                                           audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running metadata fetch and drops the service reference before the superclass tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Opens the PREFS_NAME file privately; every shuffle and repeat read and write goes through
     * here.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The stored preference wins, defaulting to SEQUENTIAL; it must be a ShuffleMode name, as
     * valueOf throws IllegalArgumentException for any other string. The playlist and then the
     * service are asked only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = prefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString(PLAYLIST_MODE_SETTING_KEY,
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Same order as getShuffleMode: the stored RepeatMode name, defaulting to OFF, then the
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString(REPEAT_MODE_SETTING_KEY,
                Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL draws the indicator in activeIconColor and SHUFFLE in iconColor, so the icon
     * color marks shuffle as on; SHUFFLE keeps whatever drawable is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }

        int color;
        switch (shuffleMode) {
        case SEQUENTIAL:
            shuffleButton.setImageDrawable(getResources()
                .getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = activeIconColor;
            break;
        case SHUFFLE:
            color = iconColor;
            break;
        default:
            shuffleButton.setImageDrawable(getResources()
                .getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(activeIconColor,
                PorterDuff.Mode.SRC_IN);
            return;
        }
        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to both the local and the service's playlist, stores it in preferences and
     * then shows a non-empty message as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
            String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffling here reorders the local list at once.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        } else {
            playerPlaylist = null;
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            // Shuffle the service's copy only if it is not already in the
            // same order as this playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist == null
                    || !playerPlaylist.isSameOrder(playlist))) {
                playerPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_SETTING_KEY,
                    shuffleMode.name());
                // commit returns only after the write, so a getShuffleMode call right after sees
                // the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in activeIconColor; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS back to the plain icon, both ending in iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView == null) {
            return;
        }

        int color;
        switch (repeatMode) {
        case OFF:
            repeatView.setImageDrawable(getResources()
                .getDrawable(R.drawable.ic_repeat_black_24dp));
            color = activeIconColor;
            break;
        case ONE_TRACK:
            repeatView.setImageDrawable(getResources()
                .getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = iconColor;
            break;
        case ALL_TRACKS:
            repeatView.setImageDrawable(getResources()
                .getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(
                ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            color = iconColor;
            break;
        default:
            repeatView.setImageDrawable(getResources()
                .getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(activeIconColor,
                PorterDuff.Mode.SRC_IN);
            return;
        }
        repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service is told through its setter and the local playlist through its field, then the
     * mode is stored and an optional toast shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
            String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_SETTING_KEY,
                    repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Example: applyToolbarColor(-1) with a toolbar theme sets iconColor to that theme's text
     * color and activeIconColor to its secondary text color derived from iconColor; with -1 and no
     * theme, iconColor keeps its earlier value. Any other color is taken as is.
     */
    private void applyToolbarColor(int color) {
        // -1 means: take the icon color from the toolbar theme
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, themeId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }

        activeIconColor = iconColor;
        int themeId = ThemeUtils.getAttrResourceId(this,
            R.attr.toolbar_theme);
        if (themeId != 0) {
            activeIconColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.getThemedContext(this, themeId), iconColor);
        }

        // Player buttons and time labels take iconColor; the shuffle and repeat indicators take
        // activeIconColor, which the indicator updates may later change per mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
    }

    /**
     * Builds a share line: the title, then any of artist, album and year in parentheses separated
     * by commas, then the URI when shareable, all inside the listening_to string. For example
     * title "T", artist "A", no album, year "Y" gives "T (A, Y)"; album "B" with year "Y" gives "T
     * (B, Y)".
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // With neither artist nor album, the year is the only detail, since at
                        // least one of the three is present in this branch.
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                // A non-empty title and a shareable URI are joined by one space.
                if (item.isUriShareable()) {
                    text = (title.length() > 0 ? title + " " : title)
                        + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A null item, or one with neither title nor URI, yields the listening_to string with
        // empty text.
        return getString(R.string.listening_to, text);
    }

    /**
     * True only when the service's playlist is the same playlist as the one shown, judged by
     * isSamePlaylist rather than object identity.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Finds the seek bar on each call. When the service plays this playlist it enables seeking,
     * uses the duration as the maximum, fills times and title and restarts polling while playing;
     * otherwise it resets times to 0:00, shows the no-track title and redraws the rows.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when none is shown yet or the
                // placeholder is shown, so an error message set by the receiver is kept.
                if (titleView == null || statusText == null
                     || statusText.equals(
                        getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int timePos = audioService.getCurrentPosition();
                if (timePos != -1) {
                    seekBar.setProgress(timePos);
                    setCurrentTime(TimeFormat.format(timePos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                final int totalTime = audioService.getDuration();
                setTotalTime(totalTime != -1
                    ? TimeFormat.format(totalTime) : "0:00");

                // Polling starts a second after this call and carries on through progressRunnable.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener on every call; only user drags seek, and only while the service still
            // plays this playlist, but the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar seekBar,
                                                   int progress,
                                                   boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            } 
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(
                getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist; prev and next go through the service only while it plays this list, and
     * otherwise just move the local selection and redraw.
     */
    @Override public void onClick(View v) {
        Intent intent;

        if (v == null) {
            return;
        }

        switch (v.getId()) {
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction(),
                                    null, this,
                                    audioService.getClass());
                intent.putExtra("com.mivorio.dev616728.app618328.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev616728.app618328.extra.PLAYER_TYPE",
                                0);
                startService(intent);

                eventKey();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                                           this,
                                           audioService.getClass());
                startService(intent);                       
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                                           this,
                                           audioService.getClass());
                startService(intent);                       
            }
            break;
        case R.id.prev:
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null,
                                    this,
                                    audioService.getClass());
                startService(intent);                       
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.next:
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null,
                                    this,
                                    audioService.getClass());
                startService(intent);                       
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }                            
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.indicator_shuffle:
            // Sequential becomes shuffle and any other mode becomes sequential, each with its own
            // toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));                            
            } else {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));                            
            }
            break;
        case R.id.indicator_repeat:
            // Each tap moves one step in the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // with a toast naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
            case OFF:
                setRepeatMode(
                    Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));                        
                break;
            case ONE_TRACK:
                setRepeatMode(
                    Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));                    
                break;
            case ALL_TRACKS:
                setRepeatMode(
                    Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            break;
        } 
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev616728.app618328.SetRingtoneService.RINGTONE_SET".equals(
                    action)) {
            } else if ("com.mivorio.dev616728.app618328.SetRingtoneService.ERROR".equals(
                    action)) {
            }
        }
    }

    /**
     * Registered for status change, downloaded, deleted and loaded; it does not look at which of
     * these arrived.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // A track's cache state changed, so the rows are redrawn to show it.
            if (recycler.getAdapter() != null) {
                recycler.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Broadcasts that arrive while the service plays another playlist are dropped, so the controls
     * only reflect the service's state for this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            /*
             * Update the user interface to reflect state changes 
             * from the AudioService
             */
            if ("com.mivorio.dev616728.app618328.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString =
                    intent.getStringExtra("com.mivorio.dev616728.app618328.extra.STATE");
                intent.getIntExtra("com.mivorio.dev616728.app618328.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState name, as valueOf throws for anything
                // else.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                // Playing refreshes the whole bar, which also restarts polling; Stopped zeroes the
                // position and clears a real title; Paused starts the blink; Preparing shows the
                // service's text and the pause button.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // The placeholder title stays; any other title is blanked when playback stops.
                    if (statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkController != null) {
                        blinkController.start();
                    }
                    break;
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                default:
                    break;
                }

                // Every state change redraws the rows so they match the new playback state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev616728.app618328.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the broadcast rather than from polling, 0 when the extra
                // is missing.
                if (seekBar != null) {
                    final int timePos = 
                        intent.getIntExtra(
                            "com.mivorio.dev616728.app618328.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(timePos);
                    setCurrentTime(TimeFormat.format(timePos));
                }
            } else if ("com.mivorio.dev616728.app618328.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra(
                    "com.mivorio.dev616728.app618328.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Example: while stopped with "Song A" shown, a
                // broadcast of "Song B" blanks the title, matching the Stopped case.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null
                        && audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev616728.app618328.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.mivorio.dev616728.app618328.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String message = intent.getStringExtra(
                    "com.mivorio.dev616728.app618328.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved in the
     * instance state and compared by the broadcast handlers.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    
    /**
     * Looks up and caches the view on first use; when the layout has no such view the text is
     * simply not shown.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Same lazy lookup for the elapsed-time label, which stopBlink and the blink runnable also
     * use.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * The playlist's index is set first, even when the adapter lookup then finds no item and the
     * method returns; with an item, the service gets the playlist and a play intent for the index.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item == null) {
            return;
        }

        if (audioService != null) {
            Intent intent;

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            intent = new Intent(audioService.getPlayAction(),
                                null, this,
                                audioService.getClass());
            intent.putExtra("com.mivorio.dev616728.app618328.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping titleView makes the next setTrackTitle look the view up again.
            titleView = null;

            // When the service is not bound yet, the same play intent is used for binding, so
            // onServiceConnected runs its hand-over once the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection,
                            Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Returns "audio_event"; the lowercasing uses the default locale.
     */
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * current track if the service is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list; when the service holds no playlist, the
        // new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                // When the service holds this very object only the playback state is copied; a
                // different playlist in the service means no hand-over at all.
                if (playerPlaylist != playlist) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's copy sits at index 3 on item X. If index 3 of that
                    // copy still holds X, the new list gets index 3; otherwise X is searched in
                    // the new list by item, then by URI, and an index not found leaves it
                    // unchanged.
                    int index = playerPlaylist.getCurrentIndex();
                    if (index == -1
                        || !AudioItem.areSame(
                            playerPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem =
                            audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(
                                    currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * LOADED and EXPANDED swap in the manager's current playlist, reapply the stored modes, hand
     * it to the service and rebuild the rows; NOT_LOADED starts an expansion; only an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, against the old playlist; also true when the service
                // holds no playlist yet.
                boolean isPlaying =
                    audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                    Audio151628_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is written back to its file straight away.
                    savePlaylistFile();

                    /*
                     * If previously playing, update the audioService with the
                     * reloaded play list.
                     */
                    if (isPlaying) {
                        // Hands the list over again after syncServicePlaylist, so a service that
                        // held the old list or none ends up with the new instance.
                        audioService.setPlaylist(playlist); 
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    
                    // Mirrors onServiceConnected: a service paused on this list makes the time
                    // blink.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist file yet, so expand the playlist from the resources
                refresh();
            } else if ("com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying =
                    audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                    Audio151628_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    /*
                     * If previously playing, update the audioService with the
                     * reloaded play list.
                     */
                    if (isPlaying) {
                        audioService.setPlaylist(playlist); 
                        audioService.startPosition = 0;
                    }
                }

                // Stops the spinner even when the manager had no playlist to give.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                /*
                 * Nothing to do when a playlist is saved
                 */
            } else if ("com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.broadcast.ERROR".equals(action)) {
                String result = intent.getStringExtra(
                    "com.mivorio.dev616728.app618328.PlaylistManager.extra.STATUS");
                if (result != null) {
                    // The status extra must be a PlaylistStatus name, as valueOf throws for
                    // anything else.
                    PlaylistStatus status = PlaylistStatus.valueOf(
                        result);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Expands the action view on the refresh item when it exists; otherwise sets refreshPending so
     * onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Start once the refresh menu item exists
            pending = true;
        }
        refreshPending = pending;
    }

    /**
     * Also clears refreshPending so a later menu creation does not start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        } 
        refreshPending = false;
    }
    
    /**
     * Publishes a playlist built only with name, load mode, stored modes and owner as the
     * manager's current playlist, then asks the manager to expand it from the four resource arrays
     * and save it to Audio151628_playlist.json; PlaylistManagerReceiver handles the outcome.
     */
    private void refresh() {
        Intent intent = new Intent(
            "com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.action.EXPAND", 
            null, getApplicationContext(),
            Audio151628_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio151628/playlist_618328_616728_151628";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        
        /*
         * Hand the playlist to the manager service, which expands it
         * from the resource arrays.
         */
        Audio151628_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
            "com.mivorio.dev616728.app618328.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio151628_track_files);
        intent.putExtra(
            "com.mivorio.dev616728.app618328.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio151628_track_titles);
        intent.putExtra(
            "com.mivorio.dev616728.app618328.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio151628_track_descriptions);
        intent.putExtra(
            "com.mivorio.dev616728.app618328.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio151628_track_types);
        intent.putExtra(
            "com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME",
            "Audio151628_playlist.json");
        intent.putExtra(
            "com.mivorio.dev616728.app618328.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
            true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load Audio151628_playlist.json with the given max age in milliseconds;
     * PlaylistManagerReceiver handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        /*
         * Try to load the playlist from its file
         */
        Intent intent = new Intent(
            "com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.action.LOAD",
            null,
            this, Audio151628_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME",
            "Audio151628_playlist.json");
        intent.putExtra(
            "com.mivorio.dev616728.app618328.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(intent);
    }

    private void savePlaylistFile() {
        /*
         * Save the playlist to its file
         */
        Intent intent = new Intent(
            "com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.action.SAVE",
            null, this, Audio151628_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME",
            "Audio151628_playlist.json");
        // The list to save travels through the manager's static current playlist, set before the
        // service is started; the intent carries only the file name.
        Audio151628_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);                    
    }

    /**
     * Writes to the per-activity preferences, not the PREFS_NAME file, so refreshAdapter can
     * restore the scroll row after recreation or refresh.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int firstVisibleItemIndex =
            layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1, from an empty list or a list with no fully visible row, is stored as 0.
        if (firstVisibleItemIndex == -1) {
            firstVisibleItemIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_SETTING_KEY,
                    firstVisibleItemIndex);
                if (playlist != null) {
                    editor.putString(CURRENT_PLAYLIST_STATE_KEY, 
                        playlist.playerState.name());
                    editor.putInt(
                        CURRENT_TRACK_SETTING_KEY, 
                        playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }        
    }

    /**
     * Exactly one of play and pause is visible: pause only when asked for and the service plays
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean showStop) {
        showStop = showStop && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showStop) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showStop) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Forces the elapsed time visible after stopping, as the blink may have left it hidden; it
     * acts only once currentTimeView has been found.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, scrolls to the
     * row saved by savePlaybackState, then performs at most one autoplay.
     */
    private void refreshAdapter() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(
                new AudioListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio151628));
        } else {
            AudioListAdapter adapter = 
                (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItemIndex = 
                prefs.getInt(LIST_INDEX_SETTING_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }

        // Autoplay needs both a list and a service; otherwise the flags stay set for
        // onServiceConnected. Example: service paused on another list with autoPlayTrack 4 plays
        // track 4 and clears the index.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || audioService.isPaused() && !isPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnStart) {
                boolean isPlaying =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request both flags are already clear, so nothing more is done.
                return;
            }

            playFirstOnStart = false;
        }
    }

    /**
     * Returning from the write-settings screen continues the stored ringtone request when writing
     * is now allowed, and otherwise drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1
                    && pendingTrackIndex != -1) {
                    requestRingtoneAccess(pendingRingtoneType,
                        pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio151628_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared NavigationHelper with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * audio_main must contain R.id.recycler, which onCreate uses without a null check, plus the
     * controls stub and content ad layout it looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back calls cancelListener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener, 
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Stores the request first, because the answer comes back later in onActivityResult under
     * REQUEST_WRITE_SETTINGS; declining or cancelling clears it.
     */
    private void requestWriteSettings(final int requestCode,
            final int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request), 
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeIntent =
                            new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this package, so the system screen opens for this
                        // app.
                        Uri writeUri = Uri.parse("package:com.mivorio.dev616728.app618328");
                        writeIntent.setData(writeUri);
                        startActivityForResult(writeIntent,
                            REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Without the storage permission it asks, through a rationale dialog when the platform wants
     * one, and returns with the request still pending for onRequestPermissionsResult; with the
     * permission it sets the sound at once and clears the pending values.
     */
    private void requestRingtoneAccess(final int requestCode,
            final int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request), 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is used as the request code, so
                                // onRequestPermissionsResult maps it back to a ringtone type.
                                ActivityCompat.requestPermissions(
                                        Audio151628.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }                                
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        switch (requestCode) {
        case REQUEST_WRITE_EXT_STORAGE:
            setAsRingtone(trackIndex,
                RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_WRITE_EXT_STORAGE_NOTIFICATION:
            setAsRingtone(trackIndex,
                RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_WRITE_EXT_STORAGE_ALARM:
            setAsRingtone(trackIndex,
                RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for the ringtone type, each failing with a toast; then SetRingtoneService gets the
     * item, playlist folder and type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        } else {
            item = null;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService()
            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra(
            "com.mivorio.dev616728.app618328.SetRingtoneService.AUDIO_ITEM",
            item);
        intent.putExtra(
            "com.mivorio.dev616728.app618328.SetRingtoneService.AUDIO_FOLDER",
            playlist.folder);
        intent.putExtra(
            "com.mivorio.dev616728.app618328.SetRingtoneService.RINGTONE_TYPE",
            ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, and the
     * callers here pass only those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * An empty grant array, as when the request is interrupted, counts as refusal; the pending
     * request is cleared on every path, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
        case REQUEST_WRITE_EXT_STORAGE:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, 
                    RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_WRITE_EXT_STORAGE_NOTIFICATION:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, 
                    RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_WRITE_EXT_STORAGE_ALARM:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, 
                    RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Managed dialogs are created once per id and reused, with content set in onPrepareDialog,
     * which is why the track-info view is kept in a field.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        default:
            return super.onCreateDialog(id);
        case DIALOG_TRACK_INFO:
            LayoutInflater infoInflater = LayoutInflater.from(this);

            trackInfoView = infoInflater.inflate(R.layout.audio_track_info,
                null);

            dialog =
                new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        case DIALOG_GETTING_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes the dialog so the next
            // request builds a fresh one.
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;
        }
        return dialog;
    }

    /**
     * For DIALOG_TRACK_INFO it fills the title and shows each optional section only when its text
     * is non-empty; for DIALOG_GETTING_INFO it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        default:
            if (id != DIALOG_TRACK_INFO && id != DIALOG_GETTING_INFO) {
                return;
            }
            break;
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView heading = (TextView)
                    trackInfoView.findViewById(R.id.title_text);

                if (heading != null) {
                    // A null or empty title shows the track_has_no_title text.
                    heading.setText((trackInfoTitle != null
                        && trackInfoTitle.length() > 0)
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title)); 
                }

                View artistHeading = 
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)
                    trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = 
                    trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)
                    trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = 
                    trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)
                    trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = 
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = 
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null
                    && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = 
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)
                    trackInfoView.findViewById(R.id.description_text);

                // The scroll restore below is reached only when a description is shown; the other
                // two branches break out first.
                if (trackInfoDescription != null
                    && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                    } else {
                        break;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    break;
                }

                // Posted so the scroll runs after the current pass that set the texts.
                final ScrollView scrollView = (ScrollView)
                    trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
            break;
        }

        // A non-live item uses AssetInfoTask for assets or RemoteMetadataTask otherwise; a live
        // stream uses a Listeners task unless it is the last stream that gave empty data, which
        // shows empty info at once.
        if (id == DIALOG_GETTING_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    pendingItem = item;
                    GetRemoteMetadataTaskListener callback = 
                        new GetRemoteMetadataTaskListener() {
                        @Override
                        public void getEntry_Complete(Entry info) {
                            showTrackInfo(item, info);

                            if (item != null) {
                                /*
                                 * Update the list view so the status icon next
                                 * to the item is updated
                                 */
                                RecyclerView.Adapter adapter = 
                                    recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    };
                    
                    if (item.isAsset()) {
                        // Get local audio metadata
                        AssetInfoTask assetTask =
                            new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            // Example: folder "music" and URI "a.mp3" open the asset
                            // "music/a.mp3"; a null or empty folder leaves the URI unchanged.
                            String path = item.uri;
                            String assetFolder =
                                    playlist.folder;
                            if (assetFolder != null 
                                    && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + path;
                            }
                            assetTask.execute(getAssets()
                                .openFd(path));
                        } catch (IOException e) {
                            // When the asset cannot be opened the fetch is abandoned and empty
                            // info is shown through the handler.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item,
                                            Entry.empty());
                                        if (item != null) {
                                            /*
                                             * Update the list view so the
                                             * status icon next to the
                                             * item is updated
                                             */
                                            RecyclerView.Adapter adapter =
                                                    recycler.getAdapter();
                                            if (adapter != null) {
                                                adapter
                                                    .notifyDataSetChanged();
                                            }
                                        }
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        RemoteMetadataTask remoteTask =
                            new RemoteMetadataTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                } else if (isNewLastBad7Html(item.uri)) {
                    pendingItem = item;
                    GetRemoteMetadataTaskListener callback =
                        new GetRemoteMetadataTaskListener() {
                        @Override
                        public void getEntry_Complete(
                                Entry info) {
                            // A null result from the stream task is treated as empty data.
                            if (info == null) {
                                info = Entry.empty();
                            }

                            showTrackInfo(item, info);

                            if (item != null) {
                                /*
                                 * Update the list view so the status icon next
                                 * to the item is updated
                                 */
                                RecyclerView.Adapter adapter = 
                                    recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    };
                    Listeners streamTask = new Listeners(callback);
                    infoTask = streamTask;
                    streamTask.execute(item.uri);
                } else {
                    showTrackInfo(item, Entry.empty());
                }
            } else if (handler != null) {
                // Without an item the progress dialog is removed through the handler, after
                // onPrepareDialog has returned.
                handler.post(new Runnable() {
                    @Override public void run() {
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                });
            }
        }
    }

    /**
     * True for a non-null URI different from lastBad7Html; a null URI never counts as new.
     */
    private boolean isNewLastBad7Html(String url) {
        return (url != null && !url.equals(lastBad7Html));
    }

    @SuppressLint("NewApi") 
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android 6.0 writing settings needs no runtime grant, so the result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Clears the pending fetch state at once, then does all dialog work in a runnable posted to
     * the main-thread handler.
     */
    void showTrackInfo(AudioItem item, Entry entry) {
        pendingItem = null;
        infoTask = null;

        if (handler != null) {
            final AudioItem finalItem = item;
            final Entry finalEntry = entry;

            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String shoutcast;
                    // Null, the shared Entry.empty() instance (compared by reference) and a file's
                    // entry count as no stream metadata. In that case the title is the item title
                    // and the metadata block is empty.
                    if (finalEntry == null || finalEntry == Entry.empty() || !finalItem.type.isLiveStream()) {
                        trackInfoTitle = finalItem.title;
                        shoutcast = "";
                    } else {
                        // For a live stream with data the title gains two separators and the song
                        // title, and the block lists status, listener counts, peak, maximum and
                        // bitrate on separate lines; for example title "Radio" and song "Tune"
                        // give "Radio", a blank line, "Tune".
                        final String separator =
                            System.getProperty("line.separator");
                        StringBuilder shoutcastBuffer = new StringBuilder();

                        if (finalEntry.getSongTitle().length() > 0) {
                            trackInfoTitle = finalItem.title + separator
                                + separator + finalEntry.getSongTitle();
                        } else {
                            trackInfoTitle = finalItem.title;
                        }

                        // A non-zero streamStatus reads as online.
                        String status = getString((finalEntry.streamStatus != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                        
                        shoutcastBuffer.append(status).append(separator);
                        shoutcastBuffer.append(
                            getString(R.string.metadata_current_listeners,
                            Integer.valueOf(finalEntry.currentListeners),
                            Integer.valueOf(finalEntry.uniqueListeners)));
                        shoutcastBuffer.append(separator);
                        shoutcastBuffer.append(
                            getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(finalEntry.peakListeners)));
                        shoutcastBuffer.append(separator);
                        shoutcastBuffer.append(
                            getString(R.string.metadata_max_listeners,
                                Integer.valueOf(finalEntry.maxListeners)));
                        shoutcastBuffer.append(separator);
                        shoutcastBuffer.append(
                            getString(R.string.metadata_bitrate,
                                Integer.valueOf(finalEntry.bitrate)));
                        shoutcast = shoutcastBuffer.toString();
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackScrollReset();
                    showingTrackInfo = true;
                    // The fields are set before showDialog because onPrepareDialog reads them.
                    showDialog(DIALOG_TRACK_INFO);
                    // A stream whose page gave nothing is not asked for again.
                    if (isNewLastBad7Html(finalItem.uri) && finalItem.type.isLiveStream() && shoutcast.isEmpty()) {
                        lastBad7Html = finalItem.uri;
                    }
                }
            });
        }
    }

    private void trackScrollReset() {
        trackInfoScrollY = 0;
    }

    /**
     * Wraps the manager's load intent for Audio151628_playlist.json in a service PendingIntent
     * with a fresh request code, so it never matches an earlier one.
     */
    private PendingIntent getPlaylistLoadIntent() {
        return PendingIntent.getService(
            this, 
            IdGenerator.nextId(), 
            Audio151628_PlaylistManager.createLoadIntent(
                this,
                "Audio151628_playlist.json"),
            0);
    }

    /**
     * Builds a PLAY intent with the index, player type 0, the playlist id when a list exists, the
     * manager's prefix, a non-empty title and the load PendingIntent.
     */
    private Intent playIntent(Playlist playlist,
            int trackIndex, String title) {
        Intent intent = new Intent(
            "com.mivorio.dev616728.app618328.audio.action.PLAY", null, this,
            AudioService.class);
        intent.putExtra("com.mivorio.dev616728.app618328.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev616728.app618328.extra.PLAYER_TYPE", 0);

        if (playlist != null) {
            intent.putExtra("com.mivorio.dev616728.app618328.extra.PLAYLIST_ID",
                playlist.playlistId);
        }

        intent.putExtra("com.mivorio.dev616728.app618328.extra.PLAYLIST_MANAGER_PREFIX",
            Audio151628_PlaylistManager.getPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev616728.app618328.extra.TITLE", title);
        }

        intent.putExtra("com.mivorio.dev616728.app618328.extra.PLAYLIST_LOAD_INTENT",
            getPlaylistLoadIntent());

        return intent;
    } 
    
    /**
     * Ignores null or empty text; creates the toast once with blank text and reuses it afterwards.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                                       Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * Runs over every playlist row off the main thread, reading the activity's fields directly,
     * fixes cache records against files and playback, and returns whether any record changed so
     * onPostExecute redraws the rows only then.
     */
    final class PlaylistCacheTask extends AsyncTask {
        @Override
		protected void onCancelled() {
        }

        /**
         * Each loop checks isCancelled between rows, so cancel(true) from onStop ends it early.
         */
        @Override
		protected Object doInBackground(Object ... params) {
            Audio151628 activity = Audio151628.this;
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // With manageFiles off, workingDirOk is always false, so every record marked
                // downloaded is unmarked and every DOWNLOADED state is reset to NONE.
                boolean manageFiles = CachePrefs.manageFiles();
                boolean queueFiles = CachePrefs.queueFiles();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                    // isCurrentItem is always combined with isCurrentPlaylist below, so playback
                    // marks apply only to the service's current row.
                    AudioItem currentItem = isCurrentPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    for (int trackIndex = 0;
                            trackIndex < itemCount
                            && !isCancelled();
                            trackIndex++) {
                        AudioItem item =
                            activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);                                
                        
                        if (activity.cacheService.contains(itemUri)) {
                            CacheItem cacheItem = activity.cacheService
                                .getItem(itemUri);

                            // Example: a record flagged downloaded whose file no longer exists is
                            // unflagged; a DOWNLOADED record not yet flagged is flagged when its
                            // file exists, or reset to NONE otherwise.
                            if (cacheItem.downloaded) {
                                boolean workingDirOk =
                                    (manageFiles
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.cacheService
                                                .getPath(
                                                itemUri)))
                                            .exists());

                                if (!workingDirOk) {
                                    activity.cacheService.setDownloaded(itemUri, false); 
                                    changed = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                boolean workingDirOk =
                                    (manageFiles
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.cacheService
                                                .getPath(
                                                itemUri)))
                                            .exists());

                                if (workingDirOk) {
                                    activity.cacheService.setDownloaded(itemUri, true);
                                } else {
                                    activity.cacheService.setState(
                                        itemUri,
                                        CacheItem.CacheState.NONE);                                            
                                }
                                changed = true;
                            }
                                    
                            CacheItem.CacheState state = cacheItem.state;

                            // Queued records are queued again when queueing is on and the item is
                            // downloadable and not live; PLAYING or STREAMING on any row but the
                            // service's current one becomes STOPPED.
                            if (queueFiles
                                    && state ==
                                        CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()
                                    && !item.type.isLiveStream()) {
                                    activity.cacheService
                                        .queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state ==
                                        CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || 
                                        !isCurrentItem)) {
                                activity.cacheService
                                    .setState(
                                        itemUri,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        
                        // Set correct status of currently playing item
                        if (isCurrentPlaylist && isCurrentItem) {
                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped service leaves the record as
                            // it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(
                                        itemUri,
                                        CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(
                                        itemUri,
                                        CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(
                                    itemUri,
                                    CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are left alone.
                    int itemCount = activity.playlist.size();

                    for (int trackIndex = 0;
                            trackIndex < itemCount
                                && !isCancelled();
                            trackIndex++) {
                        AudioItem item =
                            activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;

                        if (activity.cacheService.contains(itemUri)) {
                            CacheItem cacheItem =
                                activity.cacheService.getItem(itemUri);

                            if (cacheItem.downloaded) {
                                boolean workingDirOk =
                                    (manageFiles
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.cacheService
                                                .getPath(
                                                itemUri)))
                                                .exists());

                                if (workingDirOk) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(itemUri, false);
                                changed = true;
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                boolean workingDirOk =
                                    (manageFiles
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.cacheService
                                                .getPath(
                                                itemUri)))
                                                .exists());

                                if (workingDirOk) {
                                    activity.cacheService.setDownloaded(itemUri, true);
                                } else {
                                    activity.cacheService.setState(
                                        itemUri,
                                        CacheItem.CacheState.NONE);                                            
                                }
                                changed = true;
                            }
                        }

                    }
                }
            }
            
            return Boolean.valueOf(changed);
        }

        /**
         * Skips the redraw after cancellation or when nothing changed.
         */
        @Override
		protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                Audio151628 activity = Audio151628.this;
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }                        
            }
        }   
    }
}
