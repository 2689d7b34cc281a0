/*
 * Runs a screen that lists this screen's audio tracks, plays them through a bound playback
 * service, and shows per-track cache state from a bound cache service. The playlist comes from one
 * of two places. When the track resources can be expanded, the playlist manager service loads a
 * cached JSON copy or expands the resources, and the results arrive as local broadcasts. Otherwise
 * the playlist is built from the resource arrays directly. onStart binds both services and
 * registers four local broadcast receivers, and onStop undoes all of it. Between those calls the
 * playlist field, the audioService reference and the preference-backed shuffle and repeat modes
 * are shared by the toolbar controls, the row callbacks and the context menu. Ringtone actions
 * first pass through a write-settings check and then a storage permission check, and the track
 * information dialog is filled in by a background metadata task.
 */
package com.mivorio.dev616728.app618328;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
 * Acts as the toolbar button click listener and as the adapter's row click and row context-menu
 * listener, so the buttons and the list rows all call back into onClick, onRowClick and
 * onRowContextMenu below.
 */
public class Audio151594 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnRowContextMenuListener {
    private static boolean blinkWhilePaused = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    /**
     * Request code for the system write-settings screen that requestWriteSettingsPermission opens;
     * onActivityResult switches on it to resume a pending ringtone action.
     */
    private static final int REQUEST_PICK_SETTINGS = 50;
    /**
     * These three codes do two jobs: they are the request codes passed to requestPermissions, and
     * they are the switch values that checkStoragePermissionThen and onRequestPermissionsResult
     * map to the RingtoneManager ringtone, notification and alarm types.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getDefaultResId, and the share actions
     * pass it to AppInfo.getLabel to build the fallback "listening to" text.
     */
    int appColor = -1;
    private int swatchColor;
    private LocalBroadcastManager localBroadcast;
    private String statusText;
    /**
     * pendingPermissionCode and pendingTrackIndex hold a ringtone request while the permission
     * dialog or the settings screen is open, and -1 in either means nothing is pending. Each
     * cancel, denial, permission result or synchronous completion resets both to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start at the same translucent white, so the play, pause and indicator controls
     * look alike until applyToolbarTheme derives the real active and inactive colors.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    // Audio service vars
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared only in onStop, so onStart does not bind a
     * second time while a connection is still on its way.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * True only between cacheConnection's onServiceConnected and onStop or a disconnect; onStart
     * checks it before binding.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These menu flags start true and decide which context-menu entries onRowContextMenu offers;
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; otherwise it removes
     * the share item from the menu.
     */
    private boolean shareOnActionBar = true;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private PendingRetrieval pendingRetrieval;
    private CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * True while track info dialog 2 is up. It is saved and restored across recreation, and it
     * makes onCreate load the cached playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is used once, by whichever of refreshList or onServiceConnected first runs with both a
     * playlist and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every blinker tick, so the current-time view alternates between shown and hidden
     * while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Built when the activity object is created; showTrackInfo and onPrepareDialog post dialog
     * changes through it rather than making them inside task callbacks.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    // Playlist based configuration
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; it asks for track 0 to
     * start once both the playlist and the service are available.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    private MenuItem refreshItem;
    /**
     * Set when showRefreshIcon runs before the refresh menu item exists; onCreateOptionsMenu reads
     * it and expands the item then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. It is true for expandable playlists and survives
     * recreation through the saved state.
     */
    private boolean needRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Connection to the playback service, bound from onStart and from playTrack and released in
     * onStop.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the service;
            // audioService may still come back null, which the checks below allow for.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();

            // serviceBound is set before refreshPlaybackUi, because that method treats a null
            // service or a foreign playlist as "no track". serviceBinding stays set here, and
            // onStop clears both flags.
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                // When the service is paused on this screen's playlist, the current time starts
                // blinking at once, matching what the Paused broadcast would do.
                if (isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Sync up the playlist with the one held by the service.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition 0 and setAutoStart(false) go together each time the
                        // service's playlist is set here, so handing over a list does not resume
                        // an old position or start playback by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // Check the autoplay variables
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // As in refreshList, a playing service, or one paused on this list, goes on.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed from the stored preferences, which getShuffleMode and
            // getRepeatMode read first, so they show the saved modes even if the service's
            // playlist differs.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference is kept until onDestroy, so
            // other methods may still call it after a disconnect.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. Connecting sets the cache files and then starts a
     * CacheSyncTask to bring row states in line.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // A merge of the shared cache file is requested before the per-screen cache file is
            // set, in that order.
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio151594_cache.dat");
            // Brings the rows' cache records in line with the files and the playback state.
            syncTask = new CacheSyncTask();
            // The task is given the activity itself because its background pass reads playlist,
            // audioService and audioCacheService straight from the activity's fields.
            syncTask.activity = Audio151594.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropped together with the binding, since the cache service it relates to is gone.
            pendingRetrieval = null;
        }
    };
    /**
     * Each tick of the blink controller flips the current-time view's visibility; stopBlinking
     * stops the ticks and leaves the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Moves the seek bar and time label once, then reposts itself every 1000 ms only while the
     * service reports playing, so pausing or stopping ends the loop. A position of -1 is written
     * to the bar as -1, with "0:00" shown.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Vertical scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied
     * by onPrepareDialog after the description text is set.
     */
    int trackInfoScrollY;
    // Saved values needed to show a message dialog that depicts the current state of the returned track information. Only
    // needed while the dialog is displayed.
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * pendingItem is the row whose info is being fetched, and pendingTask is the running lookup. A
     * non-null pendingItem is saved across recreation so onCreate knows a lookup was in progress.
     */
    AudioItem pendingItem;
    InfoLoadTask pendingTask;
    /**
     * URL of the last live stream whose metadata lookup came back empty, compared by isNewBadHtml
     * so the same stream is not queried again. It is volatile because task callbacks and the main
     * thread both touch it.
     */
    volatile String lastBadHtml;
    /**
     * Initialization step dedicated for creating and emitting a string that describes a selected {@code AudioItem}
     * object.  The audio item might not be defined.
     *
     * @param item potential reference to a relevant audio item object.
     *
     * @return Text value that describes the selected track.  Will never be {@code null} or empty.
     */
    private String describeItem(AudioItem item) {
        // Builds the text from the item's title, extras and URL. With title "Song", empty artist,
        // album "Best" and year "1999", the result is "Song (Best, 1999)". A URL item appends a
        // space and its uri. An item with an empty title uses its uri alone, and a null item gives
        // an empty name. The name is then formatted into the listening_to string.
        String trackName = "";
        
        if (item != null) {
            String trackTitle = item.title;
            
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                
                // The parenthesis is opened only when at least one of album, artist or year is
                // present, and inside it they are joined by ", " in the order album, artist, year.
                if (haveAlbum || haveArtist || haveYear) {
                    trackTitle += " (";
                    
                    if (haveAlbum) {
                        trackTitle += album;
                        
                        if (haveArtist) {
                            trackTitle += ", " + artist;
                        }

                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveArtist) {
                        trackTitle += artist;
                        
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        trackTitle += year;
                    }
                    
                    trackTitle += ")";
                }
                
                if (item.isUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    
                    trackTitle += item.uri;
                }
                
                trackName = trackTitle;
            } else {
                // With no title the uri is the whole name; a null or empty uri leaves trackName
                // empty.
                trackTitle = item.uri;
                
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    trackName = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Checks for the needed storage permission before taking an action that will require it (set ringtone, etc).
     * If the permission was already granted then the designated action is taken.  Otherwise, an attempt is made
     * now to request the needed permission and the action is attempted again after that is complete.
     */
    private void checkStoragePermissionThen(int permissionCode, int trackIndex) {
        // The code and index are stored before the permission check, because the rationale
        // dialog's positive button and onRequestPermissionsResult read them later rather than
        // receiving them as arguments.
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
        
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // When storage permission is already granted, the action runs at once with the
            // RingtoneManager type matching the request code, and the pending values are cleared
            // right after.
            switch (permissionCode) {
                case PERMISSION_REQUEST_ALARM: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case PERMISSION_REQUEST_NOTIFICATION: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_RINGTONE: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        } else {
            String message;
            
            // Check for a request for a permission that needs a rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio151594.this,
                                                new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Without a rationale the permission is requested directly. The outcome arrives in
                // onRequestPermissionsResult, which runs the action on a grant and always resets
                // the pending values.
                ActivityCompat.requestPermissions(this,
                        new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
            }
        }
    }

    /**
     * Loads the default cached local playlist for the activity.
     *
     * @param maxAge largest value to be used as a maximum cache age value (milliseconds).
     */
    private void loadCachedPlaylist(long maxAge) {
        // Asks the playlist manager service to load this screen's saved playlist file.
        // PlaylistManagerReceiver handles the outcome: PLAYLIST_LOADED installs the list, and
        // PLAYLIST_NOT_LOADED leads to expandPlaylist.
        Intent loadIntent = new Intent(
                "com.mivorio.dev616728.app618328.Audio151594.PlaylistManager.action.LOAD",
                null, this, Audio151594_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME", "Audio151594_playlist.json");
        // onCreate passes 0 while track info is showing or pending, and 24 * 60 * 60 * 1000 =
        // 86,400,000 ms otherwise; onRestart also passes 86,400,000.
        loadIntent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Shows the track information {@link Dialog} for the given item, filled in from the optional metadata entry.
     *
     * @param item pending {@code AudioItem} object that is being shown or intended to be shown.
     * @param entry metadata collected for the item, or {@code null} / the empty entry if there is none.
     */
    void showTrackInfo(final AudioItem item, final Entry entry) {
        // The pending task and item are cleared first, so the progress dialog's cancel listener,
        // which only acts when pendingTask is set, becomes a no-op once results are in.
        pendingTask = null;
        pendingItem = null;
        
        if (handler != null) {
            // All dialog work is posted through handler, so the progress dialog 3 is removed and
            // the info dialog 2 shown from the handler's thread rather than inside the metadata
            // task callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    
                    if (entry != null) {
                        // Three cases are handled. A real entry gives stream details, the shared
                        // Entry.empty() instance (compared by identity) means the page gave
                        // nothing, and null means no metadata applies.
                        if (entry != Entry.empty()) {
                            // The item title and the entry's song title are joined by two platform
                            // line separators, so "Radio One" plus song "Tune" shows as "Radio
                            // One", a blank line, then "Tune".
                            String br = System.getProperty("line.separator");

                            if (entry.getSongTitle().length() > 0) {
                                trackTitle = item.title + br + br + entry.getSongTitle();
                            } else {
                                trackTitle = item.title;
                            }

                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                            // The status line reads online when streamStatus is nonzero. It is
                            // followed by current and unique listeners, peak, maximum and bitrate,
                            // one per line, with no separator after the bitrate.
                            String status = getString(entry.streamStatus != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline);
                            trackShoutcast = status + br;
                            trackShoutcast += getString(R.string.metadata_current_listeners,
                                    entry.currentListeners, entry.uniqueListeners) + br;
                            trackShoutcast += getString(R.string.metadata_peak_listeners, entry.peakListeners) + br;
                            trackShoutcast += getString(R.string.metadata_max_listeners, entry.maxListeners) + br;
                            trackShoutcast += getString(R.string.metadata_bitrate, entry.bitrate);
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewBadHtml(item.uri);
                        } else {
                            trackTitle = item.title;
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            // A stream whose page gave nothing is not asked for again.
                            if (isNewBadHtml(item.uri)) {
                                lastBadHtml = item.uri;
                            }
                        }
                    } else {
                        trackTitle = item.title;
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewBadHtml(item.uri);
                    }
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon tinted with inactiveColor, and SHUFFLE keeps the
     * current icon tinted with activeColor. Any other value takes the default branch, which tints
     * inactive and returns before the shared tint call at the end.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;
        
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the playlist's shuffle mode setting, the associated audio service's playlist instance (if the same one is
     * being used), and the stored playlist preference value.
     *
     * @param mode currently selected shuffle mode.
     * @param msg optional message to show in a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        // Set the mode for the local playlist
        if (playlist != null) {
            // The local list is reordered only when switching to SHUFFLE. Setting SEQUENTIAL just
            // changes the mode field and leaves the current order in place.
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Get and set if the same the service's playlist
        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // The service's playlist gets the same mode. When shuffling, it is reshuffled only if
        // isSameOrder reports it differs from the local list, or if there is no local list. That
        // keeps the two orders equal when the service holds the same list.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (servicePlaylist.isSameOrder(playlist)) {
                        // NOOP - nothing else to do
                    } else {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences settings = getAppPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                // The enum name is stored, and getShuffleMode reads it back with valueOf, so
                // renaming a ShuffleMode constant would make the stored value fail to parse with
                // IllegalArgumentException.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon, while OFF and ALL_TRACKS use the plain repeat icon.
     * The tint call at the end applies activeColor for ONE_TRACK and ALL_TRACKS and inactiveColor
     * for OFF, replacing the colorPrimary filter set in the ALL_TRACKS branch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            int color;
        
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the repeat mode setting, notify the service playback instance of it currently, and store the value in
     * the persistent shared preferences of the app.
     *
     * @param mode currently presented repeat mode value.
     * @param msg optional message to show in a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Unlike shuffle, the repeat mode goes to the service through its own setter whether or
        // not the service is on this playlist; the local playlist is updated too.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences settings = getAppPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                // Stored as the enum name under REPEAT_MODE; getRepeatMode parses it with valueOf,
                // so constant names must stay stable.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * A single listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back-press and outside-touch dismissal.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Pause is shown and play hidden only when the argument is true and isPlayingPlaylist holds;
     * every other case shows play and hides pause. Both buttons are looked up lazily and cached in
     * their fields.
     */
    private void setPlayControlsVisible(boolean pausedMode) {
        boolean playingThis = pausedMode && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Quick check to see if the provided html {@code String} has actually changed from the last time.
     *
     * @param html potential object reference that needs to be checked.  If the html value would be {@code null} then
     *             it is not considered to be new.
     *
     * @return {@code true}	if {@code html} no longer matches the internally stored version of the html data.
     */
    private boolean isNewBadHtml(String url) {
        // Returns false for a null URL and for the URL recorded in lastBadHtml, so a stream that
        // already gave empty metadata is skipped; any other URL counts as new.
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * The app needs more power to write to the system settings values.  Since this permission requires a special setting
     * it is up to the activity to request it and deal with it.  This routine is responsible for this task.
     *
     * @param permissionCode calling permission to check.  One of the valid permission request codes.
     * @param trackIndex track to take the action for - set ringtone, etc.
     */
    private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
        // The pending values are stored first because the settings screen returns through
        // onActivityResult, which reads them to resume the action with checkStoragePermissionThen.
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    
                    case DialogInterface.BUTTON_POSITIVE: {
                        // OK opens the system write-settings screen for this package and waits for
                        // REQUEST_PICK_SETTINGS; Cancel, other buttons and dismissal reset the
                        // pending values.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev616728.app618328"));
                        startActivityForResult(intent, REQUEST_PICK_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, buttonListener, cancelListener);
    }

    /**
     * Brings the instance's playlist in line with the one the audio service is using and hands it to the service.
     *
     * @param newPlaylist freshly loaded or expanded playlist.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // Installs a freshly loaded or expanded playlist in the service while keeping the
        // service's notion of the current track. It does nothing without both a service and a
        // list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                // If the service holds exactly the activity's current object, no index work is
                // needed. If it holds a different object, it must be the same playlist by
                // isSamePlaylist, or the method returns without touching the service.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's current index is trusted only when it points at the item the
                    // service reports as current. Otherwise the item is looked up in the new list
                    // by item, then by uri. For example, if the service sits at index 3 but its
                    // current item is at 5 in the new list, indexOfItem yields 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list is not applied, so the new list
                    // keeps whatever current index it was built with.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the new list carries the service's state; this
                // happens whenever the service had a playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // The service is handed the new list even when it held no playlist before, with
            // startPosition reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Convenience routine for showing an instance of Android's "Toast" object.  It is assumed that the provided
     * {@code String} instance is not represented by a null or empty value, otherwise the call is ignored.
     *
     * @param msg message to emit on the toast instance.
     */
    private void showToast(String msg) {
        // One Toast is created lazily and reused; later messages change its text and show it again
        // rather than creating new toasts.
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast == null) {
                    return;
                }
            }

            toast.setText(msg);
            toast.show();
        }
    }

    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * The parameter shadows the swatchColor field, which is not changed here. A value of -1 means
     * the active color is taken from the toolbar theme's text color; if that theme attribute is
     * missing, activeColor keeps its previous value. The inactive color starts as the active one
     * and is replaced by the theme's secondary text color when the theme exists.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                activeColor = swatchColor;
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        // The shuffle and repeat indicators are reset to the inactive tint here;
        // updateShuffleIndicator and updateRepeatIndicator set the active tint when a mode is on.
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The checks run in a fixed order, each ending with a toast on failure: external storage
     * mounted, playlist present, index valid, item not a live stream, and, for the ringtone type
     * only, a phone radio. The work itself is handed to SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;
                
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices with no phone type cannot take a ringtone, but notification and
                    // alarm sounds are still allowed on them.
                    if ((!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))) {
                        Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev616728.app618328.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev616728.app618328.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev616728.app618328.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The local current index is set first, so the list highlights the track even if playback
     * cannot start. Playback needs both an adapter item at that index and a service; without
     * either, nothing else happens.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem trackItem;

        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(trackIndex);
        } else {
            trackItem = null;
        }

        if ((trackItem != null) && (audioService != null)) {
            // The service is given the activity's playlist before the play intent, so TRACK_INDEX
            // refers to a position in this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev616728.app618328.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes refreshPlaybackUi's title check pass, so the new track's
            // now-playing text replaces any old status.
            titleView = null;
            
            // If the service is not bound yet, the play intent is also used to bind, and
            // onServiceConnected refreshes the UI when the connection arrives. Otherwise the UI is
            // refreshed now.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    @SuppressWarnings("SameReturnValue")
    private static String getEventKey() {
        // The key is built from a fixed literal, so every call returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Convenience routine to return Android's ringtone type to a human readable string value.
     *
     * @param type ringtone type value.  Should match one of Android's supported values.
     *
     * @return Non-{@code null} string value that represents the provided parameter in human readable form.
     */
    private String getRingtoneLabel(int type) {
        // Maps the three RingtoneManager types to label strings and throws
        // IllegalArgumentException for anything else; every caller here passes one of the three.
        String label;

        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return label;
    }

    private void setTrackTitle(String title) {
    	// statusText is stored even if the view is missing, because other code compares it with
    	// the no_track string and onSaveInstanceState saves it.
    	statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager service to expand the proxy playlist built from the track resources and to save the
     * result afterwards.
     */
    private void expandPlaylist() {
        // A proxy playlist with this screen's name, the stored modes and this class as owner is
        // placed in the manager's static slot before the EXPAND request is started. The intent
        // itself carries only the resource array ids, the file name and the save-after flag. The
        // outcome arrives as PLAYLIST_EXPANDED or ERROR, and the refresh icon spins until one of
        // them hides it.
        Intent playlistIntent = new Intent("com.mivorio.dev616728.app618328.Audio151594.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio151594_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio151594/playlist_618328_616728_151594";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Playlist proxyPlaylist = builder.build();
        Audio151594_PlaylistManager.setCurrentPlaylist(proxyPlaylist);
        playlistIntent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio151594_track_files);
        playlistIntent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio151594_track_titles);
        playlistIntent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio151594_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio151594_track_types);
        playlistIntent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME",
                "Audio151594_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshIcon();
    }

    /**
     * Refresh the presented track list.  The existing adapter is handed the current playlist, or a new adapter is
     * created if there is none yet.  Afterwards any pending autoplay request is carried out.
     */
    private void refreshList() {
    	// Guards calls that arrive before onCreate has found the recycler view.
    	if (recyclerView == null) {
    		return;
    	}

        // The first call creates the adapter with this activity as all three listeners; later
        // calls just swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
            		playlist, R.layout.audio_list_row_audio151594));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from the activity-private preferences that savePlaybackState
        // writes under listIndex, defaulting to the top.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay runs only when the service is free to take over: it is stopped, or it is paused
        // on a different playlist. The local named playing is true in exactly those cases. A
        // service that is playing, or paused on this same list, keeps going. For example, with
        // autoPlayTrack 2 and the service paused on this list, nothing plays.
        if ((playlist != null) && (audioService != null) ) {
            if (autoPlayTrack >= 0) {
                boolean playing = audioService.isStopped();

                if (!playing) {
                    if (audioService.isPaused()) {
                        // A paused service only gives way if it is playing another playlist
                        Playlist servicePlaylist = audioService.getPlaylist();
                        playing = ! playlist.isSamePlaylist(servicePlaylist);
                    }
                }

                if (playing) {
                    playTrack(autoPlayTrack);
                }

                // The request is consumed even when it was not honored, so onServiceConnected will
                // not replay it later.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playing = audioService.isStopped();

                if (!playing) {
                    if (audioService.isPaused()) {
                        // A paused service only gives way if it is playing another playlist
                        Playlist servicePlaylist = audioService.getPlaylist();

                        playing = ! playlist.isSamePlaylist(servicePlaylist);
                    }
                }

                if (playing) {
                    playTrack(0);
                }
            } else {
                // Otherwise there is nothing to do here
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Convenience routine for properly retrieving the proper {@code SharedPreferences} instance for the
     * activity.
     *
     * @return Current {@code SharedPreferences} value for the activity.  In the event that one is not available
     *   {@code null} will be returned.
     */
    private SharedPreferences getAppPreferences() {
    	// This named file holds the shuffle and repeat modes. It is separate from getPreferences,
    	// which holds the scroll position and player state.
    	return getSharedPreferences("com.mivorio.dev616728.app618328.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored value defaults to OFF, and valueOf either returns a constant or throws, so the
     * fallback chain of local playlist, then service, then OFF runs only when the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = getAppPreferences();
        Playlist.RepeatMode mode;

        if (settings != null) {
            String key = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(key);
        } else {
            mode = null;
        }

        if (mode == null) {
            // The instance's playlist takes precedence, then the service's value is used.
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
     * Same order as getRepeatMode: stored value defaulting to SEQUENTIAL, and only with no
     * preferences the local playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = getAppPreferences();
        Playlist.ShuffleMode mode;

        if (settings != null) {
            String key = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(key);
        } else {
            mode = null;
        }

        if (mode == null) {
            // The instance's playlist takes precedence, then the service's value is used.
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
	 * Saves the index of the first fully visible track in the list and the current playstate.
	 * These values are used later when the activity is restored or unsuspended.
	 */
	private void savePlaybackState() {
		// Runs on pause and before a refresh. If no row is fully visible, NO_POSITION is stored as
		// 0, so refreshList scrolls to the top. The player state name and current index are
		// written only when a playlist exists.
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
			
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
                
                if (editor != null) {
					editor.putInt("listIndex", pos);
					
					if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

					editor.commit();
				}
			}
		}
	}

    /**
     * True only when the service exists and its playlist matches the local one by isSamePlaylist.
     * Most UI updates and all broadcast handling depend on it.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
	 * Quick check to see if the app can actually write to the system settings values.
	 *
	 * @return	{@code true} if the app may write the system settings.
	 */
	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings permission, so writing is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is counted as having telephony; only an explicit
        // PHONE_TYPE_NONE disables the ringtone option.
        return ((telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh item's action view as a busy indicator. If the menu has not been built
     * yet, the request is remembered in startProgressWhenReady.
     */
    private void showRefreshIcon() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // It is possible that the refresh icon hasn't been created yet (this request may have come early), so
            // set a flag that will trigger it once it gets ready.
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshIcon() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Establish the seekbar, play/pause and related buttons needed by the playback portion of the UI.  Everything is
     * updated according to the current status of the playback.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call, because onStop drops the cached
        // reference. If the service is missing or on another playlist, the controls fall back to a
        // disabled "no track" state, blinking stops and the rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayControlsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // Duration, position and title are read only once the service reports prepared;
                // before that the bar just sits at 0 while staying enabled.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced with the service's now-playing text only when no view
                    // is cached, no status exists, or the status is the no_track placeholder, so
                    // an error message set by the ERROR broadcast stays visible.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    	setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    String time;

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);
                    int millis = audioService.getDuration();
                    time = "0:00";

                    // A duration of -1 from the service shows as "0:00"; otherwise the
                    // milliseconds go through TimeFormat.
                    if (millis != -1) {
                        time = TimeFormat.format(millis);
                    }

                    setTotalTime(time);

                    // Starts the once-a-second progressUpdater loop, which stops rescheduling
                    // itself when playback is no longer running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each refresh. Only user drags act: they seek the
                // service while it is on this playlist and update the time label either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayControlsVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE request starts, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev616728.app618328.Audio151594.PlaylistManager.action.SAVE", null,
                this, Audio151594_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME", "Audio151594_playlist.json");
        Audio151594_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Besides stopping the blinker, the time view is forced visible so blinking never leaves it
     * hidden.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles playback broadcasts. Every broadcast is ignored while the service is not on this
     * screen's playlist, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev616728.app618328.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev616728.app618328.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

                switch (newState) {
                    // Stopped resets the bar and time, shows play and stops blinking. The title is
                    // cleared to "" unless it is already the no_track placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        setPlayControlsVisible(false);
                        stopBlinking();

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    // Preparing shows the pause button at once, so the user can pause before audio
                    // starts, and resets the progress to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayControlsVisible(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    // Playing does a full refreshPlaybackUi, which also restarts the progress
                    // loop, then shows pause and stops blinking.
                    case Playing: {
                        refreshPlaybackUi();
                        setPlayControlsVisible(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and starts the blinker on the current-time view; the next
                    // Playing or Stopped state stops it.
                    case Paused: {
                        setPlayControlsVisible(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    }
                }

                // Rows are redrawn after every state change, because the adapter marks the playing
                // row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev616728.app618328.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev616728.app618328.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.mivorio.dev616728.app618328.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text becomes the no_track placeholder. A non-empty one
                // arriving while the service is stopped and the title is not the placeholder is
                // blanked to "", matching the Stopped branch.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                    		(statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev616728.app618328.broadcast.TRACK_CHANGED".equals(action)) {
            	// Nothing to do for a track change
            } else if ("com.mivorio.dev616728.app618328.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart so ringtone results have a receiver. Both actions are matched, but
     * neither leads to any work.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both results are received but no action is taken on them
            if ("com.mivorio.dev616728.app618328.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev616728.app618328.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs playlists from the manager service and drives the load-then-expand sequence.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev616728.app618328.Audio151594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced. It is true when the service has
                // no playlist or holds one matching the old local list, and decides whether the
                // loaded list is pushed to the service again below.
                boolean wasPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through its static slot, not through the
                // intent.
                Playlist loadedPlaylist = Audio151594_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored shuffle and repeat preferences override whatever modes the loaded
                    // file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back straight away; the EXPANDED branch below does
                    // not save it.
                    savePlaylist();

                    if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev616728.app618328.Audio151594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
				// With no usable cached file, the playlist is rebuilt from the resource arrays;
				// the result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev616728.app618328.Audio151594.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean wasPlaying = (audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio151594_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);

					refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
                }

                // The refresh icon is hidden even when no playlist came back, so the spinner does
                // not stay up.
                hideRefreshIcon();
            } else if ("com.mivorio.dev616728.app618328.Audio151594.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist has been saved
            } else if ("com.mivorio.dev616728.app618328.Audio151594.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The local statusText shadows the field, so this never changes the track title.
				// Only ERROR_EXPANDING acts, by hiding the refresh icon.
				String statusText = intent.getStringExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshIcon();
							break;
						}
						default:
						    break;
					}
				}
            }
        }
    }

	/**
	 * Any cache broadcast it is registered for causes a full redraw of the rows, since the adapter
	 * shows each row's cache state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track's cache state changed, so the rows are redrawn to show it.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs on a background thread, reading the activity's fields directly. When the playback
	 * service is bound, it reconciles both the downloaded flags and the playing states. Without
	 * it, only the downloaded flags are checked. onStop cancels it, and each loop checks
	 * isCancelled between rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio151594 activity;

		/**
		 * Brings the cache states of the playlist's items in line with the files on disk and the playback state.
		 *
		 * @param args parameters passed to this task
		 *
         * @return {@code Boolean} telling whether any cache state was modified.
		 */
		@Override
        protected final Object doInBackground(Object[] args) {
		    boolean changed;

			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// The two cache preferences are read once per run, so a change made mid-run
				// applies on the next sync.
				boolean cacheEnabled = CachePrefs.manageFiles();
				boolean cacheQueued = CachePrefs.queueFiles();
				changed = false;
                
				if (activity.audioService != null) {
					boolean servicePlaylistOnActivityList = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					// When the service is on another playlist, the current item is
					// AudioItem.empty(), so matches can be called on every row; the playing-state
					// update below also requires the service to be on this list.
					AudioItem currentItem = (servicePlaylistOnActivityList) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
					int upperBound = activity.playlist.size();
                    
					for (int index = 0; (index < upperBound) && (! isCancelled()); index++) {
						AudioItem item = activity.playlist.getItem(index);
                        
						if (item != null) {
							String entryId = item.uri;
							boolean onCurrentItem = item.matches(currentItem);

							// Check on the state of the cached item only once, to save cycles
							if (activity.audioCacheService.contains(entryId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(
                                		entryId);

								// A downloaded flag survives only if caching is enabled, the
								// record names a file and that file exists. For example, with
								// caching turned off the flag is cleared even though the file is
								// still on disk.
								if (cacheItem.downloaded) {
									boolean haveKeeper = cacheEnabled;

									if (haveKeeper) {
										haveKeeper = ((activity.audioCacheService != null) &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) &&
												new File(activity.audioCacheService.getPath(entryId)).exists();
									}

									if (!haveKeeper) {
										activity.audioCacheService.setDownloaded(entryId, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean haveKeeper = cacheEnabled;

									if (haveKeeper) {
										haveKeeper = ((activity.audioCacheService != null) &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) &&
												new File(activity.audioCacheService.getPath(entryId)).exists();
									}

									if (haveKeeper) {
										activity.audioCacheService.setDownloaded(entryId, true);
									} else {
										activity.audioCacheService.setState(entryId, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// state comes from the record fetched above, before the
								// setDownloaded or setState calls in this pass.
								CacheItem.CacheState state = cacheItem.state;

								// Check on the queued state
								if (cacheQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!servicePlaylistOnActivityList) || (!onCurrentItem)) {
                                        activity.audioCacheService.setState(entryId, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
							}

                            // The service's current row gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. A stopped service leaves the row's state
                            // unchanged.
                            if (servicePlaylistOnActivityList && onCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state;

                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }

                                    activity.audioCacheService.setState(entryId, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(entryId, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
						}
					}
				} else {
					// In this case, the service isn't going to offer up any playstate knowledge so go through and resolve
					// as many cache issues to do with the normal playlist
					int upperBound = activity.playlist.size();
                    
					for (int index = 0; (index < upperBound) && (! isCancelled()); index++) {
						AudioItem item = activity.playlist.getItem(index);
                        
						if (item != null) {
							String entryId = item.uri;

							if (activity.audioCacheService.contains(entryId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(entryId);

								if (cacheItem.downloaded) {
									boolean haveKeeper = cacheEnabled;

									if (haveKeeper) {
										haveKeeper = ((activity.audioCacheService != null) &&
											    	(cacheItem.fileName != null) &&
											    	(cacheItem.fileName.length() > 0)) &&
											    	(new File(activity.audioCacheService.getPath(entryId)).exists());
									}

									if (!haveKeeper) {
										activity.audioCacheService.setDownloaded(entryId, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean haveKeeper = cacheEnabled;

									if (haveKeeper) {
										haveKeeper = ((activity.audioCacheService != null) &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) &&
												new File(activity.audioCacheService.getPath(entryId)).exists();
									}

									if (haveKeeper) {
										activity.audioCacheService.setDownloaded(entryId, true);
									} else {
										activity.audioCacheService.setState(entryId, CacheItem.CacheState.NONE);
									}
                                    
									changed = true;
								}
							}
						}
					}
				}                
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
				changed = false;
			} else {
				changed = false;
			}

            return Boolean.valueOf(changed);
		}

		/**
		 * Overriding onCancelled keeps cancellation silent; AsyncTask calls it instead of
		 * onPostExecute after cancel.
		 */
		@Override
        protected final void onCancelled() {}

		/**
		 * Refreshes the list when the background pass changed any cache state.
		 *
		 * @param result result of the computation.
		 */
		@Override
        protected final void onPostExecute(Object result) {
		    Boolean newData = (Boolean)result;

		    // Rows are redrawn only if the task was not cancelled, something changed and the
		    // recycler view still exists.
		    if ((! isCancelled()) && newData.booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}

    @Override
    public void onRowClick(int position) {
        // Negative positions, such as NO_POSITION from a row that is going away, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        String event = getEventKey();
        String label = getActivityTitleForAnalytics();
    }

    @Override
    public void onRowContextMenu(ContextMenu menu, int position) {
    	// Each entry uses the row position as its item id and a group id to name the action: 6
    	// info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the
    	// pair. The ringtone entry also requires telephony.
    	boolean validPosition = (playlist != null) && playlist.isValidIndex(position);
        
        if (validPosition) {
			String name;
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				name = item.title;
				menu.setHeaderTitle(name);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

			if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

			if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
		}
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio151594_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared navigationHelper for the "material"
        // key.
        return (navigationHelper.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen: if writing is now allowed and a request is
		// pending, it continues to the storage permission check. Otherwise the pending request is
		// dropped.
		switch (requestCode) {
			case REQUEST_PICK_SETTINGS: {
				if (canWriteSettings()) {
					if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
						checkStoragePermissionThen(pendingPermissionCode, pendingTrackIndex);
					}
				} else {
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // With the service on this playlist, next and prev go to the service as intents.
            // Otherwise only the local cursor moves and the rows are redrawn, without starting
            // playback.
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }
            case R.id.prev: {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }

                break;
            }
            case R.id.play: {
                if (audioService != null) {
                    // Play always hands the local playlist to the service first. It then plays the
                    // current index, or 0 with no playlist, using player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex;
                    
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    
                    intent.putExtra("com.mivorio.dev616728.app618328.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev616728.app618328.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String event = getEventKey();
                    String label = getActivityTitleForAnalytics();
                }

                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows a toast
            // naming the new state.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }

                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id carries the action; ids without a
        // handled group go to the superclass.
        int position = item.getItemId();
        boolean handled;

        if (position != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Info only records the item and shows progress dialog 3. onPrepareDialog starts
                // the metadata lookup, and showTrackInfo later swaps in dialog 2.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        
                        if (audioItem != null) {
                            boolean isOnline = audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    handled = true;
                    break;
                }
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // Ringtone-type actions check write-settings access first and storage
                        // permission second; either step may leave the screen and resume later
                        // through its result callback.
                        if (canWriteSettings()) {
                            checkStoragePermissionThen(PERMISSION_REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                        }
                    }

                    handled = true;
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
							checkStoragePermissionThen(PERMISSION_REQUEST_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
						}
                    }

                    handled = true;
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionThen(PERMISSION_REQUEST_ALARM, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
						}
                    }

                    handled = true;
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String trackName = describeItem(audioItem);
                                
                                // describeItem wraps even an empty name in listening_to, so this
                                // app-label fallback applies only if that string comes out empty.
                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to, AppInfo.getLabel(this, appColor));
                                }
                                
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    handled = true;
                    break;
                }
                // Download-then-play for non-live cacheable items. A PendingIntent is built that
                // will tell the audio service to play this row. It carries the playlist id, the
                // manager's action prefix, the title, and a nested PendingIntent that reloads the
                // playlist file. The cache service fires it when the download is ready.
                case 11: {
                    // Download the track and play it once it is available
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        
                        if ((audioItem != null) && audioItem.isCacheable()) {
                            boolean isOnline = audioItem.type.isLiveStream();
                            
                            if (!isOnline) {
                                // Fresh request codes from IdGenerator keep the two PendingIntents
                                // distinct, since PendingIntents that differ only in extras would
                                // otherwise be matched and reused.
                                int requestCode = IdGenerator.nextId();
                                Playlist autoPlaylist = playlist;
                                String url = audioItem.uri;
                                String trackName = audioItem.title;
                                PendingIntent intent = null;
                                Intent autoIntent = new Intent(
                                        "com.mivorio.dev616728.app618328.audio.action.PLAY",
                                        null, this, AudioService.class);
                                autoIntent.putExtra("com.mivorio.dev616728.app618328.extra.TRACK_INDEX", position);
                                autoIntent.putExtra("com.mivorio.dev616728.app618328.extra.PLAYER_TYPE", 0);

                                if (autoPlaylist != null) {
                                    autoIntent.putExtra("com.mivorio.dev616728.app618328.extra.PLAYLIST_ID",
                                            autoPlaylist.playlistId);
                                }

                                autoIntent.putExtra("com.mivorio.dev616728.app618328.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio151594_PlaylistManager.getActionPrefix());

                                if ((trackName != null) && (!trackName.isEmpty())) {
                                    autoIntent.putExtra("com.mivorio.dev616728.app618328.extra.TITLE", trackName);
                                }

                                Intent loadIntent = Audio151594_PlaylistManager.createLoadIntent(this,
                                        "Audio151594_playlist.json");
                                PendingIntent playlistIntent = PendingIntent.getService(this,
                                        IdGenerator.nextId(), loadIntent, 0);
                                autoIntent.putExtra("com.mivorio.dev616728.app618328.extra.PLAYLIST_LOAD_INTENT",
                                        playlistIntent);
                                intent = PendingIntent.getService(this, requestCode, autoIntent, 0);

                                if (intent != null) {
                                    // With the cache service bound it is called directly;
                                    // otherwise the same request is sent as a DOWNLOAD intent that
                                    // starts the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, intent);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.mivorio.dev616728.app618328.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev616728.app618328.extra.FROM_URI", url);
                                        cacheIntent.putExtra("com.mivorio.dev616728.app618328.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev616728.app618328.extra.AUTOPLAY_INTENT",
                                                intent);
                                        startService(cacheIntent);
                                    }

                                    String event = getEventKey();
                                    String label = getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    
                    handled = true;
                    break;
                }
                case 12: {
                    // Download the track without playing it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        
                        if ((audioItem != null) && audioItem.isCacheable()) {
                            boolean isOnline = audioItem.type.isLiveStream();
                            
                            // Download without playing, for non-live cacheable items; when the
                            // cache service is not bound, a DOWNLOAD intent with AUTOPLAY false is
                            // sent instead.
                            if (!isOnline) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev616728.app618328.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev616728.app618328.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev616728.app618328.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    handled = true;
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; when it is not bound, the
                    // selection is consumed without effect.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    handled = true;
                    break;
                }
                case 14:
                case 15: {
                    playTrack(position);
                    handled = true;
                    String event = getEventKey();
                    String label = getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service is on this playlist and the row is its
                // current track, and both reset startPosition and auto-start before sending the
                // intent.
                case 16: {
                    // Pause: pause the current track
                    if ((audioService != null) && (playlist != null) &&
                            ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                    (playlist.isCurrentIndex(position)))) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }

                    handled = true;
                    break;
                }
                case 17: {
                    // Stop: Stop current track
                    if ((audioService != null) && (playlist != null) &&
                            ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                    (playlist.isCurrentIndex(position)))) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                        startService(intent);
                    }

                    handled = true;
                    break;
                }
                case 18: {
                    // Rewind: reset the playback position of the track to the start
                    if ((audioService != null) && (playlist != null)) {
                        // On the current track, rewind seeks the service to 0 and clears the
                        // stored cache position. On any other row, only the stored position is
                        // reset, and only when the cache service is bound.
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItem(position).uri, 0);
                            }

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItem(position).uri, 0);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    handled = true;
                    break;
                }
                case 19: {
                    // Delete the cached file of the track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev616728.app618328.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev616728.app618328.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the toolbar controls stub is inflated before the buttons are looked
        // up, the recycler view is set up before refreshList can use it, and saved state is
        // restored before the playlist load decides on its maximum age.
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio151594_activity_title);
        // Inflate the music controls for the toolbar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady later finds as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }
        // Hook up the recycler view for configuration
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = AppInfo.getDefaultResId(this);
        }

        boolean getTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The state keys must match those written in onSaveInstanceState exactly, including
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track info lookup was running when the activity went
            // away, and it keeps the cache maximum age at 0 below.
            getTrackInfo = !(pendingItem == null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            
            if (statusText != null) {
            	setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            getTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is requested only on a fresh start (no saved state) that did not come from a
        // notification, so rotation or returning from a notification never restarts playback.
        autoPlayPending = (savedInstanceState == null) && (!fromNotification);

        // When the manager is idle, an expandable playlist is loaded through the manager, and a
        // plain one is built from the resource arrays at once. The plain list is shown by
        // refreshList; if the service is not bound yet, onServiceConnected carries out the
        // autoplay.
        if (!Audio151594_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio151594_track_types,
                    R.array.Audio151594_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms; a maximum age of 0 is used while track info
                // is showing or pending.
                long maxAge = (showingTrackInfo || getTrackInfo) ? 0 : (24 * 60 * 60 * 1000);
                loadCachedPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio151594/playlist_618328_616728_151594";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio151594_track_files,
                		R.array.Audio151594_track_titles,
                		R.array.Audio151594_track_descriptions,
                		R.array.Audio151594_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already loading, so the result will arrive as a broadcast. On a fresh
            // start the expandable flag is recomputed to decide whether the refresh item is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio151594_track_types, R.array.Audio151594_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio151594_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Match volume HW buttons to music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Show the content ad
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            // The display rotation is stored in the rotation field here.
            rotation = display.getRotation();
        }
        // Apply needed theme colors to the activity UI
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view and dialog 3 the progress spinner shown while metadata
        // is fetched; onPrepareDialog fills both each time they are shown.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the lookup only if one is running; clearing
                        // pendingTask also makes the non-live callback skip showTrackInfo.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnActionBar) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spin requested before the menu
        // existed is started now through showRefreshIcon.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled so its callback does not post dialog work for a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = true;

        // done true means the item was fully handled. false passes the item to the superclass,
        // which happens for unknown ids, repeat items with no playlist, and, after acting, both
        // shuffle items.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll position and play state are saved before the playlist is rebuilt, so
                // refreshList can restore the position afterwards.
                savePlaybackState();
                expandPlaylist();
                String event = getEventKey();
                String label = getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    done = false;
                }

                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    done = false;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    done = false;
                }

                break;
            }
            case R.id.share: {
                String currentTrack = "";
                
                // A prepared service supplies the now-playing text plus the item's URL for URL
                // items. Otherwise the local current item is described, and an empty result falls
                // back to the app label.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String trackName = audioService.getNowPlayingText();
                    
                    if ((trackName != null) && (trackName.length() > 0) &&
                            (!trackName.equals(getString(R.string.no_track)))) {
                        currentTrack = getString(R.string.listening_to, trackName);
                    }
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    
                    if ((currentItem != null) && (currentItem.isUrl())) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        
                        currentTrack += currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        currentTrack = describeItem(
                        		playlist.getItem(playlist.getCurrentIndex()));
                    }
                }
                
                if (currentTrack.length() == 0) {
                    currentTrack = getString(R.string.listening_to, AppInfo.getLabel(this, appColor));
                }
                
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrack);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                done = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                done = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                break;
            }
            default: {
                done = false;
                break;
            }
        }

        if (!done) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return done;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and play state are saved each time the screen pauses. retainingConfig
        // is reset here after onRetainCustomNonConfigurationInstance set it.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case 2: {
                // Fills dialog 2 from the saved track fields. Each of artist, album, year, stream
                // and description hides its heading, divider and text when the value is null or
                // empty, and shows them otherwise.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        String text = getString(R.string.track_has_no_title);

                        if ((trackTitle != null) && (trackTitle.length() > 0)) {
                            text = trackTitle;
                        }

                        textView.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackArtist == null) || (trackArtist.length() == 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackAlbum == null) || (trackAlbum.length() == 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackYear == null) || (trackYear.length() == 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackShoutcast == null) || (trackShoutcast.length() == 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackDescription == null) || (trackDescription.length() == 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            
                            // Reset the scroll view after text changes to position the value properly
                            
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;
            }
            case 3: {
                // Live streams not yet known to give empty metadata are queried with a Listeners
                // task, and known ones go straight to an empty entry. Other items read embedded
                // tags, from an asset file or a remote URL, and then show info without stream
                // metadata.
                final AudioItem theItem = pendingItem;

                if (theItem != null) {
                    if (theItem.type.isLiveStream()) {
                        if (isNewBadHtml(theItem.uri)) {
                            pendingItem = theItem;
                            GetRemoteMetadataTaskListener listener = new GetRemoteMetadataTaskListener() {
                                public void getEntry_Complete(Entry entry) {
                                    showTrackInfo(theItem, entry);
                                }
                            };
                            Listeners task = new Listeners(
                                    listener);
                            pendingTask = task;
                            task.execute(new String[]{theItem.uri});
                        } else {
                            showTrackInfo(theItem, Entry.empty());
                        }
                    } else {
                        pendingItem = theItem;
                        GetRemoteMetadataTaskListener listener = new GetRemoteMetadataTaskListener() {
                            public void getEntry_Complete(Entry metadata) {
                                // The fetched metadata is not used. The info is shown only if
                                // pendingTask is still set, so a lookup cancelled from the spinner
                                // shows nothing.
                                if (pendingTask != null) {
                                    showTrackInfo(theItem, null);
                                }
                            }
                        };

                        if (theItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            
                            try {
                                String fileName = theItem.uri;
                                String folder = playlist.folder;
                                
                                // An asset inside a folder is opened by folder-relative path, so
                                // folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or
                                // empty folder leaves the uri unchanged.
                                if ((folder != null) && (!"".equals(folder))) {
                                    fileName = folder + "/" + fileName;
                                }
                                
                                 AssetManager assetManager = getAssets();
                                 AssetFileDescriptor afd = assetManager.openFd(fileName);
                                 task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(theItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{theItem.uri});
                        }
                    }
                } else {
                    // No item to look up (for example, dialog 3 restored after its item was
                    // cleared) just removes the spinner.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked entry in each submenu is derived from the stored modes on every menu
        // preparation; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int sticky =  (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                	R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(sticky);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int sticky = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK: {
                        sticky = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        sticky = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem menuItem = submenu.findItem(sticky);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the result of a storage permission request and carries out the pending ringtone action if it was
     * granted.  Other request codes are passed on to the super class.
     *
     * @param requestCode request code passed into the permissions request method.
     * @param permissions requested permissions.
     * @param grantResults results of the operation of requesting a special permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[]permissions, int[] grantResults) {
        // The track comes from pendingTrackIndex, because the result callback carries only the
        // request code. A grant runs the matching RingtoneManager type, and a denial or an empty
        // result array does nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }

                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }

                break;
            }
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Pending values are cleared for every result, including codes passed to the superclass.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable screen, the manager's stored status decides what happens:
        // EXPANDED re-expands from resources, SAVED reloads the file if it is under 86,400,000 ms
        // old, and any other status leaves the list alone.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio151594_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadCachedPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping state; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when a lookup is running; onCreate treats its presence
        // as "lookup in progress".
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // The scroll offset is read from the live dialog view, because the field only
                // holds the value from the last restore.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Get the currently configured podcast player type from the preferences.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev616728.app618328.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev616728.app618328.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev616728.app618328.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, so each stays registered exactly between start and
        // stop.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app618328.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev616728.app618328.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev616728.app618328.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev616728.app618328.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(cacheReceiver, filter);
        }

        // Setup any needed response to broadcasts of interest to the app
        if (audioServiceReceiver == null) {
            IntentFilter bcf = new IntentFilter("com.mivorio.dev616728.app618328.broadcast.STATE_CHANGED");
            bcf.addAction("com.mivorio.dev616728.app618328.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bcf.addAction("com.mivorio.dev616728.app618328.broadcast.POSITION_CHANGED");
            bcf.addAction("com.mivorio.dev616728.app618328.broadcast.TRACK_CHANGED");
            bcf.addAction("com.mivorio.dev616728.app618328.broadcast.ERROR");
            bcf.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, bcf);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter bcf = new IntentFilter("com.mivorio.dev616728.app618328.SetRingtoneService.RINGTONE_SET");
            bcf.addAction("com.mivorio.dev616728.app618328.SetRingtoneService.ERROR");
            bcf.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, bcf);
            }
        }

        if (playlistReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev616728.app618328.Audio151594.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	intentFilter.addAction("com.mivorio.dev616728.app618328.Audio151594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	intentFilter.addAction("com.mivorio.dev616728.app618328.Audio151594.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev616728.app618328.Audio151594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	intentFilter.addAction("com.mivorio.dev616728.app618328.Audio151594.PlaylistManager.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistReceiver = new PlaylistManagerReceiver();

        	if (playlistReceiver != null) {
        	    localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before either service connects, so the controls first show the disabled no-track
        // state; onServiceConnected refreshes them again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving, which
        // avoids a second concurrent save of the same file.
        if ((playlistExpandable) && (!Audio151594_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        
        // Cancelling the sync task stops its background loop at the next row, and it is dropped
        // because onPostExecute will not refresh after cancel.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds when bound or a bind is pending and clears both flags, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
        	localBroadcast.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }

        // The cached views are dropped so the next refreshPlaybackUi or playTrack looks them up
        // again; the refresh spinner is collapsed and its pending flag cleared.
        titleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        // Only a real swatch color (not -1) paints the controls bar background; the toolbar text
        // color is then passed to applyToolbarTheme as the active color, where -1 means "derive
        // from the theme".
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarTheme(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout set here is the one onCreate searches for the controls stub, the recycler
        // view and the content ad container.
        setContentView(R.layout.audio_main);
    }
}
