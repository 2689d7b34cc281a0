/*
 * An Android activity that shows a fixed set of audio tracks in a RecyclerView and drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads. onStart binds both
 * services and registers local broadcast receivers, and onStop undoes all of it, so every service
 * reference can be null between those calls. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by Audio151838_PlaylistManager, whose broadcasts
 * swap in the new list and hand it to the service. Playback broadcasts update the seek bar, title,
 * play/pause buttons and blinking time, while CacheSyncTask brings cache records in line with
 * files once the cache service connects. The context menu and managed dialogs 2 and 3 cover track
 * info, ringtone setting behind a chain of permission steps, sharing and cache actions.
 */
package com.mivorio.dev616728.app618328;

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

public class Audio151838 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener,
        AudioListAdapter.OnRowContextMenuListener
{
    /**
     * Runs on a background thread after the cache service connects. It walks every playlist row
     * and corrects the cache service's record for that row against the files on disk and the
     * current playback state. It returns a Boolean telling whether any record changed, so
     * onPostExecute redraws the list only when needed. The activity field must be set before
     * execute, as cacheConnection does, because doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground( Object[] params )
        {
            // Becomes true as soon as any record is changed. It is the only signal onPostExecute
            // uses to decide whether to redraw.
            boolean result = false;
            // Both the list and the cache service are needed; when either is missing nothing is
            // checked and false is returned, so no redraw follows.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching not allowed every downloaded record fails the file check below and
                // is cleared. downloadQueue separately gates whether QUEUED records are sent to
                // the download queue again.
                final boolean allowCaching = CachePrefs.manageFiles();
                final boolean downloadQueue = CachePrefs.queueFiles();
                // With the audio service bound this branch also corrects PLAYING, STREAMING and
                // PAUSED marks and re-queues downloads; without it only the file checks of the
                // else branch run.
                if (activity.audioService != null) {
                    // If we're connected to the audio service, make sure the cache
                    // service knows the currently playing song.
                    boolean gotPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    AudioItem playing = gotPlaylist? activity.audioService.getCurrentItem(): AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every pass so the cancel(true) from onStop ends
                    // the walk early instead of touching records after the activity has stopped.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem( i );
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlaying = item.matches( playing );
                            // Rows without a cache record skip the file and state checks but can
                            // still receive a playback mark in the block after this one.
                            if (activity.audioCacheService.contains( url )) {
                                CacheItem cacheItem = activity.audioCacheService.getItem( url );
                                // A record flagged downloaded whose file is gone, or any such
                                // record when caching is not allowed, has its flag cleared.
                                if (cacheItem.downloaded) {
                                    // Verify that the file exists.
                                    boolean playable = allowCaching && activity.hasCachedFile( url );
                                    if (!playable) {
                                        activity.audioCacheService.setDownloaded( url, false );
                                        result = true;
                                    }
                                }
                                else if  (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify that the file exists.
                                    boolean playable = allowCaching && activity.hasCachedFile( url );
                                    if (playable) {
                                        activity.audioCacheService.setDownloaded( url, true );
                                    }
                                    else {
                                        activity.audioCacheService.setState( url, CacheItem.CacheState.NONE );
                                    }
                                    result = true;
                                }
                                // Only QUEUED records are sent to the queue again, and only when
                                // queueing is allowed, the item is cacheable and it is not a live
                                // stream.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.queueDownload( item.uri );
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!gotPlaylist || !isPlaying) {
                                        activity.audioCacheService.setState( url, CacheItem.CacheState.STOPPED );
                                        result = true;
                                    }
                                }
                            }
                            // The current row is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while paused. In any other service state its mark
                            // is left as it was.
                            if (gotPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState( url, CacheItem.CacheState.STREAMING );
                                    }
                                    else {
                                        activity.audioCacheService.setState( url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState( url, CacheItem.CacheState.PAUSED );
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; playback marks stay
                    // untouched because nothing tells which row is current.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem( i );
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains( url )) {
                                CacheItem cacheItem = activity.audioCacheService.getItem( url );
                                if (cacheItem.downloaded) {
                                    // Verify that the file exists.
                                    boolean playable = allowCaching && activity.hasCachedFile( url );
                                    if (!playable) {
                                        activity.audioCacheService.setDownloaded( url, false );
                                        result = true;
                                    }
                                }
                                else if  (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify that the file exists.
                                    boolean playable = allowCaching && activity.hasCachedFile( url );
                                    if (playable) {
                                        activity.audioCacheService.setDownloaded( url, true );
                                    }
                                    else {
                                        activity.audioCacheService.setState( url, CacheItem.CacheState.NONE );
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is boxed because this raw AsyncTask passes Object; onPostExecute unboxes
            // it.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute( Object data )
        {
            // Runs on the main thread. A cancelled task or a pass with no changes leaves the list
            // as it is.
            boolean cacheReloaded = ((Boolean) data).booleanValue();
            if (!isCancelled() && cacheReloaded) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Set by cacheConnection before execute; it gives the nested task access to the playlist,
         * both services and the file check.
         */
        Audio151838 activity;
    }

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    /**
     * Builds the share text for one track. With a title, the album, artist and year that are
     * non-empty follow in parentheses, comma-separated: title "Song", album "Album", no artist,
     * year "Y" gives "Song (Album, Y)". Streams then get a space and the uri. Without a title the
     * uri alone is used. A null item leaves the text empty. In every case the result is the
     * listening_to resource formatted with that text.
     */
    private String buildNowPlayingText( AudioItem item ) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year has
                // text, so a bare title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist){
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                info = title;
                if (item.isStream()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    info = item.uri;
                }
            }
        }
        return getString( R.string.listening_to, info );
    }

    private static boolean enabled = true;
    private int toolbarColor;
    /**
     * -1 means not yet chosen; onCreate fills it from AppInfo.getDefaultResId and the share
     * fallbacks pass it to AppInfo.getLabel.
     */
    int themeColor = -1;
    /**
     * Together with pendingTrackIndex, remembers which ringtone action and row are waiting while
     * permission dialogs or the system settings screen are open. -1 in either means nothing is
     * waiting; every path that ends the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Mirrors whatever setTrackTitle last showed, even when the view was missing. It is saved in
     * instance state and compared with the no_track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /** Color for play indicator and time indicator */
    private int mAccentColor = 0xdfffffff;

    /** Color for repeat and shuffle icons */
    private int mSecondaryColor = 0xdfffffff;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart skips binding while either is true and onStop unbinds when either is, so a
     * bind still in progress is not doubled.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries are added and whether their actions run; the
     * share flag for the menu bar is separate.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick, so the current time view alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run where dialog
     * calls are allowed.
     */
    private final Handler handler = new Handler();

    /**자동 재생 대상 트랙 인덱스. -1이면 자동 재생 안함. */
    private int autoPlayTrack = -1;
    /** 서비스 연결 후 자동 재생 대기 중 여부 */
    private boolean autoPlayPending = false;

    /**
     * Fills the info dialog fields for a live stream from its fetched entry and swaps the progress
     * dialog for the info dialog. infoTask and pendingItem are cleared at once so a save from now
     * on does not restore the progress dialog. The dialog work is posted to the main-thread
     * handler so it runs there whichever thread delivers the entry.
     */
    void showTrackInfo( final AudioItem item, final Entry entry ) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    removeDialog( 3 );
                    if (entry != null && entry != Entry.empty()) {
                        String eol = System.getProperty( "line.separator" );
                        // When the entry has a song title the shown title is the item title, a
                        // blank line and the song title; otherwise the item title alone.
                        trackInfoTitle = entry.getSongTitle().length() > 0? item.title + eol + eol + entry.getSongTitle(): item.title;
                        // A non-zero streamStatus picks the online text; the listener counts and
                        // bitrate then follow, one per line.
                        trackInfoShoutcast = getString( entry.streamStatus != 0? R.string.metadata_status_online: R.string.metadata_status_offline );
                        trackInfoShoutcast += eol + getString( R.string.metadata_current_listeners, entry.currentListeners, entry.uniqueListeners );
                        trackInfoShoutcast += eol + getString( R.string.metadata_peak_listeners, entry.peakListeners );
                        trackInfoShoutcast += eol + getString( R.string.metadata_max_listeners, entry.maxListeners );
                        trackInfoShoutcast += eol + getString( R.string.metadata_bitrate, entry.bitrate );
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly shown dialog starts scrolled to the top; only a restored one keeps
                    // its saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    // A stream whose page gave nothing is not asked for again.
                    if (isNewHtml( item.uri ) && (entry == null || entry == Entry.empty())) {
                        lastHtml = item.uri;
                    }
                }
            } );
        }
    }

    /**
     * These fields hold the info dialog's content. onSaveInstanceState writes them and onCreate
     * reads them back, so dialog 2 can be filled again after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means the progress dialog is up. It is saved
     * as a parcelable so a recreated activity can restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    InfoLoadTask infoTask;
    int trackInfoScrollY;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;

    /**
     * statusText is stored even when the view is not found, so saved state and later comparisons
     * still see the text. The view is looked up once and cached; playTrack and onStop clear the
     * cache so it is found again.
     */
    private void setTrackTitle( String title ) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if (trackTitleView != null) {
            trackTitleView.setText( title );
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the accent tint; any other mode sets the
     * shuffle drawable and the secondary tint.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode ) {
        ImageButton button = (ImageButton) findViewById( R.id.indicator_shuffle );
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = mAccentColor;
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    color = mSecondaryColor;
            }
            button.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Applies the mode to the local list first, then to the service's list, then redraws the icon,
     * stores the mode and shows the message. The stored preference is what getShuffleMode reads
     * back, so it is the value later screens and menu checks follow. commit writes synchronously,
     * so the mode is on disk before the toast.
     */
    private void setShuffleMode( final Playlist.ShuffleMode shuffleMode, final String message ) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is changed separately because it may be a different object from the
        // local one.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // 모드가 쉬플이고, 현재와 다른 곡 목록이면 쉬플한다.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.isSameOrder( playlist )) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon( shuffleMode );
        // Stored under PLAYLIST_MODE as the enum name, which getShuffleMode turns back with
        // valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString( PREF_KEY_PLAYLIST_MODE, shuffleMode.name() );
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast( message );
        }
    }

    /**
     * OFF uses the plain repeat drawable with the secondary tint, ONE_TRACK the repeat-one
     * drawable with the accent tint, ALL_TRACKS the plain drawable with the accent tint. The
     * filter set after the switch decides the final tint in each case.
     */
    private void updateRepeatIcon( Playlist.RepeatMode repeatMode ) {
        ImageView button = (ImageView) findViewById( R.id.indicator_repeat );
        if (button != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    color = mSecondaryColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    color = mAccentColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    button.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    color = mAccentColor;
                    break;
                default:
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    color = mSecondaryColor;
                    break;
            }
            button.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Sets the mode on the service first, then on the local list, then redraws the icon and stores
     * the enum name under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode( final Playlist.RepeatMode repeatMode, final String message ) {
        if (audioService != null) {
            audioService.setRepeatMode( repeatMode );
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon( repeatMode );
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString( PREF_KEY_REPEAT_MODE, repeatMode.name() );
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast( message );
        }
    }

    /**
     * True only for a non-null url that differs from lastHtml. showTrackInfo records a stream url
     * in lastHtml when its page gave no entry, so a second request for that stream skips the
     * network and shows the plain dialog.
     */
    private boolean isNewHtml( String url ) {
        return url != null && !url.equals( lastHtml );
    }

    /**
     * Volatile because it is written from a posted runnable and read when the progress dialog is
     * prepared; it is also kept in instance state.
     */
    volatile String lastHtml;

    /**
     * One Toast is reused, so quick repeated taps replace the message instead of queuing several
     * toasts.
     */
    private void showToast( String message ) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if (toast != null) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog( final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener ) {
        new android.support.v7.app.AlertDialog.Builder( this )
            .setMessage( message )
            .setPositiveButton( android.R.string.ok, onClickListener )
            .setNegativeButton( android.R.string.cancel, onClickListener )
            .setOnCancelListener( onCancelListener )
            .create()
            .show();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers pass only the three types handled here.
     */
    private String getRingtoneTypeName( final int ringtoneType ) {
        int messageId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }
        return getString( messageId );
    }


    /**
     * The flag is masked by isPlayingThisPlaylist, so playback of another list still shows the
     * play button here. Exactly one of play and pause ends up visible, with both views looked up
     * once and cached.
     */
    private void updatePlayPauseButtons( boolean isAudioPlaying ) {
        isAudioPlaying &= isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if (playButton != null) {
            if (isAudioPlaying) {
                playButton.setVisibility( View.GONE );
            }
            else {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if (pauseButton != null) {
            if (isAudioPlaying) {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * False without a cache service or with a null or empty path; otherwise asks the service for
     * the file path of the url and checks that the file exists. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean hasCachedFile( String path ) {
        return audioCacheService != null &&
                path != null &&
                path.length() > 0 &&
                new File( audioCacheService.getPath( path ) ).exists();
    }

    private ImageButton playButton, pauseButton;
    /**
     * Set when the connection arrives and cleared in onDestroy; null before the first bind
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All receivers use local broadcasts through this manager, set in onCreate before onStart
     * registers anything.
     */
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    /**
     * Kept so onStop can cancel a sync still running.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * On connect, takes the service from the binder's reference, asks it to merge one data file,
     * sets another as current, and only then starts CacheSyncTask, so the sync reads records after
     * those two requests.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName comp, IBinder binder ) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestMerge( "audio_cache.dat" );
            audioCacheService.setCurrentFile( "Audio151838_cache.dat" );
            // Brings the rows' cache records in line with the files and the playback state.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio151838.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected( ComponentName comp ) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            progressTracker = null;
        }
    };

    /**
     * Handles playback broadcasts from AudioService. Everything is ignored unless the service
     * holds this activity's playlist, so another list's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String command = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev616728.app618328.broadcast.STATE_CHANGED".equals( command )) {
                    // The state extra must be the exact name of a PlaybackState constant; a
                    // missing or unknown name makes valueOf throw.
                    AudioService.PlaybackState podcastState = AudioService.PlaybackState.valueOf( intent.getStringExtra( "com.mivorio.dev616728.app618328.extra.STATE" ) );
                    intent.getIntExtra( "com.mivorio.dev616728.app618328.extra.PLAYER_TYPE", 0 );
                    switch (podcastState) {
                        // Preparing already shows the pause button and resets the bar and time to
                        // zero, before any audio plays.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle( audioService.getTrackTitle() );
                            }
                            updatePlayPauseButtons( true );
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress( 0 );
                            }
                            setCurrentTime( "0:00" );
                            break;
                        case Playing:
                            // updateSeekBarState sets the bar's maximum from the track duration
                            // and starts the one-second progress updates.
                            updateSeekBarState();
                            updatePlayPauseButtons( true );
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons( false );
                            // Paused makes the current time blink until another state stops it.
                            startBlink();
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons( false );
                            stopBlink();
                            // A stopped track clears the title unless it already shows the
                            // no_track text.
                            if (statusText != null && !statusText.equals( getString( R.string.no_track ) )) {
                                setTrackTitle( "" );
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn so their playing indicators follow the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev616728.app618328.broadcast.POSITION_CHANGED".equals( command )) {
                    if (seekBar != null) {
                        // The position uses the same unit as the bar's maximum, which comes from
                        // getDuration, and is also formatted for the time label.
                        int position = intent.getIntExtra( "com.mivorio.dev616728.app618328.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormat.format( position ) );
                    }
                }
                else if ("com.mivorio.dev616728.app618328.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( command )) {
                    String nowPlaying = intent.getStringExtra( "com.mivorio.dev616728.app618328.extra.NOW_PLAYING_TEXT" );
                    // Empty text shows no_track. While the service is stopped, a real title is
                    // replaced by a blank unless no_track is already shown.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString( R.string.no_track );
                    }
                    else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals( getString( R.string.no_track ) )) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle( nowPlaying );
                }
                else if ("com.mivorio.dev616728.app618328.broadcast.TRACK_CHANGED".equals( command )) {
                }
                else if ("com.mivorio.dev616728.app618328.broadcast.ERROR".equals( command )) {
                    String message = intent.getStringExtra( "com.mivorio.dev616728.app618328.extra.ERROR_MESSAGE" );
                    // Playback errors are shown in the title line instead of a dialog.
                    if (message != null) {
                        setTrackTitle( message );
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's status-change, downloaded, deleted and loaded
     * broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // A track's cache state changed, so the rows are redrawn to show it.
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String command = intent.getAction();
            if ("com.mivorio.dev616728.app618328.SetRingtoneService.RINGTONE_SET".equals( command )) {
            }
            else if ("com.mivorio.dev616728.app618328.SetRingtoneService.ERROR".equals( command )) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. Loaded and expanded lists replace the local one,
     * take the stored repeat and shuffle modes, are handed to the service by syncTheService and
     * shown. A missing saved list starts an expansion from resources, and an expansion error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            Playlist playlist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String command = intent.getAction();
            if ("com.mivorio.dev616728.app618328.Audio151838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( command )) {
                // Computed before the list is replaced, so it compares the service's list with the
                // list shown before this load. It is true when the service has no list at all, and
                // false without a service, which keeps the later setPlaylist call from running on
                // a null service.
                boolean isSamePlaylist = audioService != null? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( Audio151838.this.playlist ): false;
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                playlist = Audio151838_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio151838.this.playlist = playlist;
                    Audio151838.this.playlist.repeatMode = repeatMode;
                    Audio151838.this.playlist.shuffleMode = shuffleMode;
                    syncTheService( Audio151838.this.playlist );
                    refreshPlaylistView();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );
                    // The loaded list is written back so the stored file holds the current modes.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist( Audio151838.this.playlist );
                        audioService.startPosition = 0;
                    }
                    updateSeekBarState();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            // Start blinking if paused.
                            startBlink();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev616728.app618328.Audio151838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( command )) {
                // No usable saved list, so the list is rebuilt from the resource arrays.
                launchPlaylistExpand();
            }
            else if ("com.mivorio.dev616728.app618328.Audio151838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( command )) {
                boolean isSamePlaylist = audioService != null? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( Audio151838.this.playlist ): false;
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                playlist = Audio151838_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio151838.this.playlist = playlist;
                    Audio151838.this.playlist.repeatMode = repeatMode;
                    Audio151838.this.playlist.shuffleMode = shuffleMode;
                    syncTheService( Audio151838.this.playlist );
                    refreshPlaylistView();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );
                    // Same pattern as the loaded case; no save follows because the expand request
                    // already asks the manager to save afterwards.
                    if (isSamePlaylist) {
                        audioService.setPlaylist( Audio151838.this.playlist );
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops whether or not a list came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev616728.app618328.Audio151838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( command )) {
            }
            else if ("com.mivorio.dev616728.app618328.Audio151838.PlaylistManager.broadcast.ERROR".equals( command )) {
                String errorCode = intent.getStringExtra( "com.mivorio.dev616728.app618328.PlaylistManager.extra.STATUS" );
                if (errorCode != null) {
                    // The status extra must be the exact name of a PlaylistStatus constant, or
                    // valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf( errorCode );
                    switch (status) {
                        case ERROR_LOADING:
                            break;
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
     * On connect, updates the seek bar and blinking, then settles which playlist object both sides
     * use, then runs any pending auto-play, and finally redraws the mode icons from preferences.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName comp, IBinder binder ) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBarState();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Start blinking if paused.
                        startBlink();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty copy of this same list, the activity
                // adopts the service's object so current index and order agree. A null or empty
                // service list gets the local list instead, with auto-start off.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist( servicePlaylist )) {
                        Audio151838.this.playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart( false );
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                }
                else {
                    audioService.setPlaylist( Audio151838.this.playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoStart( false );
                }

                // 자동 재생 트랙이 지정되어이으면 재생한다.
                if (autoPlayTrack >= 0) {
                    // An explicit track from the intent is played regardless of the service's
                    // state.
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Auto-play from track 0 applies only to a fresh launch that was not opened
                    // from a notification, as set in onCreate, and never over a playing service,
                    // or one paused on this list.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() ))) {
                        playTrack( 0 );
                    }
                    autoPlayPending = false;
                }
            }

            // Icons follow the stored modes, not whichever list object won above.
            updateShuffleIcon( getShuffleMode() );
            updateRepeatIcon( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName comp ) {
            // Only the flag is cleared; onStart binds again when it sees neither flag set.
            serviceBound = false;
        }
    };

    /**
     * Hands a new list to the service while keeping the service's current track. If the service's
     * list is another list entirely, it returns without handing anything over. Otherwise the index
     * is taken from the service's list when it still points at the service's current item, or else
     * the current item is looked up in the new list by item and then by uri. Example: the service
     * plays uri X at index 3 and the new list has X at 5, so the new list's current index becomes
     * 5.
     */
    private void syncTheService( Playlist newPlaylist ) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // At both call sites the activity's playlist is already the new list, so this
                // tests whether the service holds some other object.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist( newPlaylist )) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // -1 or an index whose item no longer matches the service's current item means
                    // the service's index cannot be trusted, so the item is searched for in the
                    // new list.
                    if (index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() )) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOfItem( current );
                            if (index == -1) {
                                index = newPlaylist.indexOfUri( current.uri );
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index still -1, or out of range for the new list, leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex( index )) {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                // The service's playback state is copied so the saved state reflects what is
                // actually playing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.startPosition = 0;
        }
    }

    /**
     * Updates the bar and time label once a second while the service plays. It posts itself again
     * only while isPlaying is true, so it stops by itself once playback pauses or stops. An
     * unknown position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormat.format( position ) );
                    }
                    else {
                        seekBar.setProgress( position );
                        setCurrentTime( "0:00" );
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed( progressRunnable, 1000 );
                    }
                }
            }
        }
    };

    /**
     * The view is looked up once and cached; onStop does not clear this one.
     */
    private void setCurrentTime( String currentTime ) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if (currentTimeView != null) {
            currentTimeView.setText( currentTime );
        }
    }

    private void setTotalTime( String totalTime ) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if (totalTimeView != null) {
            totalTimeView.setText( totalTime );
        }
    }

    /**
     * Finds the bar if needed and puts it and the time label back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }
        if (seekBar != null) {
            seekBar.setProgress( 0 );
        }
        setCurrentTime( "0:00" );
    }

    private TextView currentTimeView, totalTimeView, trackTitleView;

    /**
     * -1 means take the accent from the toolbar theme's text color; any other value is used as it
     * is. Without a toolbar theme the accent keeps its previous value and the secondary equals the
     * accent. Play, pause, previous, next, title and both times get the accent; shuffle and repeat
     * get the secondary until their own update methods retint them per mode.
     */
    private void applyThemeColor( int accentColor ) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if (toolbarTheme != 0) {
                mAccentColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
            }
        }
        else {
            mAccentColor = accentColor;
        }
        mSecondaryColor = mAccentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if (toolbarTheme != 0) {
            mSecondaryColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ), mAccentColor );
        }
        ImageView image;
        image = (ImageView) findViewById( R.id.play );
        if (image != null) {
            image.setColorFilter( mAccentColor, PorterDuff.Mode.SRC_IN );
        }
        image = (ImageView) findViewById( R.id.pause );
        if (image != null) {
            image.setColorFilter( mAccentColor, PorterDuff.Mode.SRC_IN );
        }
        TextView text;
        text = (TextView) findViewById( R.id.track_title );
        if (text != null) {
            text.setTextColor( mAccentColor );
        }
        text = (TextView) findViewById( R.id.time_current );
        if (text != null) {
            text.setTextColor( mAccentColor );
        }
        image = (ImageView) findViewById( R.id.prev );
        if (image != null) {
            image.setColorFilter( mAccentColor, PorterDuff.Mode.SRC_IN );
        }
        image = (ImageView) findViewById( R.id.next );
        if (image != null) {
            image.setColorFilter( mAccentColor, PorterDuff.Mode.SRC_IN );
        }
        image = (ImageView) findViewById( R.id.indicator_shuffle );
        if (image != null) {
            image.setColorFilter( mSecondaryColor, PorterDuff.Mode.SRC_IN );
        }
        image = (ImageView) findViewById( R.id.indicator_repeat );
        if (image != null) {
            image.setColorFilter( mSecondaryColor, PorterDuff.Mode.SRC_IN );
        }
        text = (TextView) findViewById( R.id.time_total );
        if (text != null) {
            text.setTextColor( mAccentColor );
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * gives an item, the item is not a live stream, and a ringtone is not being set on a device
     * without a phone. Each failure shows a long toast and stops. On success SetRingtoneService is
     * started with the item, the playlist folder and the type; its outcome comes back as
     * broadcasts.
     */
    private void setRingtone( int trackIndex, int ringtoneType ) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals( externalStorageState )) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex( trackIndex )) {
                    item = playlist.getItem( trackIndex );
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                        return;
                    }
                    // hasCellularNetwork also counts a device without a TelephonyManager as having
                    // a phone.
                    if (!hasCellularNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        return;
                    }
                    Intent intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "com.mivorio.dev616728.app618328.SetRingtoneService.AUDIO_ITEM", item );
                    intent.putExtra( "com.mivorio.dev616728.app618328.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    intent.putExtra( "com.mivorio.dev616728.app618328.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                    startService( intent );
                }
                else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * First permission step for ringtone actions. The pending code and row are stored, an
     * explanation is shown, and OK opens the system screen for writing settings for this app. The
     * result arrives in onActivityResult under REQUEST_FROM_WRITE_SETTINGS_PERMISSION, which
     * continues with the storage step. Cancel or dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission( int requestCode, final int trackIndex ) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Explain to the user why we need the permission.
        showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialogInterface, int which ) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse( "package:com.mivorio.dev616728.app618328" ) );
                        startActivityForResult( intent, REQUEST_FROM_WRITE_SETTINGS_PERMISSION );
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialog ) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        } );
    }

    /**
     * Before Android M writing settings needs no runtime grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = android.provider.Settings.System.canWrite( this );
        }
        return canWrite;
    }

    /**
     * Second permission step: external storage write. With the permission already granted it sets
     * the sound at once from the request code and clears the pending values. Otherwise it asks the
     * system, after an explanation dialog when the platform suggests one. The answer arrives in
     * onRequestPermissionsResult, which reads the row from pendingTrackIndex, so those fields must
     * stay set until then.
     */
    private void requestTrackPermission( final int forRequestCode, final int trackIndex ) {
        pendingRequestCode = forRequestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
                // Explain to the user why we need the permission.
                showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialogInterface, int which ) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode holds forRequestCode here, so the answer
                                // arrives under the same code.
                                ActivityCompat.requestPermissions( Audio151838.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                } );
            }
            else {
                ActivityCompat.requestPermissions( this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, forRequestCode );
            }
        }
        else {
            switch (forRequestCode) {
                case REQUEST_SET_RINGTONE_PERMISSION:
                    setRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND_PERMISSION:
                    setRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case REQUEST_SET_ALARM_SOUND_PERMISSION:
                    setRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks the submenu entry matching each stored mode before the menu shows. SEQUENTIAL checks
     * the off entry and any other shuffle mode the on entry; repeat defaults to the off entry
     * unless the mode is ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        {
            MenuItem shuffleMenu = menu.findItem( R.id.shuffle_mode );
            if (shuffleMenu != null) {
                SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
                if (shuffleSubMenu != null) {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on;
                    MenuItem item = shuffleSubMenu.findItem( itemId );
                    if (item != null) {
                        item.setChecked( true );
                    }
                }
            }
        }
        {
            // 반복 재생 설정
            MenuItem repeatMenu = menu.findItem( R.id.repeat_mode );
            if (repeatMenu != null) {
                SubMenu subMenu = repeatMenu.getSubMenu();
                if (subMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int itemId = R.id.repeat_mode_off;
                    switch (repeatMode) {
                        case ONE_TRACK:
                            itemId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            itemId = R.id.repeat_mode_all;
                            break;
                        default:
                            break;
                    }
                    MenuItem item = subMenu.findItem( itemId );
                    if (item != null) {
                        item.setChecked( true );
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public final void onRowClick( final int index ) {
        if (index >= 0) {
            playTrack( index );
            final String eventName = getEventName();
            final String activityTitle = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onRowContextMenu( ContextMenu menu, int index ) {
        if (playlist != null) {
            if (playlist.isValidIndex( index )) {
                AudioItem info = playlist.getItem( index );
                if (info != null) {
                    menu.setHeaderTitle( info.title );
                    menu.add( CONTEXTMENU_GROUP_TRACKINFO, index, 0, R.string.audio_context_menu_track_info );
                }
                else {
                    menu.setHeaderTitle( R.string.audio_context_menu_title );
                }
                if (ringtoneEnabled && hasCellularNetwork()) {
                    menu.add( CONTEXTMENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone );
                }
                if (notificationEnabled) {
                    menu.add( CONTEXTMENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound );
                }
                if (alarmEnabled) {
                    menu.add( CONTEXTMENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound );
                }
                if (shareEnabled) {
                    menu.add( CONTEXTMENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share );
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case CONTEXTMENU_GROUP_TRACKINFO:
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem( trackIndex );
                        if (item0 != null) {
                            final boolean isLive = item0.type.isLiveStream();
                            // pendingItem must be set before showDialog(3), because preparing that
                            // dialog reads it to start the fetch.
                            pendingItem = item0;
                            showDialog( 3 );
                        }
                    }
                    break;
                case CONTEXTMENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Writing settings is checked first; only once it is allowed does the
                        // storage permission step run. The entry reports handled whatever the
                        // outcome.
                        if (canWriteSettings()) {
                            requestTrackPermission( REQUEST_SET_RINGTONE_PERMISSION, trackIndex );
                        }
                        else {
                            requestWriteSettingsPermission( REQUEST_SET_RINGTONE_PERMISSION, trackIndex );
                        }
                        return true;
                    }
                    break;
                case CONTEXTMENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestTrackPermission( REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, trackIndex );
                        }
                        else {
                            requestWriteSettingsPermission( REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, trackIndex );
                        }
                        return true;
                    }
                    break;
                case CONTEXTMENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestTrackPermission( REQUEST_SET_ALARM_SOUND_PERMISSION, trackIndex );
                        }
                        else {
                            requestWriteSettingsPermission( REQUEST_SET_ALARM_SOUND_PERMISSION, trackIndex );
                        }
                        return true;
                    }
                    break;
                case CONTEXTMENU_GROUP_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem info = playlist.getItem( trackIndex );
                            if (info != null) {
                                // The text comes from buildNowPlayingText; the app label version
                                // is used when that text is empty.
                                String info2 = buildNowPlayingText( info );
                                if (info2.length() == 0) {
                                    info2 = getString( R.string.listening_to, AppInfo.getLabel( this, themeColor) );
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType( "text/plain" );
                                intent.putExtra( android.content.Intent.EXTRA_TEXT, info2 );
                            }
                            else {
                                int messageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText( this, messageId, Toast.LENGTH_LONG ).show();
                            }
                        }
                        else {
                            int messageId = R.string.error_no_playlist;
                            Toast.makeText( this, messageId, Toast.LENGTH_LONG ).show();
                        }
                        if (intent != null) {
                            startActivity( intent );
                            return true;
                        }
                    }
                    break;
                // Downloads the row and plays it when done. A PLAY intent for AudioService carries
                // the row, player type, playlist id, manager prefix and title, plus a
                // PendingIntent that reloads the playlist file. It is wrapped in its own
                // PendingIntent and handed to the cache service, or sent with a DOWNLOAD start
                // when the service is not bound.
                case CONTEXTMENU_GROUP_CACHE_AUTOPLAY:
                    if (playlist != null) {
                        AudioItem info = playlist.getItem( trackIndex );
                        if (info != null) {
                            if (info.isCacheable()) {
                                if (!info.type.isLiveStream()) {
                                    // Fresh request codes keep each PendingIntent distinct, since
                                    // the platform matches PendingIntents on request code and
                                    // intent but not extras.
                                    int requestCode = IdGenerator.nextId();
                                    Playlist currentPlaylist = playlist;
                                    String trackTitle = info.title;
                                    Intent cacheIntent = new Intent( "com.mivorio.dev616728.app618328.audio.action.PLAY", null, this, AudioService.class );
                                    cacheIntent.putExtra( "com.mivorio.dev616728.app618328.extra.TRACK_INDEX", trackIndex );
                                    cacheIntent.putExtra( "com.mivorio.dev616728.app618328.extra.PLAYER_TYPE", 0 );
                                    if (currentPlaylist != null) {
                                        cacheIntent.putExtra( "com.mivorio.dev616728.app618328.extra.PLAYLIST_ID", currentPlaylist.playlistId );
                                    }
                                    cacheIntent.putExtra( "com.mivorio.dev616728.app618328.extra.PLAYLIST_MANAGER_PREFIX", Audio151838_PlaylistManager.getActionPrefix() );
                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        cacheIntent.putExtra( "com.mivorio.dev616728.app618328.extra.TITLE", trackTitle );
                                    }
                                    Intent loadIntent = Audio151838_PlaylistManager.createLoadIntent( this, "Audio151838_playlist.json" );
                                    PendingIntent playlistLoadIntent = PendingIntent.getService( this, IdGenerator.nextId(), loadIntent, 0 );
                                    cacheIntent.putExtra( "com.mivorio.dev616728.app618328.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent );
                                    PendingIntent autoPlayIntent = PendingIntent.getService( this, requestCode, cacheIntent, 0 );
                                    if (autoPlayIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download( info.uri, false, true, autoPlayIntent );
                                        }
                                        else {
                                            cacheIntent = new Intent( "com.mivorio.dev616728.app618328.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                            cacheIntent.putExtra( "com.mivorio.dev616728.app618328.extra.FROM_URI", info.uri );
                                            cacheIntent.putExtra( "com.mivorio.dev616728.app618328.extra.AUTOPLAY", true );
                                            cacheIntent.putExtra( "com.mivorio.dev616728.app618328.extra.AUTOPLAY_INTENT", autoPlayIntent );
                                            startService( cacheIntent );
                                        }
                                    }
                                    else {
                                        Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                                        return true;
                                    }
                                    final String eventName = getEventName();
                                    final String activityTitle = getActivityTitleForAnalytics();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case CONTEXTMENU_GROUP_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem info = playlist.getItem( trackIndex );
                        if (info != null) {
                            if (info.isCacheable()) {
                                if (!info.type.isLiveStream()) {
                                    // A bound cache service queues the download directly;
                                    // otherwise the service is started with a DOWNLOAD request
                                    // that asks for no auto-play.
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload( info.uri );
                                    }
                                    else {
                                        Intent cacheIntent = new Intent( "com.mivorio.dev616728.app618328.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                        cacheIntent.putExtra( "com.mivorio.dev616728.app618328.extra.FROM_URI", info.uri );
                                        cacheIntent.putExtra( "com.mivorio.dev616728.app618328.extra.AUTOPLAY", false );
                                        startService( cacheIntent );
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case CONTEXTMENU_GROUP_CACHE_STOP:
                    // Stopping a download needs the bound cache service; without it the entry
                    // falls through and still reports handled.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem info = playlist.getItem( trackIndex );
                        if (info != null) {
                            audioCacheService.cancelDownload( info.uri );
                            return true;
                        }
                    }
                    break;
                case CONTEXTMENU_GROUP_PLAY:
                case CONTEXTMENU_GROUP_CUE_TRACK:
                    playTrack( trackIndex );
                    final String eventName = getEventName();
                    final String activityTitle = getActivityTitleForAnalytics();
                    return true;
                case CONTEXTMENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when this row is the current item of the list
                        // the service holds; any other row leaves playback alone.
                        if (playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex )) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart( false );
                            intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                            startService( intent );
                            return true;
                        }
                    }
                    break;
                case CONTEXTMENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex )) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart( false );
                            intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                            startService( intent );
                            return true;
                        }
                    }
                    break;
                case CONTEXTMENU_GROUP_GOTO_START:
                    // For the playing row the service seeks to zero and the stored position is
                    // cleared; for any other row only the stored position is cleared, which needs
                    // the cache service. The list is redrawn so rows show the reset.
                    if (audioService != null && playlist != null) {
                        boolean positionReset = false;
                        if (playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex )) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart( false );
                            audioService.seekTo( 0 );
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition( playlist.getItem( trackIndex ).uri, 0 );
                            }
                            positionReset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition( playlist.getItem( trackIndex ).uri, 0 );
                            positionReset = true;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case CONTEXTMENU_GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem info = playlist.getItem( trackIndex );
                        if (info != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete( info.uri );
                            }
                            else {
                                Intent cacheIntent = new Intent( "com.mivorio.dev616728.app618328.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                                cacheIntent.putExtra( "com.mivorio.dev616728.app618328.extra.FROM_URI", info.uri );
                                startService( cacheIntent );
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class.
                    return super.onContextItemSelected( item );
            }
            // Any known group that did not return earlier still reports the item as handled.
            return true;
        }
        return super.onContextItemSelected( item );
    }

    private PendingRetrieval progressTracker;
    /**
     * True when the list comes from the playlist manager rather than straight from resources. It
     * is saved in instance state and decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean configurationChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio151838_activity_title );
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable( this, "material" );
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Assigned in onCreate before any receiver or connection is set up; several methods call
     * getAdapter on it directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is asked for before the menu exists; onCreateOptionsMenu
     * starts the animation then. Kept in instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; set for expandable lists.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;

    /**
     * Expands the refresh item's action view as a progress indicator. Without the menu item yet,
     * it only records the request in progressWhenReady.
     */
    private void startRefreshAnimation() {
        boolean pending = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
        }
        else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        progressWhenReady = false;
    }

    /**
     * Asks the playlist manager to load the saved list file with the given maximum age; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The default age is 24 × 60 × 60 × 1000
     * = 86,400,000 ms.
     */
    private void loadPlaylist( long maxAgeMillis ) {
        Intent intent = new Intent( "com.mivorio.dev616728.app618328.Audio151838.PlaylistManager.action.LOAD", null, this, Audio151838_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME", "Audio151838_playlist.json" );
        intent.putExtra( "com.mivorio.dev616728.app618328.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( intent );
    }

    /**
     * Asks the playlist manager to build the list again from the four resource arrays and save it
     * afterwards. An empty list with the name, load mode, stored modes and owner class is set as
     * the manager's current list first. The answer comes back as PLAYLIST_EXPANDED, and the
     * refresh animation runs until then.
     */
    private void launchPlaylistExpand() {
        Intent intent = new Intent( "com.mivorio.dev616728.app618328.Audio151838.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio151838_PlaylistManager.class );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.name = "Audio151838/playlist_618328_616728_151838";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Playlist playlist = builder.build();
        Audio151838_PlaylistManager.setCurrentPlaylist( playlist );
        intent.putExtra( "com.mivorio.dev616728.app618328.PlaylistManager.extra.FILES_RES_ID", R.array.Audio151838_track_files );
        intent.putExtra( "com.mivorio.dev616728.app618328.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio151838_track_titles );
        intent.putExtra( "com.mivorio.dev616728.app618328.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio151838_track_descriptions );
        intent.putExtra( "com.mivorio.dev616728.app618328.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio151838_track_types );
        intent.putExtra( "com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME", "Audio151838_playlist.json" );
        intent.putExtra( "com.mivorio.dev616728.app618328.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, with this activity as its listeners, and only swaps
     * the list on later calls. It scrolls to the row saved by savePlaylistState, then runs any
     * pending auto-play. Auto-play needs both a list and a service and happens only while the
     * service is preparing or paused on another list; the pending values are consumed either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter( new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_audio151838 ) );
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist( playlist );
            }
        }
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if (prefs != null) {
            int listIndex = prefs.getInt( "listIndex", 0 );
            if (layoutManager != null) {
                layoutManager.scrollToPosition( listIndex );
            }
        }

        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    // Nothing is waiting to play, so the pending flag is left as it is.
                    return;
                }
                samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack( 0 );
                }
            }
            autoPlayPending = false;
        }
    }

    private Playlist playlist;

    /**
     * The stored preference wins, defaulting to OFF when absent. The list, the service and OFF are
     * fallbacks used only when no preferences object is returned. A stored name that matches no
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf( prefs.getString( PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name() ) );
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the preference first with SEQUENTIAL as its default, then the
     * list, the service and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf( prefs.getString( PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with -1 when none is fully visible stored as 0, plus the
     * list's player state and current index. These go to the activity's own preferences, not the
     * file from getPrefs, and refreshPlaylistView reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt( "listIndex", firstIndex );
                    if (playlist != null) {
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named file, separate from the activity's own preferences, holding the shuffle and repeat
     * modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences( "com.mivorio.dev616728.app618328.AudioActivity", MODE_PRIVATE );
    }

    /**
     * True when the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = audioService != null && this.playlist != null;
        if (isPlaying) {
            isPlaying = this.playlist.isSamePlaylist( audioService.getPlaylist() );
        }
        return isPlaying;
    }

    /**
     * The bar is looked up again on every call. When the service holds this list, the bar is
     * enabled, its maximum and position follow the track, the title is filled when none is shown
     * yet, and progress updates start while playing. Otherwise everything goes back to zero with
     * no_track as the title and blinking stopped.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled( true );
                if (audioService.hasTrack()) {
                    seekBar.setMax( audioService.getDuration() );
                    // An existing title is kept unless it is missing or the no_track text, so
                    // messages like errors are not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) )) {
                        setTrackTitle( audioService.getTrackTitle() );
                    }
                    int current = audioService.getCurrentPosition();
                    String timeString;
                    if (current != -1) {
                        seekBar.setProgress( current );
                        timeString = TimeFormat.format( current );
                    }
                    else {
                        seekBar.setProgress( 0 );
                        timeString = "0:00";
                    }
                    setCurrentTime( timeString );
                    int total = audioService.getDuration();
                    if (total != -1) {
                        timeString = TimeFormat.format( total );
                    }
                    else {
                        timeString = "0:00";
                    }
                    setTotalTime( timeString );
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed( progressRunnable, 1000 );
                    }
                }
                else {
                    seekBar.setProgress( 0 );
                }
                // A new listener replaces the old one on each call; it seeks only for user drags
                // and only while the service holds this list.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged( SeekBar seekBar, int i, boolean b ) {
                        if (b) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo( i );
                                }
                                setCurrentTime( TimeFormat.format( i ) );
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar ) {

                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar ) {

                    }
                } );
                // The play/pause buttons follow the service's real playing state.
                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Toggles the current time display while playback is paused.
    private BlinkController blinker = new BlinkController( new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility( blinkVisible? View.VISIBLE: View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE gives
     * false.
     */
    private boolean hasCellularNetwork() {
        TelephonyManager tm = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        boolean hasCellular = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasCellular;
    }

    /**
     * Sets this list as the manager's current list and asks it to save it to the list file; the
     * outcome comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent( "com.mivorio.dev616728.app618328.Audio151838.PlaylistManager.action.SAVE", null, this, Audio151838_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME", "Audio151838_playlist.json" );
        Audio151838_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * Sets up the broadcast manager, the inflated music controls and their click handlers, and the
     * list view. It then restores dialog and title state, reads the auto-play extras and obtains
     * the playlist. Service binding waits for onStart.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        broadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Audio151838_activity_title );
        ViewStub stub;
        long maxPlaylistAgeMillis = MILLISECS_TO_RELOAD_PLAYLIST_DEFAULT;

        stub = (ViewStub) findViewById( R.id.music_controls );
        if (stub != null) {
            stub.setLayoutResource( R.layout.music_controls );
            // View.NO_ID leaves the inflated layout's own root id in place.
            stub.setInflatedId( View.NO_ID );
            if (stub.inflate() == null) {
                stub.setVisibility( View.GONE );
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if (playButton != null) {
            playButton.setOnClickListener( this );
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener( this );
        }

        ImageButton button;
        button = (ImageButton) findViewById( R.id.prev );
        if (button != null) {
            button.setOnClickListener( this );
        }
        button = (ImageButton) findViewById( R.id.next );
        if (button != null) {
            button.setOnClickListener( this );
        }
        button = (ImageButton) findViewById( R.id.indicator_shuffle );
        if (button != null) {
            button.setOnClickListener( this );
        }
        button = (ImageButton) findViewById( R.id.indicator_repeat );
        if (button != null) {
            button.setOnClickListener( this );
        }

        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if (themeColor == -1) {
            themeColor = AppInfo.getDefaultResId( this );
        }

        // True when the info dialog was showing or a fetch was pending; the saved list is then
        // loaded with a maximum age of 0.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean( STATE_TRACK_INFO_DIALOG_SHOWING );
            restoringTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString( STATE_LAST_BAD7_HTML );
            pendingItem = (AudioItem) savedInstanceState.getParcelable( STATE_GETTING_TRACK_INFO );
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString( STATE_TRACK_INFO_TITLE );
            trackInfoAlbum = savedInstanceState.getString( STATE_TRACK_INFO_ALBUM );
            trackInfoArtist = savedInstanceState.getString( STATE_TRACK_INFO_ARTIST );
            trackInfoYear = savedInstanceState.getString( STATE_TRACK_INFO_YEAR );
            trackInfoShoutcast = savedInstanceState.getString( STATE_TRACK_INFO_SHOUTCAST_INFO );
            trackInfoDescription = savedInstanceState.getString( STATE_TRACK_INFO_DESCRIPTION );
            trackInfoScrollY = savedInstanceState.getInt( STATE_TRACK_INFO_SCROLL_Y, 0 );
            statusText = savedInstanceState.getString( STATUS_TEXT );
            if (statusText != null) {
                setTrackTitle( statusText );
            }
            progressWhenReady = savedInstanceState.getBoolean( STATE_PROGRESS_WHEN_READY );
            needRefreshAction = savedInstanceState.getBoolean( STATE_NEED_REFRESH_OPTION );

            playlistExpandable = savedInstanceState.getBoolean( STATE_PLAYLIST_IS_EXPANDABLE );
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra( PARAM_AUTO_PLAY_TRACK, -1 );
            fromNotification = intent.getBooleanExtra( PARAM_FROM_NOTIFICATION, false );
        }

        // 이 액티비티가 처음 시작된 경우에만 자동 재생을 준비한다.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // 플레이리스트가 로딩 중이거나 확장 중이 아닐 경우에만 로딩한다.
        final boolean playlistManagerIsBusy = Audio151838_PlaylistManager.isLoadingOrExpanding( this );
        // While the manager is already loading or expanding, no second request is sent; its
        // broadcasts will deliver the list, and an expansion shows the refresh animation
        // meanwhile.
        if (!playlistManagerIsBusy) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio151838_track_types, R.array.Audio151838_track_files );
            if (playlistExpandable) {
                needRefreshAction = true;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxPlaylistAgeMillis = 0;
                }
                loadPlaylist( maxPlaylistAgeMillis );
            }
            else {
                // A list that cannot be expanded is built at once from the four resource arrays
                // and shown without waiting for any broadcast.
                Playlist.PlaylistBuilder newPlaylistBuilder = new Playlist.PlaylistBuilder( this );
                newPlaylistBuilder.name = "Audio151838/playlist_618328_616728_151838";
                newPlaylistBuilder = newPlaylistBuilder.fromResources(
                        this, R.array.Audio151838_track_files, R.array.Audio151838_track_titles, R.array.Audio151838_track_descriptions, R.array.Audio151838_track_types );
                newPlaylistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                newPlaylistBuilder.shuffleMode = getShuffleMode();
                newPlaylistBuilder.repeatMode = getRepeatMode();
                newPlaylistBuilder.ownerClass = getClass().getName();
                playlist = newPlaylistBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // A restored activity already has these flags from saved state; only a fresh start
            // computes them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio151838_track_types, R.array.Audio151838_track_files );
            }
            if (Audio151838_PlaylistManager.isExpanding( this )) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdHelper.showContentAd( this, adLayout );

        WindowManager windowManager = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyThemeColor( -1 );
    }

    private int displayRotation = -1;
    private static final String STATE_TRACK_INFO_DIALOG_SHOWING = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_OPTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST_INFO = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";

    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Context-menu group ids; onContextItemSelected routes on them, so each must be distinct.
     */
    private static final int CONTEXTMENU_GROUP_RINGTONE = 1;
    private static final int CONTEXTMENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXTMENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXTMENU_GROUP_SHARE = 4;
    private static final int CONTEXTMENU_GROUP_TRACKINFO = 6;
    private static final int CONTEXTMENU_GROUP_CACHE_AUTOPLAY = 11;
    private static final int CONTEXTMENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int CONTEXTMENU_GROUP_CACHE_STOP = 13;
    private static final int CONTEXTMENU_GROUP_PLAY = 14;
    private static final int CONTEXTMENU_GROUP_CUE_TRACK = 15;
    private static final int CONTEXTMENU_GROUP_PAUSE = 16;
    private static final int CONTEXTMENU_GROUP_STOP = 17;
    private static final int CONTEXTMENU_GROUP_GOTO_START = 18;
    private static final int CONTEXTMENU_GROUP_CACHE_DELETE = 19;
    private static final String PARAM_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String PARAM_FROM_NOTIFICATION = "fromNotification";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long MILLISECS_TO_RELOAD_PLAYLIST_DEFAULT = 24 * 60 * 60 * 1000L;
    /**
     * These request codes are also the runtime permission request codes, matched in
     * onRequestPermissionsResult and in requestTrackPermission's shortcut.
     */
    private static final int REQUEST_SET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_SET_ALARM_SOUND_PERMISSION = 3;
    /**
     * Kept apart from 1 to 3 so onActivityResult can tell the settings screen's return from other
     * results.
     */
    private static final int REQUEST_FROM_WRITE_SETTINGS_PERMISSION = 50;

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        if (pendingItem != null) {
            outState.putParcelable( STATE_GETTING_TRACK_INFO, pendingItem );
        }
        outState.putString( STATE_LAST_BAD7_HTML, lastHtml );
        outState.putBoolean( STATE_TRACK_INFO_DIALOG_SHOWING, showingTrackInfo );
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY );
            }
        }
        outState.putString( STATE_TRACK_INFO_TITLE, trackInfoTitle );
        outState.putString( STATE_TRACK_INFO_ALBUM, trackInfoAlbum );
        outState.putString( STATE_TRACK_INFO_ARTIST, trackInfoArtist );
        outState.putString( STATE_TRACK_INFO_YEAR, trackInfoYear );
        outState.putString( STATE_TRACK_INFO_SHOUTCAST_INFO, trackInfoShoutcast );
        outState.putString( STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription );
        outState.putBoolean( STATE_PROGRESS_WHEN_READY, progressWhenReady );
        outState.putBoolean( STATE_NEED_REFRESH_OPTION, needRefreshAction );
        outState.putBoolean( STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable );
        outState.putString( STATUS_TEXT, statusText );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if (requestCode == REQUEST_FROM_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestTrackPermission( pendingRequestCode, pendingTrackIndex );
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case REQUEST_SET_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio151838_PlaylistManager.readStatus( this );
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                launchPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist( MILLISECS_TO_RELOAD_PLAYLIST_DEFAULT );
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and player state are stored whenever the activity leaves the foreground.
        savePlaylistState();

        configurationChanging = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent( "com.mivorio.dev616728.app618328.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.mivorio.dev616728.app618328.extra.PLAYER_TYPE", 0 );
            bindService( intent, serviceConnection, BIND_AUTO_CREATE );
        }
        if (!cacheBound) {
            bindService( new Intent( "com.mivorio.dev616728.app618328.AudioCache.action.START", null, this, AudioCacheService.class ),
                    cacheConnection, BIND_AUTO_CREATE );
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev616728.app618328.AudioCache.broadcast.STATUS_CHANGE" );
            filter.addAction( "com.mivorio.dev616728.app618328.AudioCache.broadcast.DOWNLOADED" );
            filter.addAction( "com.mivorio.dev616728.app618328.AudioCache.broadcast.DELETED" );
            filter.addAction( "com.mivorio.dev616728.app618328.AudioCache.broadcast.LOADED" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver( cacheReceiver, filter );
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev616728.app618328.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev616728.app618328.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev616728.app618328.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev616728.app618328.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev616728.app618328.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev616728.app618328.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.mivorio.dev616728.app618328.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver( setRingtoneReceiver, filter );
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev616728.app618328.Audio151838.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.mivorio.dev616728.app618328.Audio151838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.mivorio.dev616728.app618328.Audio151838.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.mivorio.dev616728.app618328.Audio151838.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.mivorio.dev616728.app618328.Audio151838.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }

        updateSeekBarState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio151838_PlaylistManager.isSavingOrExpanding( this )) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService( serviceConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService( cacheConnection );
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver( cacheReceiver );
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady( int swatchColor, int accentColor ) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
            if (controls != null) {
                controls.setBackgroundColor( toolbarColor );
            }
        }
        applyThemeColor( accentColor );
    }

    // Tracks showing track info. This is so state can be restored during orientation change.
    boolean showingTrackInfo;

    /**
     * Makes the row current in the local list and reads its item through the adapter. With an item
     * and a service, the service gets this list and a PLAY request for the row. If the service is
     * not bound yet, the same intent is bound and the connection callback updates the screen;
     * otherwise the seek bar updates at once.
     */
    private void playTrack( int videoIndex ) {
        if (playlist != null) {
            playlist.setCurrentIndex( videoIndex );
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem info = adapter != null? (AudioItem) adapter.getItem( videoIndex ): null;
        if (info != null && audioService != null) {
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setAutoStart( false );
            String action = audioService.getPlayAction();
            Intent intent = new Intent( action, null, this, audioService.getClass() );
            intent.putExtra( "com.mivorio.dev616728.app618328.extra.TRACK_INDEX", videoIndex );
            startService( intent );
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
                return;
            }
            updateSeekBarState();
        }
    }

    @Override
    public void onClick( View view ) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    String action = audioService.getPlayAction();
                    Intent intent = new Intent( action, null, this, audioService.getClass() );
                    int startIndex = playlist != null? playlist.getCurrentIndex(): 0;
                    intent.putExtra( "com.mivorio.dev616728.app618328.extra.TRACK_INDEX", startIndex );
                    intent.putExtra( "com.mivorio.dev616728.app618328.extra.PLAYER_TYPE", 0 );
                    startService( intent );
                    final String eventName = getEventName();
                    final String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent( action, null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent( action, null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    String action = audioService.getPreviousAction();
                    Intent intent = new Intent( action, null, this, audioService.getClass() );
                    startService( intent );
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent( action, null, this, audioService.getClass() );
                    startService( intent );
                }
                else {
                    if (playlist != null) {
                        playlist.next( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdHelper.showContentAd( this, adLayout );
    }

    /**
     * The blinker runs the toggle runnable until stopBlink.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Needs the time view; after stopping, the view is forced visible so a hidden phase does not
     * stick.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility( View.VISIBLE );  // Make sure it's visible
            }
        }
    }

    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );
                dialog = builder.setCancelable( true )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialogInterface, int i ) {
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialogInterface ) {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialogInterface ) {
                        if (infoTask != null) {
                            infoTask.cancel( true );
                            infoTask = null;
                            pendingItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog( id );
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View heading, line;
                text = (TextView) trackInfoView.findViewById( R.id.title_text );
                if (text != null) {
                    text.setText( trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle: getString( R.string.track_has_no_title ) );
                }
                heading = trackInfoView.findViewById( R.id.artist_heading );
                line = trackInfoView.findViewById( R.id.artist_line );
                text = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if (line != null) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if (text != null) {
                        text.setText( trackInfoArtist );
                        text.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility( View.GONE );
                    }
                    if (line != null) {
                        line.setVisibility( View.GONE );
                    }
                    if (text != null) {
                        text.setVisibility( View.GONE );
                    }
                }
                heading = trackInfoView.findViewById( R.id.album_heading );
                line = trackInfoView.findViewById( R.id.album_line );
                text = (TextView) trackInfoView.findViewById( R.id.album_text );
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if (line != null) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if (text != null) {
                        text.setText( trackInfoAlbum );
                        text.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility( View.GONE );
                    }
                    if (line != null) {
                        line.setVisibility( View.GONE );
                    }
                    if (text != null) {
                        text.setVisibility( View.GONE );
                    }
                }
                heading = trackInfoView.findViewById( R.id.year_heading );
                line = trackInfoView.findViewById( R.id.year_line );
                text = (TextView) trackInfoView.findViewById( R.id.year_text );
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if (line != null) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if (text != null) {
                        text.setText( trackInfoYear );
                        text.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility( View.GONE );
                    }
                    if (line != null) {
                        line.setVisibility( View.GONE );
                    }
                    if (text != null) {
                        text.setVisibility( View.GONE );
                    }
                }
                heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                line = trackInfoView.findViewById( R.id.shoutcast_line );
                text = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if (line != null) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if (text != null) {
                        text.setText( trackInfoShoutcast );
                        text.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility( View.GONE );
                    }
                    if (line != null) {
                        line.setVisibility( View.GONE );
                    }
                    if (text != null) {
                        text.setVisibility( View.GONE );
                    }
                }
                heading = trackInfoView.findViewById( R.id.description_heading );
                line = trackInfoView.findViewById( R.id.description_line );
                text = (TextView) trackInfoView.findViewById( R.id.description_text );
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if (line != null) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if (text != null) {
                        text.setText( trackInfoDescription );
                        text.setVisibility( View.VISIBLE );
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if (scrollView != null) {
                            scrollView.post( new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility( View.GONE );
                    }
                    if (line != null) {
                        line.setVisibility( View.GONE );
                    }
                    if (text != null) {
                        text.setVisibility( View.GONE );
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams: a url not yet seen fetches its entry with a Listeners task; a url
                // already recorded in lastHtml shows the plain dialog at once.
                if (item.type.isLiveStream()) {
                    if (isNewHtml( item.uri )) {
                        pendingItem = item;
                        Listeners shoutcastTask = new Listeners( new GetRemoteMetadataTaskListener() {
                            @Override
                            public void getEntry_Complete( Entry entry ) {
                                showTrackInfo( item, entry );
                            }
                        } );
                        infoTask = shoutcastTask;
                        shoutcastTask.execute( new String[]{ item.uri } );
                        return;
                    }
                    showTrackInfo( item, Entry.empty() );
                    return;
                }
                pendingItem = item;
                // Non-stream callback: the fetched title replaces the item title only when
                // non-empty. Artist, album and year come from the metadata, and the progress
                // dialog is swapped for dialog 2.
                GetRemoteMetadataTaskListener callback = new GetRemoteMetadataTaskListener() {
                    @Override
                    public void getEntry_Complete( Entry metadata ) {
                        String title = metadata.title, artist = metadata.artist, album = metadata.album, year = metadata.year;
                        infoTask = null;
                        pendingItem = null;
                        removeDialog( 3 );
                        trackInfoTitle = title != null && title.length() > 0? title: item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog( 2 );
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask( callback );
                    infoTask = assetTask;
                    try {
                        // A restored dialog can come before the playlist; the item then gives its
                        // own path.
                        String assetName = (playlist != null) ? item.uri : item.path;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // A non-empty folder is joined with a slash: folder "music" and name
                        // "a.mp3" give "music/a.mp3".
                        if (folder != null && !"".equals( folder )) {
                            assetName = folder + "/" + assetName;
                        }
                        assetTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( assetName ) } );
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        // The removal is posted so it runs after the showDialog call that prepared
                        // this dialog has finished.
                        if (handler != null) {
                            handler.post( new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog( 3 );
                                }
                            } );
                        }
                        return;
                    }
                }
                // Items that are neither streams nor assets get their metadata from the uri by
                // RemoteMetadataTask.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask( callback );
                infoTask = remoteTask;
                remoteTask.execute( new String[]{ item.uri } );
                return;
            }
            // Without a pending item, as after a cancel, the progress dialog is removed on the
            // next handler turn.
            if (handler != null) {
                handler.post( new Runnable() {
                    @Override
                    public void run() {
                        removeDialog( 3 );
                    }
                } );
            }
        }
    }

    AudioCacheService audioCacheService;

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel( true );
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem( R.id.share );
            if (item != null) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if (item != null) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else {
            menu.removeItem( R.id.share );
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean done = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistState();
                launchPlaylistExpand();
                done = true;
                final String eventName = getEventName();
                final String activityTitle = getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                done = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode( shuffleMode, null );
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode( shuffleMode, null );
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode( repeatMode, null );
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode( repeatMode, null );
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode( repeatMode, null );
                    done = true;
                }
                break;
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    // A title equal to the no_track text is not shared; the stream uri can still
                    // be added after it.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals( getString( R.string.no_track ) )) {
                        title = getString( R.string.listening_to, trackTitle );
                    }
                    AudioItem info = audioService.getCurrentItem();
                    if (info != null && info.isStream()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += info.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        title = buildNowPlayingText( playlist.getItem( playlist.getCurrentIndex() ) );
                    }
                }
                if (title.length() == 0) {
                    title = getString( R.string.listening_to, AppInfo.getLabel( this, themeColor) );
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity( sendIntent );
                done = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent( action, null, this, audioService.getClass() );
                    startService( intent );
                }
                done = true;
                break;
            default:
                break;
        }

        if (!done) {
            if (super.onOptionsItemSelected( item )) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
