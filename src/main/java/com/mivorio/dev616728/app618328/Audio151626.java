/*
 * Shows one audio playlist in a RecyclerView with a player bar, and controls a separate playback
 * service by sending it start-service intents. onStart binds the playback and cache services and
 * registers local receivers for playback, cache, sound-setting and playlist-manager broadcasts,
 * and onStop undoes each of these. The playlist is either built at once from resource arrays or,
 * when it is expandable, loaded or expanded by the playlist manager service. That result comes
 * back through the manager's static loaded-playlist slot and a broadcast. Row clicks and
 * context-menu groups play, pause, stop, download, share, show track info or set a track as a
 * system sound after permission prompts. Track info is fetched by a background task that starts
 * when the progress dialog is prepared, and its fields survive recreation through the saved-state
 * bundle.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio151626 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnRowContextMenuListener {

	/**
	 * Set when refresh progress is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu replays it once the item is found, and it is saved across recreation.
	 */
	private boolean startProgress;
	/**
	 * Decides whether the options menu keeps the refresh item; set only when the playlist is
	 * expandable, and saved across recreation.
	 */
	private boolean needRefreshAction;
	
	// Context menu groups for setting sounds
	private static final int RINGTONE_TYPE   = 1;
	/**
	 * Context-menu group ids; onRowContextMenu adds items under these groups and
	 * onContextItemSelected switches on the group id to pick the action.
	 */
	private static final int NOTIFY_TYPE     = 2;
	private static final int ALARM_TYPE      = 3;

	/**
	 * Request code for the system write-settings screen, read back in onActivityResult; it differs
	 * from the 1 to 3 codes below, so the two flows cannot be confused.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * These codes double as runtime-permission request codes in setSoundOnStorage and are matched
	 * again in onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;
	
	/**
	 * Sound types passed to setAsSound, the set-ringtone service and getSoundName. They are 1, 2
	 * and 4, not the request codes, so every path from a request code to a sound type goes through
	 * a switch.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 4;

	/**
	 * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog;
	 * showDialog and removeDialog use the same ids.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
	
	/**
	 * The sound request carried across a permission prompt or the settings screen. A value of -1
	 * in either field means nothing is pending, and every outcome (grant, refusal, cancel) sets
	 * both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Resource id of the label used as fallback share text; onCreate fills it from AppInfo while
	 * it is still -1.
	 */
	int appId = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
	 * once, by refreshList or by the player connection, whichever has both a playlist and a
	 * service first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh launch that did not come from the notification; it asks for track 0 to
	 * start unless the service is already busy with something.
	 */
	private boolean autoPlayPending;
	
	private static boolean defaultFlag = true;
	
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

	// These are booleans about the activity's configuration.
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	
	/**
	 * Background colour given to the music controls once the toolbar swatch arrives.
	 */
	private int toolbarColor;

	/**
	 * Both colours are recomputed by applyColorTheme; normalColor paints the main controls and
	 * active mode icons, tintColor the inactive shuffle and repeat icons.
	 */
	private int normalColor = 0xDFFFFFFF ; // Normal color scheme when toolbar color is unavailable
	private int tintColor = 0xDFFFFFFF ;   // Tinted color scheme when toolbar color is unavailable
	
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * serviceBinding marks a bind still in flight so onStart does not bind twice; onStop unbinds
	 * when either flag is set, which also covers a bind that never connected.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean audioCacheBound;
	
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	
	
	/**
	 * The list the adapter shows. When it equals the service's list, the player connection swaps
	 * in the service's own instance, so later index changes here are seen by the service as well.
	 */
	private Playlist playlist;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable, and because the progress
	 * dialog is re-prepared after recreation, a restored value starts the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * cleared when a result or failure arrives.
	 */
	InfoLoadTask infoTask;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedInstance;
	
	private AudioService audioService;
	private StateListener cacheListener;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Flipped on every blink tick so the current-time label alternates between visible and
	 * invisible while paused.
	 */
	private boolean titleBlinkOn = false;
	private final Handler handler = new Handler();
	private View trackInfoView;
	/**
	 * True while the info dialog is meant to be open; saved so a recreated activity fills the
	 * dialog again, and cleared by its OK button and by cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, read from the live view in onSaveInstanceState and
	 * reapplied when the dialog is prepared; reset to 0 for each new result.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Stream URL whose info request last failed; isNewHtml compares against it so that URL is not
	 * requested again. It is volatile so a write from the task's failure callback is seen where
	 * the next request is prepared.
	 */
	volatile String lastBadHtml;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;
	
	/**
	 * The refresh menu item, null until the menu is created or when the menu has no refresh item;
	 * the progress helpers check it before touching it.
	 */
	private MenuItem refreshItem;
	/**
	 * Whether the track arrays describe a list that the playlist manager must expand; saved across
	 * recreation and checked again in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Connection to the playback service. On connect it takes the service object, redraws the
	 * player bar, reconciles the service's playlist with this one, then runs any pending
	 * auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName comp, IBinder binder) {

			// Obtain the player service object
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Update the UI
			refreshPlaybackUi();

			// The time label blinks only when the service is paused on a playlist equal to this
			// one.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			// Pass the player a copy of the current playlist
			if (playlist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service is given this playlist with start position 0 and autostart off,
				// so it holds the list without starting playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {

					// We set the playlist to our playlist but
					// don't allow the service to start playback.

					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);

				} else {

					// When the new playlist is equal to the existing
					// playlist, it is safe to transfer the playlist
					// in order to retain the current track and playback state.
					//
					// When the new playlist differs from the existing
					// playlist, we leave the service playlist intact.

					if (playlist.isSamePlaylist(servicePlaylist)) {

						// Adopting the service's instance leaves one shared object, so the current
						// index and player state shown are the service's own; the adapter is
						// pointed at that same object.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// A requested track takes priority over plain auto-play. Both flags are cleared
				// here so a later refreshList does not start playback a second time.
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
			// Called whether or not a playlist exists, so the mode icons are drawn once the
			// service is known.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName comp) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. Once connected it names the cache files and starts a sync
	 * task that matches row cache records to files and playback state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName comp, IBinder binder) {

			// Obtain the cache service object
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			audioCacheBound = true;

			// Set the base filenames the service uses to keep track of its cache files
			audioCacheService.requestMerge("audio_cache.dat");
			audioCacheService.setCurrentFile("Audio151626_cache.dat");
			// Brings the rows' cache records in line with the files and the playback state.
			cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and both service references through this field from its
			// background thread.
			cacheSyncTask.activity = Audio151626.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName comp) {
			audioCacheBound = false;
			// The listener is dropped with the connection.
			cacheListener = null;
		}
	};

	/**
	 * Order matters here: the controls, recycler and layout manager are set up before any
	 * refreshList call, and the saved state is read before the playlist's maximum age is chosen.
	 * The playlist is then either requested from the manager service (when it is expandable) or
	 * built at once from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
				
		setToolbarTitle(R.string.Audio151626_activity_title);
		
		// The music controls are inflated into the stub in place; when inflation gives no view,
		// the stub is hidden instead.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
	        stub.setInflatedId(-1);
	        View stubView = stub.inflate();
	        if (stubView == null) {
	        	stub.setVisibility(View.GONE);
	        }
		}
        
		// Wire up the player buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		View v = findViewById(R.id.prev);
		if (v != null)
			v.setOnClickListener(this);
		v = findViewById(R.id.next);
		if (v != null)
			v.setOnClickListener(this);
		v = findViewById(R.id.indicator_shuffle);
		if (v != null)
			v.setOnClickListener(this);
		v = findViewById(R.id.indicator_repeat);
		if (v != null)
			v.setOnClickListener(this);
		
		 // The recycler and its linear layout manager must exist before refreshList, which sets
		 // the adapter and scrolls to the saved row.
		 recycler = (RecyclerView)findViewById(R.id.recycler);
		 recycler.setHasFixedSize(true);
		 
		 layoutManager = new LinearLayoutManager(this);
		 recycler.setLayoutManager(layoutManager);
		 
		 if (appId == -1) {
			 appId = AppInfo.getDefaultResId(this);
		 }
		 
		 boolean autoLoadTrackInfo = false;
		 
		// A saved pendingItem means an info fetch was running, so autoLoadTrackInfo becomes true
		// and the playlist is reloaded with a maximum age of 0, just as when the info dialog
		// itself was showing.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			autoLoadTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingItem != null) {
				autoLoadTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			// The saved title is shown at once, before the service connects and refreshPlaybackUi
			// can replace it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// For example, a first launch from a launcher icon gives true, while a launch from the
		// notification or a recreation with saved state gives false.
		autoPlayPending = (savedInstanceState == null && fromNotification == false) ? true : false;
		
		// If the manager is not already loading, this activity starts the load itself; otherwise
		// it waits for the manager's broadcast.
		if (!Audio151626_PlaylistManager.isLoading(this)) {
		 
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio151626_track_types, R.array.Audio151626_track_files);
			if (playlistExpandable) {
				
				needRefreshAction = true;
				
				// The maximum age is passed to the manager's load action: 0 while track info is
				// showing or about to be fetched, otherwise 1000 * 60 * 60 * 24 = 86,400,000 ms,
				// which is 24 hours.
				long maxAgeMillis = 0;
				if (showingTrackInfo || autoLoadTrackInfo) {
					maxAgeMillis = 0;
				} else {
					maxAgeMillis = 1000L * 60L * 60L * 24L;  // 24 hours
				}
				loadPlaylist(maxAgeMillis);
				
			} else {
				
				// A list that is not expandable is built synchronously from the four track arrays,
				// with the saved shuffle and repeat modes, and shown straight away.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio151626/playlist_618328_616728_151626";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio151626_track_files, R.array.Audio151626_track_titles, R.array.Audio151626_track_descriptions, R.array.Audio151626_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.ownerClass = getClass().getName();
			    playlist = trackBuilder.build();
		 
			    refreshList();
			}
		} else {
			
			// Only a fresh start recomputes expandability here; a recreated activity keeps the
			// flags it restored. If the manager is expanding, progress is shown and the result
			// arrives through the playlist manager receiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio151626_track_types, R.array.Audio151626_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio151626_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Load ads if appropriate
		LinearLayout adBar = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showContentAd(this, adBar);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 asks applyColorTheme for the theme's toolbar text colour, because no swatch colour is
		// known yet.
		applyColorTheme(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach its children. Any other id goes to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
		ProgressDialog progressDialog;
		
		switch (id) {
		case DIALOG_TRACK_INFO_ID:
			
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			dialog =  new android.support.v7.app.AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Closing the dialog by either route clears the flag, so a later recreation
					// does not reopen it.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();

			return dialog;

		case DIALOG_GETTING_TRACK_INFO_ID:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the fetch and clears pendingItem, so onSaveInstanceState stops
			// saving it; removeDialog then discards the cached dialog only when a task was
			// actually running.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
			});
			return progressDialog;
		}
		
		return super.onCreateDialog(id);
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills the title and five
	 * sections from the trackInfo fields. For the progress dialog, preparing it is what starts the
	 * fetch, so showDialog with pendingItem set is the trigger.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				
            	TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            	if (titleView != null) {
            		String title = trackInfoTitle;
            		// An empty or null title falls back to the no-title string, so the title line
            		// is never blank.
            		if (title == null || title.length() <= 0) {
            			title = getString(R.string.track_has_no_title);
            		}
            		titleView.setText(title);
            	}

            	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            	View artistLine = trackInfoView.findViewById(R.id.artist_line);
            	TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            	// Each section shows or hides its heading, divider line and text together; a null
            	// or empty value hides all three. For example, an empty artist hides the whole
            	// artist block.
            	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            		if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
            		if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
            		if (artistText != null) {
            			artistText.setText(trackInfoArtist);
            			artistText.setVisibility(View.VISIBLE);
            		}
            	} else {
            		if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
            		if (artistLine != null) { artistLine.setVisibility(View.GONE); }
            		if (artistText != null) { artistText.setVisibility(View.GONE); }
            	}

            	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            	View albumLine = trackInfoView.findViewById(R.id.album_line);
            	TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            		if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
            		if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
            		if (albumText != null) {
            			albumText.setText(trackInfoAlbum);
            			albumText.setVisibility(View.VISIBLE);
            		}
            	} else {
            		if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
            		if (albumLine != null) { albumLine.setVisibility(View.GONE); }
            		if (albumText != null) { albumText.setVisibility(View.GONE); }
            	}

            	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            	View yearLine = trackInfoView.findViewById(R.id.year_line);
            	TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            	if (trackInfoYear != null && trackInfoYear.length() > 0) {
            		if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
            		if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
            		if (yearText != null) {
            			yearText.setText(trackInfoYear);
            			yearText.setVisibility(View.VISIBLE);
            		}
            	} else {
            		if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
            		if (yearLine != null) { yearLine.setVisibility(View.GONE); }
            		if (yearText != null) { yearText.setVisibility(View.GONE); }
            	}

            	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            	TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            		if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
            		if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
            		if (shoutcastText != null) {
            			shoutcastText.setText(trackInfoShoutcast);
            			shoutcastText.setVisibility(View.VISIBLE);
                    }
            	} else {
            		if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
            		if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
            		if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
            	}
            	
            	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            	TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            		if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
            		if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
            		if (descriptionText != null) {
            			descriptionText.setText(trackInfoDescription);
            			descriptionText.setVisibility(View.VISIBLE);
            			
			            // The restored scroll offset is applied in a posted runnable, so it runs
			            // after the dialog's views have been laid out.
			            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            			if (sv != null) {
            				sv.post(new Runnable() {
            					@Override
            					public final void run() {
            						sv.scrollTo(0, trackInfoScrollY);
            					}
            				});
            			}
            			
            		}
            	} else {
            		if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
            		if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
            		if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
            	}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
			
			// The item is held in a final local so the callbacks below still see it after
			// pendingItem is cleared.
			final AudioItem item = pendingItem;
			if (item != null) {
				
				// For a live stream, a URL that matches lastBadHtml (or is null) skips the network
				// request and shows an empty entry, giving just the plain title.
				if (item.type.isLiveStream()) {
							
					if (!isNewHtml(item.uri)) {
						Entry entry = Entry.empty();
						showTrackInfo(item, entry);
					} else {
						pendingItem = item;
						
						// Success and failure both end in removing the progress dialog:
						// showTrackInfo does it on success, and the posted runnable does it on
						// failure.
						GetRemoteMetadataTaskListener callback = new GetRemoteMetadataTaskListener() {
				
							@Override
							public final void getEntry_Complete(Entry entry) {
								showTrackInfo(item, entry);
							}
							@Override
							public final void onTrackInfoCancelled() {
								// Nothing to do
							}
	
							@Override
							public final void getEntry_Failed(String url, int code) {
								infoTask = null;
								pendingItem = null;
								// The stream's page is not asked for again; the next request shows empty info.
								lastBadHtml = url;
	
								// UI work after a failure is posted to the handler, so it runs on
								// the main thread whichever thread calls back.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
			
											Toast toast = Toast.makeText(Audio151626.this, R.string.unable_to_parse_track_info, Toast.LENGTH_SHORT);
											toast.show();
										}
									});
								}
							}
						};
						// The task is kept in infoTask so a cancel or onDestroy can stop it.
						Listeners task = new Listeners(callback);
						
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
				} else {
					// Files and remote tracks go through the same callback shape; bundled assets
					// are read locally, anything else by a remote metadata task.
					pendingItem = item;

		            GetRemoteMetadataTaskListener callback = new GetRemoteMetadataTaskListener() {
		                
						@Override
		                public final void getEntry_Complete(Entry temp) {
							showTrackInfo(item, temp);
		                }
						@Override
						public final void onTrackInfoCancelled() {
							// Nothing to do
						}

						@Override
						public final void getEntry_Failed(String url, int code) {
							infoTask = null;
							pendingItem = null;
							
				    		if (handler != null) {
				    			handler.post(new Runnable() {
				    				@Override
				    				public final void run() {
								        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

										Toast toast = Toast.makeText(Audio151626.this, R.string.unable_to_parse_track_info, Toast.LENGTH_SHORT);
										toast.show();
				    				}
				    			});
				    		}
						}
		            };
		            
		            if (item.isAsset()) {
		            	
	    		        AssetInfoTask task = new AssetInfoTask(callback);
	    		        infoTask = task;
	    		        try {
	    		        	// A restored dialog can come before the playlist; the item then gives its own path.
	    		        	String fileName = (playlist != null) ? item.uri : item.path;
	    		        	
	    		        	// With playlist folder "audio" and uri "a.mp3", the file opened is
	    		        	// "audio/a.mp3"; an empty or null folder leaves the name as it is.
	    		        	if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
	    		        		fileName = playlist.folder + "/" + fileName;
	    		        	}

	    		        	AssetFileDescriptor assetFd = getAssets().openFd(fileName);
	    		        	task.execute(new AssetFileDescriptor[] { assetFd });
						} catch (IOException e) {
							e.printStackTrace();

							infoTask = null;
							pendingItem = null;
							
				    		if (handler != null) {
				    			handler.post(new Runnable() {
				    				@Override
				    				public final void run() {
								        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

								        Toast toast = Toast.makeText(Audio151626.this, R.string.cannot_read_audio_file, Toast.LENGTH_SHORT);
								        toast.show();
				    				}
				    			});
				    		}
						}
	    		        
		            } else {
		            	
	    				// Non-asset items are fetched by URI on the remote metadata task.
	    				RemoteMetadataTask task = new RemoteMetadataTask(callback);
	    				infoTask = task;
	    				task.execute(new String[] { item.uri });
		            }
				}
			} else {
				// A progress dialog with no item to fetch is removed at once and a toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

							Toast toast = Toast.makeText(Audio151626.this, R.string.unable_to_get_track_info_for_item, Toast.LENGTH_SHORT);
							toast.show();
						}
					});
				}
			}
		}
	}

	/**
	 * Binds both services and registers the four receivers. Each step is guarded by a flag or a
	 * null field that onStop resets, so every onStart and onStop pair stays balanced.
	 */
	@Override
	protected void onStart() {
		super.onStart();
						
		// Get the player type
		playerType = PodcastPreferences.getPlayerType(this);
			
		// Bind to the AudioService
		if (serviceBound == false && serviceBinding == false) {
			
			serviceBinding = true;
			
			// The bind intent carries the start action and player type extra for the service.
			final Intent intent = new Intent("com.mivorio.dev616728.app618328.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev616728.app618328.extra.PLAYER_TYPE", 0);
			
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound) {
			bindService(new Intent("com.mivorio.dev616728.app618328.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// All four cache actions lead to the same row redraw.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app618328.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev616728.app618328.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev616728.app618328.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev616728.app618328.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Register for notifications from the AudioService
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app618328.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev616728.app618328.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev616728.app618328.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev616728.app618328.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev616728.app618328.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// Register for notifications from the SetRingtoneService
		if (setRingtoneReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app618328.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev616728.app618328.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		// Register for notifications from the Audio151626_PlaylistManager
		if (playlistManagerReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app618328.Audio151626.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev616728.app618328.Audio151626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev616728.app618328.Audio151626.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev616728.app618328.Audio151626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev616728.app618328.Audio151626.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Called before any service connects, so the bar shows the no-track state until
		// onServiceConnected refreshes it again.
		refreshPlaybackUi();
	}

	/**
	 * A defaultColor of -1 means no swatch colour; then only the text and icon colours are
	 * updated.
	 */
	@Override
	protected void onToolbarSwatchReady(int defaultColor, int primaryColor) {
		
		if (defaultColor != -1) {
			
			toolbarColor = defaultColor;
			
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(primaryColor);
	}
	
	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		LinearLayout adBar = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showContentAd(this, adBar);
	}

	/**
	 * Cancels a running info fetch and drops references before the superclass tears down.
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
	 * Saves the first visible row and the playlist state each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainedInstance = false;
	}

	/**
	 * Only an expandable list reacts here. If the manager reports EXPANDED, a new expansion is
	 * requested and the method returns; if it reports SAVED, the saved file is reloaded with a
	 * 24-hour maximum age; any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus status = Audio151626_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60L * 60L * 24L);  // 24 hours
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {

		super.onStop();

		// The playlist is saved only when the manager is neither saving nor expanding.
		if (playlistExpandable && !Audio151626_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding while serviceBinding is set also covers a bind that had not yet connected.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing the cached views makes them be looked up again, and a null titleView lets
		// refreshPlaybackUi take the title from the service next time.
		titleView = null;
		seekBar = null;
		
		stopRefreshProgress();
	}

	/**
	 * Saves the info-fetch and info-dialog state, menu flags and current title, which onCreate
	 * reads back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			final View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Player bar clicks. Play and pause go to the service; previous and next move the service when
	 * it holds this list, else only the local index moves; the shuffle and repeat icons cycle the
	 * saved modes.
	 */
	@Override
	public void onClick(View view) {
		
		if (view == null)
			return;
		
		final int id = view.getId();

		if (id == R.id.play) {
			
			if (audioService != null) {
				
				// Play always hands this playlist to the service first, so pressing play switches
				// the service to this list at the current index, or index 0 when there is no
				// playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0; 
				serviceIntent.putExtra("com.mivorio.dev616728.app618328.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.mivorio.dev616728.app618328.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
			
		} else if (id == R.id.pause) {
			
			if (audioService != null) {
				
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			
		} else if (id == R.id.stop) {
			
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			
		} else if (id == R.id.prev) {
			
			// When the service holds this list, it moves to the previous track itself; otherwise
			// only the local index moves and the rows are redrawn to show it.
			if (isPlayingCurrentPlaylist()) {
				
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
				
			} else {
				
				if (playlist != null) {
								
					playlist.previous();
					
					RecyclerView.Adapter a = recycler.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
                    
				} else {
	                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
	                toast.show();
				}
			}
			
		} else if (id == R.id.next) {
			
			if (isPlayingCurrentPlaylist()) {
				
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
				
			} else {

				if (playlist != null) {
						
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter a = recycler.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			
		} else if (id == R.id.indicator_shuffle) {

			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode, and
			// shows a toast for the new state.
			Playlist.ShuffleMode mode = loadShuffleMode();
			
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {

				mode = Playlist.ShuffleMode.SHUFFLE;
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(mode, message);
				
			} else {
				
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(mode, message);
			}	
			
		} else if (id == R.id.indicator_repeat) {

			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
			// toast.
			Playlist.RepeatMode mode = loadRepeatMode();
			
			if (mode == Playlist.RepeatMode.OFF) {

				mode = Playlist.RepeatMode.ONE_TRACK;
				String message = getString(R.string.repeating_current_song);
				setRepeatMode(mode, message);

			} else if (mode == Playlist.RepeatMode.ONE_TRACK) {
				
				mode = Playlist.RepeatMode.ALL_TRACKS;
				String message = getString(R.string.repeating_all_songs);
				setRepeatMode(mode, message);

			} else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
				
				mode = Playlist.RepeatMode.OFF;
				String message = getString(R.string.repeat_is_off);
				setRepeatMode(mode, message);
			}
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or
	 * outside-touch reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String p_message, DialogInterface.OnClickListener p_listener, DialogInterface.OnCancelListener p_cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(p_message)
		.setPositiveButton(android.R.string.ok, p_listener)
		.setNegativeButton(android.R.string.cancel, p_listener)
		.setOnCancelListener(p_cancelListener)
		.create()
		.show();
	}

	/**
	 * Records the pending request, then asks the user. OK opens the system write-settings screen
	 * for this package, and onActivityResult continues from there; cancel or the negative button
	 * clears the pending request.
	 */
	private void requestWriteSettingsThenSet(int soundType, int trackIndex) {

		pendingRequestCode = soundType;
		pendingTrackIndex = trackIndex;
		
		// Prompt the user to agree to allow the app to set one of the sound files.
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev616728.app618328"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
	    };
	    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
	    };
		
	    showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
	}

    /**
     * Maps a permission request code back to its sound type and sets the sound only when the first
     * result is a grant. The pending request is cleared in every case, including codes passed on
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        
    	switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		setAsSound(pendingTrackIndex, RINGTONE);
                }
                break;

            case REQUEST_CODE_SET_NOTIFICATION:
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		setAsSound(pendingTrackIndex, NOTIFICATION_SOUND);
                }
                break;

            case REQUEST_CODE_SET_ALARM:
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsSound(pendingTrackIndex, ALARM_SOUND);
                }
                break;

            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
        }
    	
    	pendingRequestCode = -1;
    	pendingTrackIndex = -1;
    }

	/**
	 * Makes sure storage write permission is held before setting a sound. When it is missing,
	 * either a rationale dialog or a direct request follows, using the sound request code as the
	 * permission request code; the answer arrives in onRequestPermissionsResult.
	 */
	private void setSoundOnStorage(int soundType, int trackIndex) {

		pendingRequestCode = soundType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show a dialog to explain why we need this?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		            @Override
		            public final void onClick(DialogInterface dialog, int which) {
		                switch (which){
		                case DialogInterface.BUTTON_POSITIVE:
		            		// This reads pendingRequestCode when the button is pressed, which
		            		// still holds the soundType stored above.
		            		ActivityCompat.requestPermissions(Audio151626.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
		                	break;
		                case DialogInterface.BUTTON_NEGATIVE:
		                default:
		                	pendingRequestCode = -1;
		                	pendingTrackIndex = -1;
		                    break;
		                }
		            }
		        };
		    	
		        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
		        };
		        
		        showConfirmDialog(getString(R.string.file_save_permission_request), dialogClickListener, cancelListener);

			} else {

				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}

		} else {

			// Permission has already been granted
			switch (soundType) {
				case REQUEST_CODE_SET_RINGTONE:
					setAsSound(trackIndex, RINGTONE);
					break;
				case REQUEST_CODE_SET_NOTIFICATION:
					setAsSound(trackIndex, NOTIFICATION_SOUND);
					break;
				case REQUEST_CODE_SET_ALARM:
					setAsSound(trackIndex, ALARM_SOUND);
					break;
				default:
					break;
			}

			// With permission already held, the request has been handled here, so the pending
			// fields are cleared right away.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file; the answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent intent = new Intent("com.mivorio.dev616728.app618328.Audio151626.PlaylistManager.action.LOAD", null, this, Audio151626_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME", "Audio151626_playlist.json");
		intent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Expanding the refresh item's action view shows progress. Without the item, the flag stays
	 * set so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshProgress() {
		
		startProgress = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgress = false;
		}
	}

	private void stopRefreshProgress() {
		
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgress = false;
	}
	
	/**
	 * Puts a builder playlist holding only the name, modes and owner into the manager's static
	 * slot, then asks the manager to expand the track arrays and save the result. The result
	 * arrives as PLAYLIST_EXPANDED and stops the progress shown here.
	 */
	private void expandPlaylist() {

		final Intent intent = new Intent("com.mivorio.dev616728.app618328.Audio151626.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio151626_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio151626/playlist_618328_616728_151626";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClass = getClass().getName();

		Audio151626_PlaylistManager.setLoadedPlaylist(builder.build());
		
		intent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILES_RES_ID", R.array.Audio151626_track_files);
		intent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio151626_track_titles);
		intent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio151626_track_descriptions);
		intent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio151626_track_types);
		intent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME", "Audio151626_playlist.json");
		intent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		
		startRefreshProgress();
	}
	
	/**
	 * The manager picks up the playlist from its static slot, so the slot must be set before the
	 * service intent is sent.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev616728.app618328.Audio151626.PlaylistManager.action.SAVE", null, this, Audio151626_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME", "Audio151626_playlist.json");
		Audio151626_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Redraws the player bar from the service. With no service, or a service holding another list,
	 * it shows the idle state and returns. Otherwise it sets the seek range from the duration,
	 * fills the time labels and title, and starts the one-second progress tick while playing.
	 */
	private void refreshPlaybackUi() {
		
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		
		if (audioService == null || isPlayingCurrentPlaylist() == false) {

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			
			RecyclerView.Adapter a = recycler.getAdapter();
			if (a != null) {
				a.notifyDataSetChanged();
			}

			return;
		}
		
		seekBar.setEnabled(true);

		if (audioService.hasTrack()) {
			
			int max = audioService.getDuration();
			seekBar.setMax(max);
			
			// The title is taken from the service only when no title view is cached, no title is
			// recorded, or the no-track text is showing, so an error text set by a broadcast is
			// kept.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				final String itemTitle = audioService.getNowPlayingText();
				setTrackTitle(itemTitle);
			}
			
			String s;
			int position = audioService.getCurrentPosition();
			// A position of -1 means unknown and is shown as 0 and "0:00"; the duration is treated
			// the same way.
			if (position != -1) {
				seekBar.setProgress(position);
				s = TimeFormat.format(position);
			} else {
				seekBar.setProgress(0);
				s = "0:00";
			}
			setCurrentTime(s);
			
			max = audioService.getDuration();
			if (max != -1) {
				s = TimeFormat.format(max);
			} else {
				s = "0:00";
			}
			setTotalTime(s);

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
			
		} else {
			seekBar.setProgress(0);
		}

		// The listener is set again on every refresh. A drag seeks the service only when it holds
		// this list, but the time label follows the thumb in any case.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				if (fromUser && audioService != null) {
					
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					
					String s = TimeFormat.format(progress);
					setCurrentTime(s);
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	/**
	 * Updates the seek bar and time label, then posts itself again 1000 ms later while the service
	 * is playing. The chain ends once playback stops, or when seekBar is null after onStop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			
			if (audioService == null) {
				return;
			}
			
			if (seekBar != null) {
					
				int position = audioService.getCurrentPosition();
				if (position != -1) { 
					seekBar.setProgress(position);
					String s = TimeFormat.format(position);
					setCurrentTime(s);
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};
	
	/**
	 * Last title shown in the bar. It is saved in instance state, restored before the service
	 * connects, and compared with the no-track string to decide whether the service's text may
	 * replace it.
	 */
	private String statusText;
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
	 * service holds this list; for example, another list playing still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		final boolean show;
		if (isPlaying && isPlayingCurrentPlaylist()) {
			show = true;
		} else {
			show = false;
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks up the seek bar itself, since onStop may have cleared the cached reference.
	 */
	private void resetProgress() {

		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlink() {

		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Stopping always leaves the time label visible, so a blink never ends in the hidden phase.
	 */
	private void stopBlink() {

		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Blinks the current time while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {

			// Each tick inverts the label's visibility using titleBlinkOn, then flips the flag for
			// the next tick.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Builds the share text for an item. For example, title "Song", artist "A", year "1999" and no
	 * album give "Song (A, 1999)", while a remote item adds " " and its URI. With no title, the
	 * URI or an empty string is used, and the result is then put into the listening_to format.
	 */
	private String getListeningText(AudioItem item) {
		
		String listening = "";
		String title = "";
		
		if (item != null) {
	
			title = item.title;
			if (title != null && title.length() > 0) {
				
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
				boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
				boolean hasYear = (year != null && year.length() > 0) ? true : false;
				
				if (hasArtist || hasAlbum || hasYear) {
					
					listening = title + " (";
					if (hasArtist) {
						listening += artist;
						if (hasAlbum) {
							listening += ", " + album;
						}
						if (hasYear) {
							listening += ", " + year;
						}
					} else {
						if (hasAlbum) {
							listening += album;
							if (hasYear) {
								listening += ", " + year;
							}
						} else {
							if (hasYear) {
								listening += year;
							}
						}
					}
					listening += ")";
				
				} else {
					listening = title;
				}
				
				if (item.isRemote()) {
					if (listening.length() > 0) {
						listening += " ";
					}
					listening += item.uri;
				}
				
			} else {
				
				String url = item.uri;
				if (url != null && url.length() > 0) {
					listening = item.uri;
				} else {
					listening = "";
				}
			}
		}

		String listeningTo = getString(R.string.listening_to, listening);
		
		return listeningTo;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The share item is pinned to the toolbar with its icon, or removed. The refresh item is kept
	 * only when needRefreshAction is set, and any deferred progress is started once it is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
        if (shareVisible) {
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			shareItem.setIcon(R.drawable.ic_share_black_24dp);
    		}
        } else {
        	menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
    		refreshItem = menu.findItem(R.id.refresh);
    		if (startProgress) {
    			startRefreshProgress();
    		}
        } else {
    		refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Checks the submenu entry that matches the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem menuItem;
		MenuItem subItem;
		SubMenu subMenu;

		boolean sequential;
		Playlist.ShuffleMode shuffleMode;
		int shuffleItemId;
		
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				
				shuffleMode = loadShuffleMode();
				sequential = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
				
				shuffleItemId = sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				
				subItem = subMenu.findItem(shuffleItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		boolean single;
		boolean all;
		Playlist.RepeatMode repeatMode;
		int repeatItemId;
		
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {

				repeatMode = loadRepeatMode();
				single = repeatMode == Playlist.RepeatMode.ONE_TRACK;
				all = repeatMode == Playlist.RepeatMode.ALL_TRACKS;
				
				if (single) {
					repeatItemId = R.id.repeat_mode_single;
				} else if (all) {
					repeatItemId = R.id.repeat_mode_all;
				} else {
					repeatItemId = R.id.repeat_mode_off;
				}
				
				subItem = subMenu.findItem(repeatItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Handles stop, mode, go-to-track, refresh and share. Repeat items count as handled only when
	 * a playlist exists; the shuffle items leave handled false, so they are also offered to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;
		
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		
		switch(item.getItemId()) {
		
		case R.id.stop:
			
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}

			handled = true;

			break;
			
		case R.id.repeat_mode_off:
			
			if (playlist != null) {
				
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			
			if (playlist != null) {
				
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:

			if (playlist != null) {

				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				
				handled = true;
			}
			break;
			
		case R.id.shuffle_mode_off:
			
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			
			break;
			
		case R.id.shuffle_mode_on:
			
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			
			break;

		case R.id.goto_current_track:
			
			Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();
            handled = true;
			break;
			
		// The list position is saved before expansion, so refreshList can scroll back to it when
		// the new list arrives.
		case R.id.refresh:
			
			savePosition();
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
			break;

        case R.id.share:
        	
        	String listeningTo = "";
        	
        	// If the service has a track, its now-playing text is shared even when it comes from
        	// another list; otherwise the current item of this list is used, and an empty result
        	// falls back to the app label.
        	if (audioService != null && audioService.hasTrack()) {
        		
                final String itemTitle = audioService.getNowPlayingText();
                if (itemTitle != null && itemTitle.length() > 0 && itemTitle.equals(getString(R.string.no_track)) == false) {
    				listeningTo = getString(R.string.listening_to, itemTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                	
            		if (listeningTo.length() > 0) {
            			listeningTo += " ";
                	}
                	listeningTo += currentItem.uri;
                }
                
        	} else if (playlist != null && playlist.getCurrentIndex() != -1) {

        		AudioItem currentItem = playlist.getItem(playlist.getCurrentIndex());
    			listeningTo = getListeningText(currentItem);
        	}

			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to, AppInfo.getLabel(this, appId));
			}
			
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

			startActivity(sharingIntent);

			handled = true;
			break;
		}
		
		if (handled == false) {

			boolean superHandled = super.onOptionsItemSelected(item);
			if (superHandled) {
				handled = true;
			}
		}
		
		return handled;
	}

	/**
	 * Only the write-settings result is handled. resultCode is ignored because canWriteSettings is
	 * checked again, and a grant continues to the storage-permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
	
		case REQUEST_CODE_WRITE_SETTINGS:
	
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundOnStorage(pendingRequestCode, pendingTrackIndex);
				}
				
			} else {

				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The menu item id carries the track index and the group id the action: 1 to 3 set sounds, 4
	 * shares, 6 shows info, and 11 to 19 are download, cache and playback actions. An id of -1
	 * goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem p_item) {
		
		int trackIndex = p_item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(p_item);
		}
		
		final int type = p_item.getGroupId();
		switch (type) {
		
			case 6: // Track info
				
				if (playlist != null) {
			    	AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
	                    // pendingItem must be set before showDialog, because preparing the
	                    // progress dialog reads it to start the fetch.
	                    pendingItem = item;
	    		        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
		    	
		    	return true;

			case RINGTONE_TYPE: {
				
				if (ringtoneEnabled) {
	    			
	    			// From Android M on, writing system settings needs a grant from the user
	    			// first; storage permission is checked after that in setSoundOnStorage.
	    			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
	    				
		    			// Do we need to get permission to set the ringtone?
	    				if (canWriteSettings()) {
	    					setSoundOnStorage(REQUEST_CODE_SET_RINGTONE, trackIndex);
	    				} else {
	    					requestWriteSettingsThenSet(REQUEST_CODE_SET_RINGTONE, trackIndex);
	    				}

	    			} else {
	    				
	    				// We don't need permission for this in earlier releases of Android
	    				setSoundOnStorage(REQUEST_CODE_SET_RINGTONE, trackIndex);
	    			}
		        }
		        
	            return true;
			}

			case NOTIFY_TYPE: {
	    		
	            if (notificationEnabled) {
	    			
	    			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
	    				
		    			// Do we need to get permission to set the notification sound?
	    				if (canWriteSettings()) {
	    					setSoundOnStorage(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
	    				} else {
	    					requestWriteSettingsThenSet(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
	    				}

	    			} else {
	    				
	    				// We don't need permission for this in earlier releases of Android
	    				setSoundOnStorage(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
	    			}
		        }
		        
	            return true;
			}
			
			case ALARM_TYPE: {
				
				if (alarmEnabled) { 
	    			
	    			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
	    				
		    			// Do we need to get permission to set the alarm?
	    				if (canWriteSettings()) {
	    					setSoundOnStorage(REQUEST_CODE_SET_ALARM, trackIndex);
	    				} else {
	    					requestWriteSettingsThenSet(REQUEST_CODE_SET_ALARM, trackIndex);
	    				}

	    			} else {
	    				
	    				// We don't need permission for this in earlier releases of Android
	    				setSoundOnStorage(REQUEST_CODE_SET_ALARM, trackIndex);
	    			}
				}
				
				return true;
			}
			
			case 4: { // Share

				if (shareEnabled) {
					
					Intent sharingIntent = null;
					
					if (playlist != null) {

						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String listeningTo = getListeningText(item);

							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, AppInfo.getLabel(this, appId));
							}
							
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					
					} else {
						
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					
					if (sharingIntent != null) {
						startActivity(sharingIntent);
					}
				}

				return true;
			}
			
			case 19: { // Delete cached item

				if (playlist != null) {

					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						
						// A bound cache service deletes directly; otherwise a DELETE intent starts
						// the service to do it.
						if (audioCacheService != null) {
							audioCacheService.delete(item.uri);
						} else {
							
							// Sending an intent to the service makes sure it will do the operation
							// even if it has not yet finished starting up.
							
							final Intent intent = new Intent("com.mivorio.dev616728.app618328.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev616728.app618328.extra.FROM_URI", item.uri);
		    				startService(intent);
						}
					}
				}

				return true;
			}
			
			case 18: { // Reset cached item
				
				boolean handled = false;
				
				if (audioService != null && playlist != null) {

					// Resets the saved position to 0. For the track now playing from this list,
					// the service also seeks to 0 with autostart off; rows are redrawn only when
					// something changed.
					if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex)) {

						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getItem(trackIndex).uri, 0);
						}
						
						handled = true;
				        
					} else {

						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getItem(trackIndex).uri, 0);
							handled = true;
						}
					}
					
					if (handled) {
						
						RecyclerView.Adapter a = recycler.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
				}
		
				return true;
			}
			
			case 13: { // Uncache item

				// Cancelling a download needs the bound service; with no binding this does
				// nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				
				return true;
			}
			
			case 12: { // Download item
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					// Only downloadable items that are not live streams are queued.
					if (item != null && item.isDownloadable()) {
						if (item.type.isLiveStream()) {
							// We don't allow downloading live streams
						} else {

							if (audioCacheService != null) {
								audioCacheService.queueDownload(item.uri);
							} else {
								
								// Sending an intent to the AudioCacheService will
								// make sure that it won't just stop when it finishes
								// starting up!

								final Intent intent = new Intent("com.mivorio.dev616728.app618328.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev616728.app618328.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev616728.app618328.extra.AUTOPLAY", false);
			    				startService(intent);
							}
						}
					}
				}

				return true;
			}

			case 11: { // Download and play item
			
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable()) {
						if (item.type.isLiveStream()) {
							// We don't allow downloading live streams
						} else {
							// Builds a play intent for the playback service holding the index,
							// playlist id, manager prefix, title and a pending load intent, so the
							// service can find or reload this list on its own. The cache service
							// fires the wrapped PendingIntent when the download is ready.
							final int requestCode = IdGenerator.nextId();
							final Playlist pl = playlist;

							final String title = item.title;
							
							final Intent intent = new Intent("com.mivorio.dev616728.app618328.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev616728.app618328.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev616728.app618328.extra.PLAYER_TYPE", 0);
							
							// We pass the Playlist ID so the service can find this playlist
							if (pl != null) {
								intent.putExtra("com.mivorio.dev616728.app618328.extra.PLAYLIST_ID", pl.playlistId);
							}
							
							// If the service needs to get the playlist, we pass the activity's playlist manager prefix
							intent.putExtra("com.mivorio.dev616728.app618328.extra.PLAYLIST_MANAGER_PREFIX", Audio151626_PlaylistManager.getActionPrefix());
							
							if (title != null && !title.isEmpty()) {
			    				intent.putExtra("com.mivorio.dev616728.app618328.extra.TITLE", title);
							}
		    				
		                	// This intent is to load up the playlist when necessary
		                	final Intent pmIntent = Audio151626_PlaylistManager.createLoadIntent(this, "Audio151626_playlist.json");
		                	final PendingIntent playlistManagerPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), pmIntent, 0);
		                	intent.putExtra("com.mivorio.dev616728.app618328.extra.PLAYLIST_LOAD_INTENT", playlistManagerPendingIntent);
							
							// This lets the AudioService start playing once the download is ready
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							
							// A fresh request code from IdGenerator keeps this PendingIntent apart
							// from earlier ones for other tracks.
							if (pendingIntent != null) {
								
								if (audioCacheService != null) {
									audioCacheService.download(item.uri, false, true, pendingIntent);
								} else {
									
									// Sending an intent to the AudioCacheService
									// makes sure that it will keep its long-running
									// activities going until everything is finished.
									//
									final Intent downloadIntent = new Intent("com.mivorio.dev616728.app618328.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev616728.app618328.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.mivorio.dev616728.app618328.extra.AUTOPLAY", true);
				                	downloadIntent.putExtra("com.mivorio.dev616728.app618328.extra.AUTOPLAY_INTENT", pendingIntent);
				    				startService(downloadIntent);
								}							
								
								getEventName();
								getActivityTitleForAnalytics();
								
								return true;
								
							} else {
								
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
								return true;
							}
						}
					}
				}

				return true;
			}

			case 17: { // Stop item

				// Stop acts only on the row that is the current track of a service list equal to
				// this one.
				if (audioService != null && playlist != null) {
	    	
			    	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

	                    audioService.startPosition = 0;
                        audioService.setAutoStart(false);
			    		
	                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                    startService(intent);
			    	}
		    	}
	            
	            return true;
			}
			
			case 16: { // Pause item

				// Pause acts on the same single row as stop.
				if (audioService != null && playlist != null) {
	    	
			    	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

			    		audioService.startPosition = 0;
                        audioService.setAutoStart(false);
			    		
	                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                    startService(intent);
			    	}
		    	}
	            
	            return true;
			}
			
			case 14:
			case 15: { // Play item

				playTrack(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();

				return true;
			}
		}
		
		return super.onContextItemSelected(p_item);
	}

	/**
	 * Each menu item is added with the row position as its id and an action group, which
	 * onContextItemSelected decodes. The info entry needs an item, and the ringtone entry needs a
	 * device with a phone.
	 */
	@Override
	public void onRowContextMenu(final ContextMenu p_menu, final int position) {
		
		if (playlist != null && playlist.isValidIndex(position)) {

			final AudioItem item = playlist.getItem(position);
			
			if (item != null) {
				
				p_menu.setHeaderTitle(item.title);
				
				p_menu.add(6, position, 0, R.string.audio_context_menu_track_info);

			} else {
				p_menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
				
			if (ringtoneEnabled && hasPhone()) {
				p_menu.add(RINGTONE_TYPE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				p_menu.add(NOTIFY_TYPE, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				p_menu.add(ALARM_TYPE, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				p_menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onRowClick(int position) {
		
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the current index, then looks the item up through the adapter, so a missing adapter
	 * means nothing is played. Otherwise it hands this list to the service and sends the play
	 * action. If the service is not bound yet, it binds with the same intent and the bar refreshes
	 * on connect.
	 */
	private void playTrack(int p_trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(p_trackIndex);
		}
		
	    AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
	    AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(p_trackIndex) : null;

	    if (audioItem != null && audioService != null) {

    		// Always play the current playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio151626.this, audioService.getClass());
	    	intent.putExtra("com.mivorio.dev616728.app618328.extra.TRACK_INDEX", p_trackIndex);
			startService(intent);

	    	// The title will change once the new track starts
	    	titleView = null;

	    	if (serviceBound == false) {
	    		
	    		serviceBinding = true;
	    		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    		return;
	    	}

    		refreshPlaybackUi();
	    }
	}
	
	/**
	 * The saved preference wins, with OFF as its default. The playlist, then the service, then OFF
	 * are used only when no preferences object is available.
	 */
	private Playlist.RepeatMode loadRepeatMode() {

		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
		
			String defaultValue = Playlist.RepeatMode.OFF.name();
			String sharedPref = prefs.getString("REPEAT_MODE", defaultValue);
			mode = Playlist.RepeatMode.valueOf(sharedPref);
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
	 * The same lookup for the shuffle mode under key "PLAYLIST_MODE", with SEQUENTIAL as its
	 * default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
		
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			String sharedPref = prefs.getString("PLAYLIST_MODE", defaultValue);
			mode = Playlist.ShuffleMode.valueOf(sharedPref);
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
	 * Holds the shuffle and repeat modes. This is a named file shared by name, separate from the
	 * activity's own getPreferences file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		
		return getSharedPreferences("com.mivorio.dev616728.app618328.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row (-1 becomes 0), along with the player state and current
	 * index when a playlist exists; commit writes it synchronously.
	 */
	private void savePosition() {
		
	    if (layoutManager != null) {

	    	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		    if (listIndex == -1) {
		    	listIndex = 0;
		    }
		    
		    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		    if (prefs != null) {
		    	
		    	SharedPreferences.Editor editor = prefs.edit();
			    if (editor != null) {
			    	editor.putInt("listIndex", listIndex);
	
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
	 * Checks that external storage is mounted, the index is valid, the item is not a live stream
	 * and, for a ringtone, that the device has a phone. It then hands the item, folder and sound
	 * type to the set-ringtone service; each failure shows its own toast.
	 */
	private void setAsSound(int p_trackIndex, int p_SoundType) {

		final String externalStorageState = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {

	        if (playlist != null) {
		    	AudioItem audioItem = null;
		    	
		        if (playlist.isValidIndex(p_trackIndex)) {
		    		audioItem = playlist.getItem(p_trackIndex);
		    	}

		    	if (audioItem != null) {

		    		if (audioItem.type.isLiveStream()) {
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(p_SoundType)), Toast.LENGTH_LONG);
						toast.show();
		    		} else {
		    			
		    			// A ringtone can only be set on a device with a phone

		    			if (hasPhone() || p_SoundType != RINGTONE) {
		    				
		    				// We pass the playlist folder in case it is just an asset path
		    				final Intent intent = new Intent(this, SetRingtoneService.class);
		    				intent.putExtra("com.mivorio.dev616728.app618328.SetRingtoneService.AUDIO_ITEM", audioItem);
		    				intent.putExtra("com.mivorio.dev616728.app618328.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    				intent.putExtra("com.mivorio.dev616728.app618328.SetRingtoneService.RINGTONE_TYPE", p_SoundType);
		    				startService(intent);
		    			
		    			} else {
		    				Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
		    				toast.show();
		    			}
		    		}
		    		
		    	} else {
		    		Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
			    	toast.show();
		    	}
		    	
	        } else {
	        	// No playlist (and no audio item either)
	        	Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
	        	toast.show();
	        }
	        
	    } else {
	    	Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(p_SoundType)), Toast.LENGTH_LONG);
	        toast.show();
	    }
	}

	/**
	 * A toolbarTextColor of -1 takes the text colour of the toolbar theme, if the theme attribute
	 * resolves. tintColor starts equal to normalColor and becomes the theme's secondary text
	 * colour when a theme exists; the bar controls are then repainted.
	 */
	private void applyColorTheme(int toolbarTextColor) {

		if (toolbarTextColor == -1) {
			
			final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
			
		} else {
	
			normalColor = toolbarTextColor;
		}

		tintColor = normalColor;
		
		final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), normalColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(normalColor);
		}
		
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(normalColor);
		}
		
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(normalColor);
		}
	}

	/**
	 * Below Android M this always answers true.
	 */
	private boolean canWriteSettings() {

		// Prior to M, we don't need permission to write system settings
		boolean allowed = true;
		
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
			allowed = Settings.System.canWrite(this);
		}
		
		return allowed;
	}

	/**
	 * Runs off the main thread and brings each playlist row's cache record in line with the files
	 * on disk and the playback state. It returns whether any record changed, and onPostExecute
	 * redraws the rows in that case. The loop checks isCancelled between rows, since onStop
	 * cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio151626 activity;
		
		@Override
		protected final Object doInBackground(Object[] args) {
			
			boolean updateList = false;
			
			if (activity.playlist == null || activity.audioCacheService == null) {
				return new Boolean(updateList);
			}
			
			final boolean wifiConnection = CachePrefs.manageFiles();
			final boolean anyConnection = CachePrefs.queueFiles();
			
            if (activity.audioService != null) {
            	boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            	// When the service holds another list, an empty item stands in as the current
            	// item, so no row matches it.
            	AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
            	
			    int count = activity.playlist.size();
	            
			    for (int i=0; i< count; i++) {
			        if (isCancelled()) {
			        	break;
			        }
			        AudioItem item = activity.playlist.getItem(i);
			        if (item != null) {
				        String uri = item.uri;
				        boolean isCurrentItem = item.matches(currentItem);
				        
				        if (activity.audioCacheService.contains(uri)) {
				        	
				        	CacheItem cacheItem = activity.audioCacheService.getItem(uri);
				        	CacheItem.CacheState cacheState;
				        	
				        	// A record flagged as downloaded keeps the flag only if manageFiles is
				        	// true, the file name is not empty and the file exists. A record in
				        	// state DOWNLOADED without the flag is flagged when those checks pass,
				        	// or reset to NONE when they fail.
				        	if (cacheItem.downloaded) {
				        		if (wifiConnection == false || 
				        			activity.audioCacheService == null || 
				        			cacheItem.fileName == null || 
				        			cacheItem.fileName.length() <= 0 || 
				        			new File(activity.audioCacheService.getPath(uri)).exists() == false) {
				        			
				        			activity.audioCacheService.setDownloaded(uri, false);
				        			updateList = true;
				        		}
				        	} else {
				        		if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				        			if (wifiConnection && 
				        				activity.audioCacheService != null && 
				        				cacheItem.fileName != null && 
				        				cacheItem.fileName.length() > 0 &&
				        				new File(activity.audioCacheService.getPath(uri)).exists()) {
				        				
				        				activity.audioCacheService.setDownloaded(uri, true);
				        			} else {
				        				activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
				        			}
				        			updateList = true;
				        		}
				        	}
				        	
				        	cacheState = cacheItem.state;
				        	// Queued records are queued again when queueFiles allows, live streams
				        	// excepted.
				        	if (anyConnection && cacheState == CacheItem.CacheState.QUEUED) {
				        		if (item.isDownloadable()) {
				        			if (item.type.isLiveStream()) {
				        				// Live streams cannot be downloaded
				        			} else {
				        				activity.audioCacheService.queueDownload(item.uri);
				        			}
				        		}
				        	} else {
				        		// A PLAYING or STREAMING state left on a row that is not the
				        		// current track of this list becomes STOPPED.
				        		if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)) {
				        			if (isPlayingCurrentPlaylist == false || isCurrentItem == false) {
					        			activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
					        			updateList = true;
				        			}
				        		}
				        	}
				        }

				        if (isPlayingCurrentPlaylist && isCurrentItem) {
				        	
				        	CacheItem.CacheState cacheState;
				        	
				        	// The current row takes its state from the service: STREAMING or
				        	// PLAYING while playing, PAUSED while paused; any other state leaves
				        	// the record as it is.
				        	if (activity.audioService.isPlaying()) {
				        		if (activity.audioService.isStreaming()) {
				        			cacheState = CacheItem.CacheState.STREAMING;
				        		} else {
				        			cacheState = CacheItem.CacheState.PLAYING;
				        		}
				        	} else if (activity.audioService.isPaused()) {
				        		cacheState = CacheItem.CacheState.PAUSED;
				        	} else {
				        		cacheState = null;
				        	}

				        	if (cacheState != null) {
				        	    activity.audioCacheService.setState(uri, cacheState);
				        	    updateList = true;
				        	}
				        }
			        }
			    }
            } else {
                
			    // With no playback service, only the file checks run; playback states are left
			    // untouched.
			    int count = activity.playlist.size();
	            
			    for (int i=0; i< count; i++) {
			        if (isCancelled()) {
			        	break;
			        }
			        AudioItem item = activity.playlist.getItem(i);
			        if (item != null) {
				        String uri = item.uri;
				        
				        if (activity.audioCacheService.contains(uri)) {

				        	CacheItem cacheItem = activity.audioCacheService.getItem(uri);
				        	
				        	if (cacheItem.downloaded) {
				        		if (wifiConnection == false || 
				        			activity.audioCacheService == null || 
				        			cacheItem.fileName == null || 
				        			cacheItem.fileName.length() <= 0 || 
				        			new File(activity.audioCacheService.getPath(uri)).exists() == false) {
				        			
				        			activity.audioCacheService.setDownloaded(uri, false);
				        			updateList = true;
				        		}
				        	} else {
				        		if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				        			if (wifiConnection && 
				        				activity.audioCacheService != null && 
				        				cacheItem.fileName != null && 
				        				cacheItem.fileName.length() > 0 &&
				        				new File(activity.audioCacheService.getPath(uri)).exists()) {
				        				
				        				activity.audioCacheService.setDownloaded(uri, true);
				        			} else {
				        				activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
				        			}
				        			updateList = true;
				        		}
				        	}
				        }
			        }
			    }
			}
			
			return new Boolean(updateList);
		}
        
		@Override
        protected final void onCancelled() {
    	}

		/**
		 * Rows are redrawn only when the task was not cancelled and a record changed.
		 */
		@Override
        protected final void onPostExecute(Object result) {
            Boolean updateList = (Boolean)result;
			if (isCancelled() == false && updateList && activity.recycler != null) {
				RecyclerView.Adapter a = activity.recycler.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
        }
	}

	/**
	 * True when the service holds a playlist equal to this one, whether or not it is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		}
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

    /**
     * Hands a newly loaded list to the service. If the service holds another instance that is not
     * equal, the method returns without touching the service. If the service's list is equal, its
     * current track is carried over by index, or found in the new list by item and then by URI.
     * The playback state is copied, and the new list is handed over.
     */
    private void applyPlaylistToService(Playlist playlist) {
	    
    	if (audioService != null && playlist != null) {
    		
	        Playlist audioPlaylist = audioService.getPlaylist();
	        if (audioPlaylist != null) {
	
	            if (audioPlaylist != this.playlist) {

	                // Only a playlist equal to the service's one takes over its current track
	                if (!audioPlaylist.isSamePlaylist(playlist)) {
	                	return;
	                }

                	int currentIndex = audioPlaylist.getCurrentIndex();
                	if (currentIndex == -1 || AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false) {
                		
                		AudioItem currentItem = audioService.getCurrentItem();
                		if (currentItem != null) {
                			
                			currentIndex = playlist.indexOfItem(currentItem);
                			if (currentIndex == -1) {
                				// If the "equals" test fails, try again with the URL (titles or descriptions may have been changed).
                				currentIndex = playlist.indexOfUri(currentItem.uri);
                			}
                		} else {
                			currentIndex = -1;
                		}
                	}

                	if (playlist.isValidIndex(currentIndex)) {
                    	playlist.setCurrentIndex(currentIndex);
                    }
	            }
	            
                playlist.playerState = audioService.getPlaybackState();
            }
            
	        audioService.setPlaylist(playlist);
	        audioService.startPosition = 0;
	    }
	}

	/**
	 * Reports a phone when no telephony manager is available; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasPhone() {
		
		boolean hasPhone = true;
		
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
	    	if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
	    		hasPhone = false;
			}
		}

		return hasPhone;
	}
	
	/**
	 * Applies the mode to the service and the local playlist, redraws the icon and saves it. A
	 * toast appears only when a message is given, so menu selections stay silent.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
        	audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null) {
        	playlist.repeatMode = repeatMode;
        }
		
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffles the local list when shuffle is turned on. The service's list is shuffled too unless
	 * isSameOrder says it already matches the local order.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
		
        if (playlist != null) {
        	playlist.shuffleMode = shuffleMode;
        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        		playlist.shuffle();
        	}
        }
        
		Playlist servicePlaylist;
        if (audioService != null) {
        	servicePlaylist = audioService.getPlaylist();
        } else {
        	servicePlaylist = null;
        }
        
        if (servicePlaylist != null) {

        	servicePlaylist.shuffleMode = shuffleMode;

        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            	
        		boolean equalToCurrentPlaylist = false;
                if (playlist != null) {
                	equalToCurrentPlaylist = servicePlaylist.isSameOrder(playlist);
                }

                if (equalToCurrentPlaylist == false) {
                	servicePlaylist.shuffle();
                }
            }
        }
        
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reads both modes from preferences and redraws their icons.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	/**
	 * False for a null URL or for the URL that last failed, true otherwise.
	 */
	private boolean isNewHtml(String url) {
		return (url == null || url.equals(lastBadHtml) == true) ? false : true;
	}

	/**
	 * SHUFFLE keeps the current drawable in normalColor; SEQUENTIAL and any other mode use the
	 * shuffle drawable in tintColor.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {

		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {

			int color;
			
			switch (shuffleMode) {
			case SHUFFLE:
				color = normalColor;
				break;
				
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = tintColor;
				break;
				
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = tintColor;
				break;
			}
			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {

			int color;
			
			// ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the plain repeat drawable in
			// normalColor, and OFF the plain drawable in tintColor.
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = tintColor;
				break;
				
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = normalColor;
				break;
				
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = normalColor;
				break;
				
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = tintColor;
				break;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Accepts only the sound types 1, 2 and 4 and throws for anything else, so callers must
	 * convert request codes first.
	 */
	private String getSoundName(int p_SoundType) {

		int soundNameId;
		
		switch (p_SoundType) {
			case RINGTONE:
				soundNameId = R.string.ringtone;
				break;
			case NOTIFICATION_SOUND:
				soundNameId = R.string.notification_sound;
				break;
			case ALARM_SOUND:
				soundNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + p_SoundType);
		}

		return getString(soundNameId);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context p_context, Intent p_intent) {
			// A track's cache state changed, so the rows are redrawn to show it.
			if (recycler.getAdapter() != null) {
				recycler.getAdapter().notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Every broadcast is ignored unless the service holds a list equal to this one, so another
	 * list's playback never changes this bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context p_context, Intent p_intent) {
			
			String action = p_intent.getAction();
			
			if (isPlayingCurrentPlaylist() == false) {
				return;
			}
			
			if ("com.mivorio.dev616728.app618328.broadcast.STATE_CHANGED".equals(action)) {

	            String stateText = p_intent.getStringExtra("com.mivorio.dev616728.app618328.extra.STATE");
	            p_intent.getIntExtra("com.mivorio.dev616728.app618328.extra.PLAYER_TYPE", 0);

	            // The state extra is turned into a PlaybackState by its constant name; rows are
	            // redrawn after every state change.
	            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
	            switch (playbackState) {
	            case Playing:
	            	refreshPlaybackUi();
	                updatePlayPauseButtons(true);

	                stopBlink();
	                
		            break;

	            case Paused:
	            	updatePlayPauseButtons(false);
	            	startBlink();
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
				
				case Stopped:
					resetProgress();
                	updatePlayPauseButtons(false);

                	stopBlink();
					
                	// Stopping clears the title unless it already shows the no-track text.
                	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                		setTrackTitle("");
                	}
                    
		            break;

	            default:
	                break;
	            }

	            RecyclerView.Adapter a = recycler.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
		        
			} else if ("com.mivorio.dev616728.app618328.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					int position = p_intent.getIntExtra("com.mivorio.dev616728.app618328.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}

			} else if ("com.mivorio.dev616728.app618328.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText = p_intent.getStringExtra("com.mivorio.dev616728.app618328.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. When the service is stopped and the
				// title is not that string, the title is cleared instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
					
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);

			} else if ("com.mivorio.dev616728.app618328.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do

			} else if ("com.mivorio.dev616728.app618328.broadcast.ERROR".equals(action)) {

				String errorMessage = p_intent.getStringExtra("com.mivorio.dev616728.app618328.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}
	
	private void showToast(final String message) {
		
		if (message != null && message.length() > 0) {

			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
	        if (toast != null) {
	        	toast.setText(message);
		        toast.show();
	        }
		}
	}

 	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context p_context, Intent p_intent) {
			
			String action = p_intent.getAction();
			
			if ("com.mivorio.dev616728.app618328.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing is shown when the sound has been set
			} else if ("com.mivorio.dev616728.app618328.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not shown here
			}
		}
	}

 	/**
 	 * Takes playlist results from the manager. A loaded or expanded list replaces the local one,
 	 * gets the saved modes, is reconciled with the service and shown; a load miss starts an
 	 * expansion, and an expansion error stops the progress.
 	 */
 	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context p_context, Intent p_intent) {
		
			String action = p_intent.getAction();
			
	    	if ("com.mivorio.dev616728.app618328.Audio151626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Worked out before the list is replaced: true when a service exists and either
				// holds no list or holds one equal to the old local list.
				boolean isPlayingCurrentPlaylist = (audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) == false)) ? false : true;
				
		        Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		        
		        // The new list is read from the manager's static slot, which the manager fills
		        // before broadcasting.
		        Playlist newPlaylist = Audio151626_PlaylistManager.getLoadedPlaylist();
		        if (newPlaylist != null) {
			        	
			          playlist = newPlaylist;
			          playlist.repeatMode = repeatMode;
			          playlist.shuffleMode = shuffleMode;

		        	  applyPlaylistToService(playlist);
		        	  
				      refreshList();
				      updateModeIcons();
				      
				      // Save the new playlist
				      savePlaylist();
				      
				      if (isPlayingCurrentPlaylist) {
	                	 audioService.setPlaylist(playlist);
	                	 audioService.startPosition = 0;
			          }
			          
                      refreshPlaybackUi();

                      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    	  startBlink();
                      }
		        }
		        
	    	} else if ("com.mivorio.dev616728.app618328.Audio151626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// When nothing could be loaded, the list is rebuilt by expansion.
				expandPlaylist();

	    	} else if ("com.mivorio.dev616728.app618328.Audio151626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same check as for a loaded list, made before the list is replaced.
				boolean isPlayingCurrentPlaylist = (audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) == false)) ? false : true;
				
		        Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio151626_PlaylistManager.getLoadedPlaylist();
		        if (newPlaylist != null) {
			        	
			          playlist = newPlaylist;
			          playlist.repeatMode = repeatMode;
			          playlist.shuffleMode = shuffleMode;

		        	  applyPlaylistToService(playlist);
		        	  
				      refreshList();
				      updateModeIcons();
				      
				      if (isPlayingCurrentPlaylist) {
	                	 audioService.setPlaylist(playlist);
	                	 audioService.startPosition = 0;
				      }
		        }
				
				stopRefreshProgress();

			} else if ("com.mivorio.dev616728.app618328.Audio151626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
				
			} else if ("com.mivorio.dev616728.app618328.Audio151626.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				// Only an expansion error changes the UI, by stopping the progress; load and save
				// errors are ignored here.
				String statusText = p_intent.getStringExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter or rebinds it to the current list, then scrolls to the saved row. After
	 * that it runs any pending auto-play once. With no service yet, both auto-play flags are kept
	 * for the player connection to handle.
	 */
	private void refreshList() {

		if (recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio151626);
			recycler.setAdapter(adapter);
			
		} else {
			
			AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {

		    int listIndex = prefs.getInt("listIndex", 0);

		    if (layoutManager != null) {
		    	layoutManager.scrollToPosition(listIndex);
		    }
		}

		if (playlist != null && audioService != null) {

			if (autoPlayTrack >= 0) {
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// A stopped service, or one paused on another list, starts the requested track. A
				// service that is playing, or paused on this list, keeps going.
				if (audioService.isStopped() || (audioService.isPaused() && isPlayingCurrentPlaylist == false)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && isPlayingCurrentPlaylist == false)) {
					playTrack(0);
				}
			} else {
				return;
			}
			
			autoPlayPending = false;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio151626_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
    	return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// onPause sets this back to false.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Clears the fetch state at once, then on the main thread removes the progress dialog, fills
     * the info fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final Entry entry) {

        infoTask = null;
        pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {

					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					
					composeTrackInfo(item, entry);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					
					showDialog(DIALOG_TRACK_INFO_ID);

					isNewHtml(item.uri);
				}
			});
		}
	}

	private void composeTrackInfo(AudioItem item, Entry entry) {

		String shoutcastText;

		// Entry.empty() is a shared instance compared by identity. It, null and a file's entry all
		// yield the plain title with no stream section.
		if (entry != null && entry != Entry.empty() && item.type.isLiveStream()) {

			String eol = System.getProperty("line.separator");

			// For example, item title "Radio" and song "Tune" give "Radio", a blank line, then
			// "Tune"; an empty song title leaves just "Radio".
			trackInfoTitle = entry.getSongTitle().length() > 0 ? item.title + eol + eol + entry.getSongTitle() : item.title;

			shoutcastText = getString(entry.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
					+ getString(R.string.metadata_current_listeners, entry.currentListeners, entry.uniqueListeners) + eol
					+ getString(R.string.metadata_peak_listeners, entry.peakListeners) + eol
					+ getString(R.string.metadata_max_listeners, entry.maxListeners) + eol
					+ getString(R.string.metadata_bitrate, entry.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		// Artist, album and year are blanked, so onPrepareDialog hides those sections; the
		// description comes from the item.
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
}
