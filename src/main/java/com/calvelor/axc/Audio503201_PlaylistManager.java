/*
 * Runs playlist load, expand and save requests one at a time on a background worker, driven by
 * intent actions, and reports each outcome through local broadcasts. Progress is recorded as a
 * PlaylistStatus both in a field and in a private preferences file, so the static query methods
 * can read it from any component without binding to the service. The loaded or expanded playlist
 * is kept in a static field shared across the process, and EXPAND and SAVE take it as their input.
 * A CANCEL intent is acted on before the queue and flags the active loader or expander.
 */
package com.calvelor.axc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio503201_PlaylistManager extends IntentService {

	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
	 * hence volatile. It is replaced by each load and each save, so it refers to the most recent
	 * one.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Shared by the whole process: set by setCurrentPlaylist and by the loaded and expanded
	 * broadcasts, and read as the input for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never reset in this class, so later requests handled by the same
	 * instance see it too.
	 */
	private volatile boolean cancelled = false;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio503201_PlaylistManager() {
		super("Audio503201_PlaylistManager");
	}

	/**
	 * Reads the status persisted by putStatus and returns UNKNOWN when nothing has been stored
	 * yet. A stored name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus mgrStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences srvPrefs = cw.getSharedPreferences("com.calvelor.axc.Audio503201.PlaylistManager", MODE_PRIVATE);
		if(srvPrefs != null && srvPrefs.contains("STATUS"))
			mgrStatus = PlaylistStatus.valueOf(srvPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return mgrStatus;
	}

	public static String getActionPrefix() {
		return "com.calvelor.axc.Audio503201.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, so they reflect the last
	 * setStatus even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		boolean expand = false;
		PlaylistStatus mgrStatus = readStatus(cw);
		if(mgrStatus == PlaylistStatus.EXPANDING)
			expand = true;
		return expand;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean busy = false;
		PlaylistStatus mgrStatus = readStatus(cw);
		if(mgrStatus == PlaylistStatus.LOADING || mgrStatus == PlaylistStatus.EXPANDING)
			busy = true;
		return busy;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean busy = false;
		PlaylistStatus mgrStatus = readStatus(cw);
		if(mgrStatus == PlaylistStatus.SAVING || mgrStatus == PlaylistStatus.EXPANDING)
			busy = true;
		return busy;
	}

	/**
	 * A max age of 0 disables the freshness check in loadPlaylist, so the file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.calvelor.axc.Audio503201.PlaylistManager.action.LOAD", null, context, Audio503201_PlaylistManager.class);
		intent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.calvelor.axc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so CANCEL can
	 * stop work already in progress on the worker. The CANCEL intent is still passed to super and
	 * queued, but onHandleIntent ignores that action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.calvelor.axc.Audio503201.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		long maxAgeMillis;
		if (intent != null) {
			final String action = intent.getAction();
			if("com.calvelor.axc.Audio503201.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME");
				// Without the extra, files older than one day are treated as stale;
				// createLoadIntent always passes 0 instead.
				maxAgeMillis = intent.getLongExtra("com.calvelor.axc.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if(filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a result, so even a loaded playlist is not broadcast
					// once any cancel flag is set. When the loader fails without being cancelled,
					// loadedPlaylist is null and the status is still LOADING, so
					// PLAYLIST_NOT_LOADED carries LOADING.
					if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(loadedPlaylist != null) {
						broadcastPlaylistLoaded(loadedPlaylist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if("com.calvelor.axc.Audio503201.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist was last published through currentPlaylist; without
				// one the request ends in ERROR_EXPANDING with no id.
				Playlist unexpandedPlaylist = currentPlaylist;
				if(unexpandedPlaylist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = unexpandedPlaylist.id;
					// Each resource id falls back to 0 when its extra is absent.
					int filesResId = intent.getIntExtra("com.calvelor.axc.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.calvelor.axc.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.calvelor.axc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.calvelor.axc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveAsFilename = intent.getStringExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because it is not equal to the empty
					// string; savePlaylist then rejects it and reports ERROR_SAVING.
					boolean savePlaylist = (!"".equals(saveAsFilename) && intent.getBooleanExtra("com.calvelor.axc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if(unexpandedPlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if(expander != null) {
								String[] fileUrls = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypeDescriptors = res.getStringArray(trackTypesResId);
								// carry the playlist's own properties over to the expanded copy
								expander.folder = unexpandedPlaylist.folder;
								expander.expansionMode = unexpandedPlaylist.expansionMode;
								expander.shuffleMode = unexpandedPlaylist.shuffleMode;
								expander.repeatMode = unexpandedPlaylist.repeatMode;
								expander.ownerClassName = unexpandedPlaylist.ownerClassName;
								expandedPlaylist = expander
									.expand(
										fileUrls, titles, descriptions, trackTypeDescriptors)
									.build();
							}
						}
					}
					// Cancellation is checked before the result, so an expansion stopped part-way
					// is reported as CANCELLED_EXPANDING rather than published.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						// Status, AudioService and listeners are updated before saving.
						// broadcastPlaylistExpanded also makes the expanded copy the current
						// playlist, and the optional save then moves the status on to SAVING and
						// then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if(savePlaylist) {
							savePlaylist(expandedPlaylist, saveAsFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.calvelor.axc.Audio503201.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or an empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				Playlist playlist = currentPlaylist;
				filename = intent.getStringExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING; otherwise a pending or running load
		// is marked CANCELLED.
		if(status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if(expander != null
				&& (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before open, so age is measured from when the request started.
				// Example: with maxAgeMillis 86,400,000 and a file stamped 7,200,000 ms before
				// now, age is 7,200,000 and the playlist is FRESH. A timestamp later than now
				// gives a negative age and STALE, unless maxAgeMillis is 0 or less.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed open sets no status here and returns null, leaving the
				// caller to decide what to report.
				if(!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					if(maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						loadedPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else // playlist is too old
						setStatus(PlaylistStatus.STALE);
				}
			} catch(FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for the save, so a CANCEL during the save marks this
			// object instead of an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for invalid input and for a failed write, because the success path returns
		// early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences srvPrefs = getSharedPreferences("com.calvelor.axc.Audio503201.PlaylistManager", MODE_PRIVATE);
		if(srvPrefs != null) {
			SharedPreferences.Editor srvPrefsEditor = srvPrefs.edit();
			if(srvPrefsEditor != null) {
				srvPrefsEditor.putString(key, value.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as setStatus returns.
				srvPrefsEditor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.calvelor.axc.Audio503201.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is published to currentPlaylist before the broadcast is sent, so a
			// receiver can read it through getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.calvelor.axc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.calvelor.axc.Audio503201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell STALE, NOT_FOUND and LOADING apart.
		intent.putExtra("com.calvelor.axc.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.calvelor.axc.Audio503201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra("com.calvelor.axc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.calvelor.axc.Audio503201.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Each failure is reported with the status set just before it; filename and playlist id are
	 * added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.calvelor.axc.Audio503201.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvelor.axc.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			intent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			intent.putExtra("com.calvelor.axc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}
}
