/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, chosen by the
 * action string of each incoming intent, and reports each outcome through local broadcasts. A
 * loaded or expanded playlist is kept in a static field, so later EXPAND and SAVE intents and
 * other classes using the static accessors all work on the same object. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, which the static
 * readStatus helpers read back without a service instance. A CANCEL intent is caught before it is
 * queued, so it can stop a job that is already running.
 */
package com.mivorio.dev616728.app618328;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs on one worker thread and handles queued intents in
 * order, while onStartCommand and onDestroy run on the main thread; the volatile fields below are
 * shared between those two threads.
 */
public class Audio151639_PlaylistManager extends IntentService
{
  /**
   * Loader of the current load or save job, held in a field so onStartCommand and onDestroy can
   * mark it cancelled from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * Builder of the current expand job; calling cancel() on it is how a running expansion is
   * stopped.
   */
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Last value passed to setStatus; broadcastError and the not-loaded broadcast send its name, so
   * it must be set before either is sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set by a CANCEL intent; nothing here clears it, so it stays true for the rest of this
   * instance's life.
   */
  private volatile boolean cancelled;

  /**
   * Set in onCreate; every result broadcast goes through it, so broadcasts stay inside the app
   * process.
   */
  private LocalBroadcastManager broadcaster;

  /**
   * Static, so it outlives a single service instance: a LOAD stores its result here, and later
   * EXPAND and SAVE intents start from it.
   */
  private static Playlist loadedPlaylist = null;

  public Audio151639_PlaylistManager()
  {
    super("Audio151639_PlaylistManager");
  }

  /**
   * Builds the LOAD intent to pass to startService; without the explicit max age extra,
   * onHandleIntent would fall back to a one-day limit.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev616728.app618328.Audio151639.PlaylistManager.action.LOAD", null, context, Audio151639_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME", filename);
    // a max age of zero accepts a saved playlist of any age
    intent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static void setLoadedPlaylist(Playlist loadedPlaylist){
    Audio151639_PlaylistManager.loadedPlaylist = loadedPlaylist;
  }

  static Playlist getLoadedPlaylist(){
    return loadedPlaylist;
  }

  /**
   * Writes the playlist through a PlaylistLoader that wraps it and broadcasts PLAYLIST_SAVED with
   * the filename on success; a null playlist, a null or empty filename, or an IOException sets
   * ERROR_SAVING and sends the error broadcast instead.
   */
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    if ((playlist == null)||(filename == null)||("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Storing the loader in the field lets onDestroy see it; onDestroy leaves it alone while the
    // status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader != null)
    {
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev616728.app618328.Audio151639.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
      }
    }
  }

  /**
   * Stores the enum name under STATUS with commit(), which writes synchronously, so a readStatus
   * call made right after this one sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences pref = this.getSharedPreferences("com.mivorio.dev616728.app618328.Audio151639.PlaylistManager", MODE_PRIVATE);
    if (pref != null)
    {
      SharedPreferences.Editor ed = pref.edit();
      if (ed != null)
      {
        ed.putString("STATUS", newStatus.name());
        ed.commit();
      }
    }
  }

  /**
   * The status name sent here tells receivers which step failed or was cancelled; filename and
   * playlistId are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev616728.app618328.Audio151639.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
    {
      broadcast.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null)
    {
      broadcast.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(broadcast);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any intent is handled, because every result path sends through
    // broadcaster.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING the loader is left alone; otherwise a paused or running loader or
    // builder is cancelled so its work stops when the service ends.
    if ((status != PlaylistStatus.SAVING)&&(loader != null)&&((loader.isPaused())||(loader.isRunning())))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null)&&((expander.isPaused())||(expander.isRunning())))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a CANCEL reaches the running
    // job here instead of waiting behind it in the worker queue.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev616728.app618328.Audio151639.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The superclass queues the intent for onHandleIntent, where a CANCEL does nothing further.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Loads the file and builds a playlist only if its last-modified time lies within
   * maxAgeMillisecs of the start time. For example, with a max age of 86400000, a file modified
   * 1000 ms before timeRef gives an age of 1000: the playlist is built, the status becomes FRESH
   * and AudioService is notified. A file modified two days earlier becomes STALE and null is
   * returned. A max age of zero or less skips the check.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist ret = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before load so that the loading time does not count toward the age.
        long timeRef = System.currentTimeMillis();
        loader.load(this, filename);
        // A loader that reports finished or failed after load yields no playlist and leaves the
        // status unchanged.
        if ((loader.isFinished())||(loader.isFailed()))
        {
          ret = null;
        }
        else
        {
          long age = timeRef - loader.lastModified;
          // A negative age, meaning lastModified is later than timeRef, fails the check whenever a
          // positive max age is set.
          if ((maxAgeMillisecs <= 0L)||((age >= 0L)&&(age <= maxAgeMillisecs)))
          {
            ret = loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(ret);
          }
          else
          {
            ret = null;
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // A missing file gets its own NOT_FOUND status, which the PLAYLIST_NOT_LOADED broadcast
        // carries apart from read errors.
        setStatus(PlaylistStatus.NOT_FOUND);
        ret = null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        ret = null;
      }
    }
    return ret;
  }

  /**
   * Returns the status last committed by any instance, or UNKNOWN if none has been stored; a
   * stored name that is not a PlaylistStatus constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx)
  {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = ctx.getSharedPreferences("com.mivorio.dev616728.app618328.Audio151639.PlaylistManager", MODE_PRIVATE);
    if ((pref != null)&&(pref.contains("STATUS")))
    {
      ret = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      
    }
    return ret;
  }

  static boolean isExpanding(ContextWrapper ctx)
  {
    return (readStatus(ctx) == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = readStatus(ctx);
    return ((status == PlaylistStatus.SAVING)||(status == PlaylistStatus.EXPANDING));
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = readStatus(ctx);
    return ((status == PlaylistStatus.LOADING)||(status == PlaylistStatus.EXPANDING));
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.mivorio.dev616728.app618328.Audio151639.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is committed first so isLoadingOrExpanding reports true while the load runs.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME");
        // The one-day default applies only when the extra is absent; createLoadIntent always sets
        // zero.
        long maxAge = intent.getLongExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null)&&(!"".equals(filename)))
        {
          Playlist playlist = this.loadPlaylist(filename, maxAge);
          // Checked after the load because a CANCEL can arrive while loadPlaylist runs; the cancel
          // flag, a finished loader or a cancelled builder each lead to CANCELLED_LOADING and an
          // error broadcast instead of a result.
          if ((cancelled)||((loader != null)&&(loader.isFinished()))||((expander != null)&&(expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
            return;
          }
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev616728.app618328.Audio151639.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // The playlist is stored before the broadcast is sent, so receivers that call
              // getLoadedPlaylist see it.
              loadedPlaylist = playlist;
              broadcast.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME", filename);
              broadcast.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
              broadcaster.sendBroadcast(broadcast);
            }
          }
          else
          {
            // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
            // or still LOADING after a failed loader.
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev616728.app618328.Audio151639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcast);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
        }
      }
      else if ("com.mivorio.dev616728.app618328.Audio151639.PlaylistManager.action.EXPAND".equals(action))
      {
        // Works on loadedPlaylist, so a LOAD or setLoadedPlaylist must come first; with nothing
        // stored, the job ends in ERROR_EXPANDING and an error broadcast with no ids.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = loadedPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.playlistId;
          Playlist expPlaylist = null;
          int filesResId = intent.getIntExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descrResId = intent.getIntExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesResId = intent.getIntExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String expFilename = intent.getStringExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME");
          // Needs the flag and a filename other than the empty string; a null filename passes this
          // test, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfter = (!"".equals(expFilename))&&(intent.getBooleanExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlist.playlistId);
            return;
          }
          else if (playlist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // The builder keeps the original id and title and copies its description and source
              // fields, then creates a new playlist from the four resource string arrays.
              expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.title);
              if (expander != null)
              {
                String[] exp_files = res.getStringArray(filesResId);
                String[] exp_titles = res.getStringArray(titlesResId);
                String[] exp_descr = res.getStringArray(descrResId);
                String[] exp_types = res.getStringArray(typesResId);
                expander.description = playlist.description;
                expander.filesSource = playlist.filesSource;
                expander.descriptionsSource = playlist.descriptionsSource;
                expander.titlesSource = playlist.titlesSource;
                expPlaylist = expander.withArrays(exp_files, exp_titles, exp_descr, exp_types).create();
              }
            }
          }
          // Checked after create() returns, because onStartCommand may have cancelled the builder
          // during the build.
          if ((expander != null)&&(expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
          }
          if (expPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the broadcast is sent and before loadedPlaylist is
            // replaced.
            AudioService.onPlaylistExpanded(expPlaylist);
            if (expPlaylist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev616728.app618328.Audio151639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // Replacing the static playlist means a later SAVE writes the expanded version.
              loadedPlaylist = expPlaylist;
              broadcast.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.PLAYLIST_ID", expPlaylist.playlistId);
              broadcaster.sendBroadcast(broadcast);
            }
            // The save runs on the same worker thread after the EXPANDED broadcast, moving the
            // status on to SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfter)
            {
              savePlaylist(expPlaylist, expFilename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev616728.app618328.Audio151639.PlaylistManager.action.SAVE".equals(action))
      {
        // Writes whatever loadedPlaylist holds at this point; savePlaylist reports an error if it
        // is null.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = loadedPlaylist;
        String filename = intent.getStringExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME");
        this.savePlaylist(playlist, filename);
      }
      else if ("com.mivorio.dev616728.app618328.Audio151639.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Matches the start of the action and broadcast names used here, but not the extra keys, which
   * lack the Audio151639 part.
   */
  public static String getKeyPrefix()
  {
    return "com.mivorio.dev616728.app618328.Audio151639.PlaylistManager.";
  }
}
