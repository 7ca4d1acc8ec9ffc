/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to in-process receivers through local broadcasts. onHandleIntent dispatches
 * each action to loadPlaylist, the expansion step or savePlaylist. Each path records its progress
 * with setStatus, which sets the field and also writes the status name to private
 * SharedPreferences, so the static getStatus helpers can read it from any component. A successful
 * load or expansion becomes the static currentPlaylist, which a later expand or save uses as its
 * source, so one of them must run first. Cancel intents are handled in onStartCommand on the main
 * thread, which flags the loader or expander while the worker is still busy with earlier work.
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

public class Audio503219_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix returns it so
     * receivers can match those names; extras use their own, separate prefix.
     */
    private static final String MANAGER_PREFIX = "com.calvelor.axc.Audio503219.PlaylistManager.";

    private static final String INTENT_PREFIX        = MANAGER_PREFIX;
    private static final String ACTION_PREFIX        = INTENT_PREFIX + "action.";
    private static final String EXTRA_PREFIX         = "com.calvelor.axc.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX     = INTENT_PREFIX + "broadcast.";

    private static final String ACTION_LOAD          = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND        = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE          = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL        = ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_FILENAME                   = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID                = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID               = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID              = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID         = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING       = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS          = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                     = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PLAYLIST_SAVED         = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED        = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED    = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED      = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR                  = BROADCAST_PREFIX + "ERROR";

    /**
     * Static so the playlist outlives one service instance and getCurrentPlaylist works without a
     * service reference; it changes only after a successful load or expansion, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status; the broadcast helpers put its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read or change these on the main thread while
     * onHandleIntent replaces and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent; once true it stays true for the rest of this service instance,
     * so later loads and expansions report cancellation.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return MANAGER_PREFIX;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values are written by saveStatus
     * with name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.calvelor.axc.Audio503219.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus call of any
     * instance, even one that has already stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio503219_PlaylistManager() {
        super("Audio503219_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this service; only the file name and the maximum age are
     * set.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio503219_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 loads the playlist regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager reach only receivers registered in the same
        // process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress its loader is not marked cancelled here, so stopping the
        // service does not flag the save; any pending or running expansion is cancelled in every
        // case.
        if (status != PlaylistStatus.SAVING) {
            if (    (playlistLoader != null) &&
                    (playlistLoader.isPending() ||
                    playlistLoader.isRunning())) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is one day (86,400,000 ms); createLoadIntent
                // always sets 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name never reaches loadPlaylist; the error broadcast then
                // carries ERROR_LOADING and no file name extra.
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just before a cancel is dropped and currentPlaylist stays unchanged.
                    if (cancelled ||
                            (playlistLoader != null) && (playlistLoader.isCancelled()) ||
                            (playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadedPlaylist!= null) {
                        broadcastPlaylistLoaded(loadedPlaylist, fileName);
                    } else {
                        // A null result means stale, missing or unreadable; the not-loaded
                        // broadcast carries the status name that loadPlaylist left behind so
                        // receivers can tell which.
                        broadcastPlaylistNotLoaded(fileName);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from a previous load or expansion; with none, it
                // reports ERROR_EXPANDING without a playlist id.
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is captured up front so every error broadcast below names the source
                    // playlist.
                    final String playlistId = sourcePlaylist.id;
                    Playlist expandedPlaylist = null;

                    // Callers must supply all four string-array resource ids; the arrays are read
                    // below and passed together to expand.
                    final int expandFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int expandTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int expandDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int expandTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a file name other than empty; a null name
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is kept in the field so a cancel intent or onDestroy
                            // can reach it during expansion.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                final String[] playlistFiles = resources.getStringArray(expandFilesResId);
                                final String[] playlistTitles = resources.getStringArray(expandTitlesResId);
                                final String[] playlistDescriptions = resources.getStringArray(expandDescriptionsResId);
                                final String[] playlistTrackTypes = resources.getStringArray(expandTrackTypesResId);

                                // Copying these settings makes the expanded playlist keep the
                                // folder, the three modes and the owner class of its source.
                                playlistExpander.folder = sourcePlaylist.folder;
                                playlistExpander.expansionMode = sourcePlaylist.expansionMode;
                                playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                                playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                                playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;

                                expandedPlaylist =
                                        playlistExpander.
                                                expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).
                                                build();
                            }
                        }
                    }
                    // A cancel during expansion wins over any result, so a cancelled expansion is
                    // neither published nor saved.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Status moves to EXPANDED before AudioService and the receivers are told;
                        // an optional save then moves it on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if nothing was loaded or expanded yet,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, which is how a cancel reaches
        // work already running on the worker thread; the intent is still queued and later ignored
        // by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the expander again if it
                // is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing or reading
     * throws; in the last three cases status names the reason.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilli) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before opening, so the time spent reading the file does not
                // add to the playlist's age.
                final long now = System.currentTimeMillis();

                playlistLoader.open(this, fileName);

                if (    (playlistLoader != null) &&
                        (playlistLoader.isCancelled()) ||
                        (playlistLoader.isFailed())) {
                    return null;
                }

                // Example: with the one-day default, a timestamp 90,000,000 ms old gives an age
                // above 86,400,000 and the load is reported STALE; a timestamp in the future gives
                // a negative age and is stale too.
                final long age = now - playlistLoader.timestamp;
                if ((maxAgeMilli > 0) && ((age < 0) || (age > maxAgeMilli))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Status becomes FRESH only after createPlaylist returns, and AudioService is told
                // before onHandleIntent broadcasts the result.
                playlist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Checks for a playlist first, then for a name; both failures report ERROR_SAVING with the
     * given file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else if ((fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The saver replaces the loader field, so a cancel intent or onDestroy acts on this
            // save instead of an earlier load.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            } else {
                try {
                    playlistLoader.save(this, fileName);

                    setStatus(PlaylistStatus.SAVED);

                    // SAVED is recorded before the broadcast, so receivers that call getStatus see
                    // the final state.
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist get
            // the playlist this broadcast announces.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String playlistFileName) {
        final Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        localBroadcastManager.sendBroadcast(notLoadedIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * File name and playlist id are added only when known; the status extra is always present and
     * identifies which step failed.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
       localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The field is set first, so broadcasts sent after this call carry the new status even while
     * the preference write is still running.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences("com.calvelor.axc.Audio503219.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so the new status is stored before this method
                // returns and getStatus in other components sees it.
                editor.commit();
            }
        }
    }
}
