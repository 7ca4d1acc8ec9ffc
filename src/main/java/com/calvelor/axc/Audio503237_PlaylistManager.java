package com.calvelor.axc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Status is written both to a field and to private preferences, so other components can query it
 * through the static is* methods without binding to the service.
 */
public class Audio503237_PlaylistManager
    extends IntentService
{
  /**
   * This is static, so it is shared across service instances and keeps its value after the service
   * is destroyed, for as long as the process lives.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio503237_PlaylistManager()
  {
    super("Audio503237_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.calvelor.axc.Audio503237.PlaylistManager.action.LOAD", null, context, Audio503237_PlaylistManager.class);
    intent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", filename);
    // A maximum age of 0 turns the age check off, so playlists loaded through this intent are
    // never STALE. The one-day default in onHandleIntent applies only when this extra is absent.
    intent.putExtra("com.calvelor.axc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist loadedPlaylist = null;
    if (this.playlistLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        long now = System.currentTimeMillis();
        this.playlistLoader.open(this, filename);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          // For example, with a timestamp 90000000 ms before now and a maximum of 86400000, the
          // age exceeds the maximum and the result is STALE. A timestamp after now gives a
          // negative age, which is also STALE.
          long age = now - this.playlistLoader.timestamp;
          // a positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return loadedPlaylist;
          }
          loadedPlaylist = this.playlistLoader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(loadedPlaylist);
        }
        // When the loader is cancelled or failed, this returns null without changing the status,
        // so it stays LOADING until onHandleIntent reports the outcome.
        return loadedPlaylist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return loadedPlaylist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper cw)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences("com.calvelor.axc.Audio503237.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      // valueOf throws if the stored name matches no constant, so renaming or removing a
      // PlaylistStatus constant breaks status values already saved on the device.
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    return "com.calvelor.axc.Audio503237.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename skips saving and reports ERROR_SAVING with
    // whatever filename was given.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null) {
        return;
      }
      try
      {
        this.playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatusPref("STATUS", newStatus);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.calvelor.axc.Audio503237.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", filename);
    this.broadcaster.sendBroadcast(intent);
  }
  
  private void saveStatusPref(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.calvelor.axc.Audio503237.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the status is stored by the time
        // setStatus returns.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.calvelor.axc.Audio503237.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The broadcast carries the current status field, so every caller must call setStatus before
    // broadcastError or receivers get the previous status.
    intent.putExtra("com.calvelor.axc.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.calvelor.axc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper cw)
  {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast helpers depend on this being set, so they can only be used after onCreate.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is saving is left running, so a save started before destruction is not marked
    // cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning()))) {
      this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.calvelor.axc.Audio503237.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = intent.getLongExtra("com.calvelor.axc.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
      // cancelled is set from onStartCommand on another thread, which is why it and the loader
      // fields are volatile.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (loadedPlaylist != null)
      {
        if (loadedPlaylist != null)
        {
          Intent playlistLoadedIntent = new Intent();
          playlistLoadedIntent.setAction("com.calvelor.axc.Audio503237.PlaylistManager.broadcast.PLAYLIST_LOADED");
          playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist already
          // see the loaded playlist.
          currentPlaylist = loadedPlaylist;
          playlistLoadedIntent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", filename);
          playlistLoadedIntent.putExtra("com.calvelor.axc.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcaster.sendBroadcast(playlistLoadedIntent);
        }
        return;
      }
      Intent playlistNotLoadedIntent = new Intent();
      playlistNotLoadedIntent.setAction("com.calvelor.axc.Audio503237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      playlistNotLoadedIntent.putExtra("com.calvelor.axc.PlaylistManager.extra.STATUS", this.status.name());
      playlistNotLoadedIntent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", filename);
      this.broadcaster.sendBroadcast(playlistNotLoadedIntent);
      return;
    }
    if ("com.calvelor.axc.Audio503237.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist unexpandedPlaylist = currentPlaylist;
      if (unexpandedPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = unexpandedPlaylist.id;
      boolean saveAfterExpanding = false;
      // All four resource ids must be supplied, because 0 is not a valid resource id for
      // getStringArray.
      int filesResId = intent.getIntExtra("com.calvelor.axc.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.calvelor.axc.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.calvelor.axc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.calvelor.axc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String saveAsFilename = intent.getStringExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME");
      // A null filename passes the empty-string test, so saving can still be requested.
      // savePlaylist then reports ERROR_SAVING.
      if ((!"".equals(saveAsFilename)) && (intent.getBooleanExtra("com.calvelor.axc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expandedPlaylist;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, unexpandedPlaylist.id);
        expandedPlaylist = null;
        return;
      }
      else if (unexpandedPlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
          if (this.playlistExpander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.playlistExpander.folder = unexpandedPlaylist.folder;
            this.playlistExpander.expansionMode = unexpandedPlaylist.expansionMode;
            this.playlistExpander.shuffleMode = unexpandedPlaylist.shuffleMode;
            this.playlistExpander.repeatMode = unexpandedPlaylist.repeatMode;
            this.playlistExpander.ownerClassName = unexpandedPlaylist.ownerClassName;
            expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      else
      {
        expandedPlaylist = null;
      }
      // A cancel during expansion wins over a built result, so a cancelled expansion never
      // replaces currentPlaylist.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent playlistExpandedIntent = new Intent();
          playlistExpandedIntent.setAction("com.calvelor.axc.Audio503237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          playlistExpandedIntent.putExtra("com.calvelor.axc.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcaster.sendBroadcast(playlistExpandedIntent);
        }
        if (saveAfterExpanding)
        {
          savePlaylist(expandedPlaylist, saveAsFilename);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.calvelor.axc.Audio503237.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.calvelor.axc.Audio503237.PlaylistManager.action.CANCEL".equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is acted on here, on the main thread, because onHandleIntent runs queued intents one
    // at a time, and a cancel would otherwise wait behind the very load or expand it is meant to
    // stop. The intent is still passed to super, so it is queued and later reaches onHandleIntent,
    // where it does nothing.
    if ((intent != null) && ("com.calvelor.axc.Audio503237.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
