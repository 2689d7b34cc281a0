/*
 * Runs playlist work on an IntentService worker, one intent at a time: LOAD reads a playlist file
 * and checks its age, EXPAND builds a new playlist from the loaded one plus four string-array
 * resources, and SAVE writes the loaded playlist to a file. Each step records a PlaylistStatus in
 * a field and in shared preferences, so the static getStatus, isLoading, isSaving and isExpanding
 * checks work from other components. Results go out as local broadcasts. The current playlist sits
 * in a static field that EXPAND and SAVE read, so a LOAD or setLoadedPlaylist must come first.
 * CANCEL is handled in onStartCommand on the main thread.
 */
package com.mivorio.dev616728.app618328;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev616728.app618328.Playlist.PlaylistBuilder;
import com.mivorio.dev616728.app618328.Playlist.PlaylistLoader;
import com.mivorio.dev616728.app618328.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio151605_PlaylistManager
    extends IntentService
{
	/**
	 * Action and broadcast names derive from this prefix, and getPrefix returns it unchanged,
	 * trailing dot included.
	 */
	private static final String 	ACTION_BASE = "com.mivorio.dev616728.app618328.Audio151605.PlaylistManager.";
	/**
	 * Drops the final dot, so the preferences file is named after the prefix without it.
	 */
	private static final String		PREFS_NAME = ACTION_BASE.substring(0,  ACTION_BASE.length()-1);
	// Extras use a shorter prefix than actions and broadcasts.
	private static final String 	EXTRA_BASE = "com.mivorio.dev616728.app618328.PlaylistManager.";
	
    /**
     * Commands handled by onHandleIntent; ACTION_CANCEL is acted on earlier, in onStartCommand.
     */
    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
    /**
     * Local broadcasts sent through broadcastManager; PLAYLIST_ERROR and PLAYLIST_NOT_LOADED carry
     * EXTRA_STATUS with the PlaylistStatus name current when sent.
     */
    public static final String PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_ERROR = ACTION_BASE + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    /**
     * Long value; zero or less skips the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    /**
     * Int resource ids of string arrays for EXPAND; each defaults to 0 when absent, and
     * Resources.getStringArray throws NotFoundException for an id that does not exist.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist also replaces it, so it refers to the most recent load or save.
	 */
	private volatile PlaylistLoader 	playlistLoader;	
	private volatile PlaylistBuilder 	playlistExpander;
	private LocalBroadcastManager	broadcastManager;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so later LOAD intents, and EXPAND
	 * intents with a loaded playlist, handled by this instance report cancellation.
	 */
	private volatile boolean		cancelled;
	
	// Latest status; also persisted to shared preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by all instances and outlives a stopped service within the process;
	 * LOAD and EXPAND replace it on success, and EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;	
	
	public Audio151605_PlaylistManager()
	{
		super("Audio151605_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent aimed at this service class.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio151605_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A maximum age of zero accepts saved playlists of any age.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    	return intent;
	}
	
	/**************************************************************************
	 * 
	 * Internal logic
	 * 
	 **************************************************************************/
	
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Returns null whenever no playlist is built; the STALE, NOT_FOUND and ERROR_LOADING paths
        // also record why in status, while the finished-or-failed loader path leaves status
        // unchanged.
        Playlist playlist = null;
        
    	// Kept in the field rather than a local so onStartCommand and onDestroy can cancel this
    	// load.
    	playlistLoader = new PlaylistLoader();
    	
    	if(playlistLoader == null)
    	{
    		return playlist;
    	}

    	try
        {
        	// Time is taken before load, so age is measured from when loading started.
        	long currentTime = System.currentTimeMillis();
        	playlistLoader.load(this, filename);
        	// A loader reporting finished or failed yields null here; onHandleIntent then treats a
        	// finished loader as a cancellation.
        	if(playlistLoader.isFinished() || playlistLoader.isFailed())
        	{
        		return playlist;
        	}
    		
    		// Example: with maxAgeMillis 86,400,000 and a file last modified 25 hours earlier, age
    		// is 90,000,000, which exceeds the limit and marks the result STALE.
    		long age = currentTime - playlistLoader.lastModified;
    		
    		if(maxAgeMillis > 0)
    		{
	    		// A negative age, meaning lastModified is later than the current time, is rejected
	    		// as stale too.
	    		if(age < 0 ||
	    		   age > maxAgeMillis)
	    		{
	    			setStatus(PlaylistStatus.STALE);
	    			return null;
	    		}
    		}

    		playlist = playlistLoader.build(this);
    		setStatus(PlaylistStatus.FRESH);
            // Hand the loaded playlist to the background player service.
            AudioService.onPlaylistLoaded(playlist);
        }

        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so this catch must stay before
            // the general one to record NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        
        catch (IOException ioe)
        {
        	ioe.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
        	return playlist;
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context without a running service; the
     * stored name must match a PlaylistStatus constant because valueOf throws
     * IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
   		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if(prefs != null && prefs.contains("STATUS"))
    	{
    		String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	else
    	{
    		status = PlaylistStatus.UNKNOWN;
    	}
    	return status;
    }
    
    public static String getPrefix()
    {
    	return ACTION_BASE;
    }
    
    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use without running a LOAD.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
		Audio151605_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Posts PLAYLIST_SAVED only on success; a null playlist, a null or empty filename or an
     * IOException all end in ERROR_SAVING plus a PLAYLIST_ERROR broadcast carrying the filename
     * when it is not null.
     */
    private void savePlaylist(Playlist playlist, String savePlaylistFilename)
    {
    	if(playlist != null &&
			savePlaylistFilename != null &&
			!"".equals(savePlaylistFilename))
    	{
    		setStatus(PlaylistStatus.SAVING);
	    	
	    	// Replaces the loader from any earlier load in the shared field; onDestroy leaves it
	    	// alone while status is SAVING.
	    	playlistLoader = new PlaylistLoader(playlist);
	    	
	    	if(playlistLoader == null)
    		{
	    		return;
    		}

	    	try
	    	{
	    		playlistLoader.save(this, savePlaylistFilename);
	        	setStatus(PlaylistStatus.SAVED);
	        	
	        	Intent broadcastIntent = new Intent();
	        	broadcastIntent.setAction(Audio151605_PlaylistManager.PLAYLIST_SAVED);
	        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	broadcastIntent.putExtra(Audio151605_PlaylistManager.EXTRA_FILENAME, savePlaylistFilename);
	        	broadcastManager.sendBroadcast(broadcastIntent);
	        	return;
	    	}
	    	
	    	catch (IOException ioe)
	    	{
	    		ioe.printStackTrace();
	    	}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(savePlaylistFilename, null);
    }

    /**
     * Updates the field that broadcasts in this instance read and persists the name under the key
     * STATUS; commit writes synchronously, so a getStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus updatedStatus)
    {
		status = updatedStatus;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if(prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null)
    		{
    			editor.putString("STATUS", updatedStatus.name());
    			editor.commit();
    		}
    	}
    }

	/**
	 * Sends the current status field, so callers set the final status first; a null filename or id
	 * is left out of the intent rather than added.
	 */
	private void broadcastError(String filename, String playlistID)
	{
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Audio151605_PlaylistManager.PLAYLIST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(Audio151605_PlaylistManager.EXTRA_STATUS, status.name());
    	if(filename != null)
    	{
    		broadcastIntent.putExtra(Audio151605_PlaylistManager.EXTRA_FILENAME, filename);
    	}        	
    	if(playlistID != null)
    	{
    		broadcastIntent.putExtra(Audio151605_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
    	}        	
    	broadcastManager.sendBroadcast(broadcastIntent);
	}
    
    static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper caller)
    {
    	boolean isExpandingPlaylist = false;
    	
    	if(getStatus(caller) == PlaylistStatus.EXPANDING)
        {
    		isExpandingPlaylist = true;
        }

    	return isExpandingPlaylist;
    }
    
    /**
     * Counts EXPANDING as loading; isSaving does the same, so during an expand all three checks
     * return true.
     */
    static boolean isLoading(ContextWrapper caller)
    {
    	boolean isLoadingPlaylist = false;
    	PlaylistStatus status = getStatus(caller);
    	
    	if(status == PlaylistStatus.LOADING ||
    	   status == PlaylistStatus.EXPANDING)
        {
    		isLoadingPlaylist = true;
        }

    	return isLoadingPlaylist;
    }
    
    static boolean isSaving(ContextWrapper caller)
    {
    	boolean isSavingPlaylist = false;
    	PlaylistStatus status = getStatus(caller);
    	
    	if(status == PlaylistStatus.SAVING ||
    	   status == PlaylistStatus.EXPANDING)
        {
    		isSavingPlaylist = true;
        }

    	return isSavingPlaylist;
    }
    
    /**************************************************************************
     * 
     * Android callback overrides
     * 
     **************************************************************************/
    
	@Override
    public void onCreate()
    {
		super.onCreate();
		// Created here because onCreate runs before any intent reaches onStartCommand or
		// onHandleIntent, and every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
    	// A save in progress is left to finish.
    	if(status != PlaylistStatus.SAVING)
    	{
    		if(playlistLoader != null)
    		{
    			if(playlistLoader.isRunning() ||
    			   playlistLoader.isPaused())
    			{
    				playlistLoader.state = LoaderState.CANCELLED;
    			}
    		}
    	}
    		
		// The expander is cancelled whatever the status, including during a save that follows an
		// expand.
		if(playlistExpander != null)
		{
			if(playlistExpander.isPaused() ||
			   playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
        super.onDestroy();
    }


    /**
     * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
     * intents sent together run in the order received.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if(intent != null)
    	{
    		final String action = intent.getAction();
        	if (ACTION_LOAD.equals(action))
        	{
        		setStatus(PlaylistStatus.LOADING);
        		
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default of 1000*60*60*24 = 86,400,000 ms, one day, applies only when the
            	// extra is absent; createLoadIntent sets 0 instead.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            	
            	if(filename == null || "".equals(filename))
            	{
            		// Caller passed in a nonexistent or empty filename.  Give up.
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            		return;
            	}
            	
        		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        		
        		// Report a cancellation if the service, the loader or the expander was cancelled.
        		if(cancelled ||
        		   (playlistLoader != null &&
        			playlistLoader.isFinished()) ||
        		   (playlistExpander != null &&
        			playlistExpander.isCancelled()))
        		{
            		// Because loadPlaylist returns null when the loader reports finished, that
            		// case lands here as CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
        			return;
        		}

            	// EXTRA_STATUS carries whatever status loadPlaylist left, such as STALE or
            	// NOT_FOUND, so receivers can tell the reasons apart.
            	if(playlist == null)
            	{
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(Audio151605_PlaylistManager.PLAYLIST_NOT_LOADED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcastIntent.putExtra(Audio151605_PlaylistManager.EXTRA_STATUS, status.name());
                	broadcastIntent.putExtra(Audio151605_PlaylistManager.EXTRA_FILENAME, filename);
                	broadcastManager.sendBroadcast(broadcastIntent);
            		return;
            	}

            	if(playlist != null)
            	{
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(Audio151605_PlaylistManager.PLAYLIST_LOADED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// Stored before the broadcast so a receiver calling getLoadedPlaylist sees
            		// this playlist.
            		loadedPlaylist = playlist;
                	broadcastIntent.putExtra(Audio151605_PlaylistManager.EXTRA_FILENAME, filename);
                	broadcastIntent.putExtra(Audio151605_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
                	broadcastManager.sendBroadcast(broadcastIntent);
            	}
        	}
        	
        	else if(ACTION_EXPAND.equals(action))
        	{
        		setStatus(PlaylistStatus.EXPANDING);

        		// Taken from the static field, so EXPAND needs a prior successful LOAD or a
        		// setLoadedPlaylist call.
        		Playlist sourcePlaylist = loadedPlaylist;
        		
        		if(sourcePlaylist != null)
        		{
        			boolean saveExpandedPlaylist = false;
        	    	String savePlaylistFilename = null;
        			
        			Playlist expandedPlaylist = null;
        	    	int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	    	int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	    	int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	    	int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	    	savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
        	    	
        			// A null filename passes this test, so a save can be requested with no name;
        			// savePlaylist then reports ERROR_SAVING.
        			if(!"".equals(savePlaylistFilename))
        			{
        				saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        			}
        			
            		// A cancelled service reports CANCELLED_EXPANDING once and stops there.
            		if(cancelled)
            		{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, sourcePlaylist.playlistId);
            			return;
            		}

            		else if(sourcePlaylist != null)
        			{
        				Resources resources = getResources();
        	    		if(resources != null)
        	    		{
        		            playlistExpander = new PlaylistBuilder(sourcePlaylist.playlistId, sourcePlaylist.title);
        		            
        		            if(playlistExpander != null)
        		            {
        		            	// All four ids must name existing string arrays, since each one is
        		            	// looked up here.
        		            	String files[] = resources.getStringArray(filesResourceID);
        		            	String titles[] = resources.getStringArray(titlesResourceID);
        		            	String descs[] = resources.getStringArray(descriptionsResourceID);
        		            	String types[] = resources.getStringArray(trackTypesResourceID);
        		            	    		    	
        		            	// Copies the source playlist's four source fields into the builder
        		            	// before create runs.
        		            	playlistExpander.filesSource = sourcePlaylist.filesSource;
        		            	playlistExpander.descriptionsSource = sourcePlaylist.descriptionsSource;
        		            			
        		            	playlistExpander.titlesSource = sourcePlaylist.titlesSource;
        		            	playlistExpander.trackTypesSource = sourcePlaylist.trackTypesSource;
        		            	
        		            	expandedPlaylist = playlistExpander
        		            					.withArrays(files, titles, descs, types)
        		            					.create();
        		            }
        	    		}  
        			}
        			
            		// Catches a CANCEL that arrived while create was running.
            		if(playlistExpander != null && playlistExpander.isCancelled())
            		{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, sourcePlaylist.playlistId);
            			return;
            		}
        			
        			if(expandedPlaylist != null)
        			{
        				setStatus(PlaylistStatus.EXPANDED);
        				
                        // Hand the playlist to the background player service.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
        			}
        			
        			if(expandedPlaylist != null)
        			{
                		Intent broadcastIntent = new Intent();
                    	broadcastIntent.setAction(Audio151605_PlaylistManager.PLAYLIST_EXPANDED);
                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// The expanded playlist replaces the loaded one before PLAYLIST_EXPANDED
                		// is sent, so a later SAVE or EXPAND uses it.
                		Audio151605_PlaylistManager.loadedPlaylist = expandedPlaylist;
               			broadcastIntent.putExtra(Audio151605_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
               			broadcastManager.sendBroadcast(broadcastIntent);

                    	if(saveExpandedPlaylist)
            			{
                    		// Status then moves from EXPANDED to SAVING to SAVED or ERROR_SAVING,
                    		// and PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
                    		savePlaylist(expandedPlaylist, savePlaylistFilename);
                    		return;
            			}
        			}
        			else
        			{
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, sourcePlaylist.playlistId);
        			}
        		} 
        		else
        		{
                	// There is no loaded playlist to expand.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
               		return;
        		}
        	}
        	
        	else if(ACTION_SAVE.equals(action))
        	{
        		setStatus(PlaylistStatus.SAVING);

        		// May be null if nothing was loaded, in which case savePlaylist reports
        		// ERROR_SAVING.
        		Playlist playlist = loadedPlaylist;
            	String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, savePlaylistFilename);
        	}
        	
        	else if(ACTION_CANCEL.equals(action))
        	{
        		// Cancellation is handled in onStartCommand().
        	}
    	}
    }  	

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach a
     * loader or expander that onHandleIntent is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if(intent != null)
    	{
    		final String action = intent.getAction();
    		if(ACTION_CANCEL.equals(action))
    		{
    			// Set the cancel flag, stop the loader and the expander, then stop the service.
            	cancelled = true;
            	
            	if(playlistLoader != null)
            	{
                	playlistLoader.state = LoaderState.CANCELLED;
            	}

            	if(playlistExpander != null)
            	{
            		playlistExpander.cancel();
            	}
            	
               	// stopSelf() without a start id stops the service even if other intents were
               	// started after this one.
               	stopSelf();
    		}
    	}
    	
    	// The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }	
}
