/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * static helpers such as getStatus can query progress from other components. Results go out as
 * local broadcasts named from MANAGER_PREFIX, carrying filename, playlist id or status extras. The
 * static currentPlaylist is shared state: load and expand replace it, while expand and save read
 * it, so either of those needs a prior load, expand or setCurrentPlaylist. A cancel intent is
 * caught in onStartCommand, which flags cancellation and cancels the active loader or expander
 * while a request is still running.
 */
package com.calvelor.axc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper transient IntentService to load/expand/save/cancel playlists on separate thread
 * provide status and callback 
 */
public class Audio503213_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name below is built from this prefix when the class initialises;
	 * getActionPrefix hands it out so receivers can match those names.
	 */
	private static String MANAGER_PREFIX = "com.calvelor.axc.Audio503213" + ".PlaylistManager.";
	private static final String PREFS_NAME = "com.calvelor.axc.Audio503213.PlaylistManager";
	/**
	 * Static, so the playlist outlives this service instance, which is destroyed once its queue is
	 * empty, and stays reachable through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these and onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String ACTION_LOAD = MANAGER_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = MANAGER_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = MANAGER_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = MANAGER_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = MANAGER_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.calvelor.axc.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.calvelor.axc.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.calvelor.axc.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.calvelor.axc.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvelor.axc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.calvelor.axc.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.calvelor.axc.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvelor.axc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvelor.axc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String BROADCAST_PLAYLIST_SAVED = MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String STATUS = "STATUS";
	private LocalBroadcastManager localBroadcastManager;

	public Audio503213_PlaylistManager()
	{
		super("Audio503213_PlaylistManager");
	}

	/**
	 * Max age 0 means loadPlaylist accepts the file whatever its timestamp. An intent without this
	 * extra would fall back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio503213_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or failed, the file is stale, missing or
	 * unreadable. In the cancelled or failed case no status is set here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader == null)
			return playlist;
		try
		{
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			if(!loader.isCancelled() && !loader.isFailed())
			{
				// Example: maxAge 86,400,000 and a file saved two hours earlier gives diff
				// 7,200,000, so it is fresh. A timestamp later than now gives a negative diff and
				// counts as stale.
				long diff = now - loader.timestamp;
				// a file older than maxAge (when maxAge is positive) is reported as stale
				if(maxAge <= 0 || (diff >= 0 && diff <= maxAge))
				{
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here on the worker thread, before
					// onHandleIntent checks for cancellation or broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch(FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any ContextWrapper without the service running.
	 * Returns UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix()
	{
		return MANAGER_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty or null filename is reported as ERROR_SAVING with an error
	 * broadcast. Otherwise the playlist is wrapped in a loader, which writes the file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
			return;
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so once this returns, getStatus from another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(statusPrefs != null)
		{
			SharedPreferences.Editor statusEditor = statusPrefs.edit();
			if(statusEditor != null)
			{
				statusEditor.putString(key, status.name());
				statusEditor.commit();
			}
		}
	}

	/**
	 * Receivers tell failure kinds apart through the status extra. The filename and id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Fetched before any intent is handled, since every broadcast below goes through it and
		// reaches only receivers in this process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is not marked cancelled, so an in-progress save is
		// left to run.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		String action = intent.getAction();
		String filename;
		if(ACTION_LOAD.equals(action))
		{
			// Set before validation so isLoadingOrExpanding reports true as soon as handling
			// starts.
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if(filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Any cancel flag here (service-wide, loader or an expander from an earlier request)
			// turns the result into CANCELLED_LOADING, even if a playlist was read.
			// currentPlaylist is then left unchanged.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if(playlist != null)
			{
				if(playlist != null)
				{
					Intent bcIntent = new Intent();
					bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on a successful, uncancelled load.
					currentPlaylist = playlist;
					bcIntent.putExtra(EXTRA_FILENAME, filename);
					bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(bcIntent);
				}
			 }
			 else
			 {
				// The status extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart,
				// or LOADING when the loader failed.
				Intent bcIntent = new Intent();
				bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcIntent.putExtra(EXTRA_STATUS, status.name());
				bcIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(bcIntent);
			}
		}
		else if(ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from whatever load, expand or setCurrentPlaylist last stored.
			Playlist basePlaylist = currentPlaylist;
			Playlist expanded = null;
			if(basePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = basePlaylist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs both the extra set to true and a filename other than the empty string.
			// A missing filename still passes this check, and savePlaylist then reports
			// ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			}
			else
			{
				Resources res = getResources();
				if(res != null)
				{
					// The expander is kept in a field so onStartCommand and onDestroy can cancel
					// it. It copies the base playlist's folder, modes and owner so the expanded
					// playlist keeps them.
					expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
					String[] urls = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					expander.folder = basePlaylist.folder;
					expander.expansionMode = basePlaylist.expansionMode;
					expander.shuffleMode = basePlaylist.shuffleMode;
					expander.repeatMode = basePlaylist.repeatMode;
					expander.ownerClassName = basePlaylist.ownerClassName;
					expanded = expander.expand(urls, titles, descriptions, trackTypes).build();
				}
			}

			// A cancel that arrived during expansion discards the result before currentPlaylist is
			// touched.
			if(expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if(expanded != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified first. Then currentPlaylist becomes the expanded
				// playlist and is broadcast. Only after that is it optionally saved.
				AudioService.onPlaylistExpanded(expanded);
				if(expanded != null)
				{
					Intent bcIntent = new Intent();
					bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					bcIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					localBroadcastManager.sendBroadcast(bcIntent);
				}
				// The save runs on the same thread, so status moves from EXPANDED to SAVING and
				// then to SAVED or ERROR_SAVING.
				if(save)
					savePlaylist(expanded, filename);
			}
			 else
			 {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if(ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds at this moment.
			savePlaylist(Audio503213_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if(ACTION_CANCEL.equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread, so a cancel takes effect while onHandleIntent is
		// busy. The flag stays set for the rest of this instance, so a load or expand it handles
		// afterwards is reported as cancelled.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if(expander != null)
			{
				expander.cancel();
			}
			stopSelf();
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it when
        // it reaches the front of the queue.
        return super.onStartCommand(intent, flags, startId);
	}
}
