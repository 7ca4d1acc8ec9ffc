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

/** Intent service to load, expand and save playlist JSON files.
 */
public class Audio503242_PlaylistManager extends IntentService {
    /**
     * This yields "com.calvelor.axc.Audio503242.PlaylistManager.", which prefixes every action and
     * broadcast constant below. The extra keys use a different prefix and do not match it.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_STRING_PREFIX + "PlaylistManager.";
    }

    public Audio503242_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audio503242_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Status is read from shared preferences so other components can query it with only a
     * ContextWrapper. The stored value outlives the service, so a process killed mid-job leaves
     * the last status, e.g. EXPANDING, in place.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(
                PLAYLIST_MANAGER_STRING_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name. The "STATUS" key must match the one setStatus writes.
                result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so broadcastManager is set
        // before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // tell the loader to stop if it is still working
        if (status != PlaylistStatus.SAVING && loaderTask != null && (loaderTask.isPending() ||
                loaderTask.isRunning())) {
            loaderTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expanderTask != null && (expanderTask.isPending() || expanderTask.isRunning())) {
            expanderTask.cancel(); // abort the expander task
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // CANCEL is acted on here because onStartCommand runs on the main thread while
                // onHandleIntent handles one intent at a time on the worker thread. A cancel
                // queued behind a running LOAD or EXPAND would otherwise reach the worker only
                // after that job had finished.
                cancelled = true;
                if (loaderTask != null) {
                    loaderTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expanderTask != null) {
                    expanderTask.cancel(); // cancel the expander task
                }
                // The CANCEL intent is still queued, and onHandleIntent ignores it.
                stopSelf(); // onDestroy will still run
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** handle intents according to their action type
     *
     * @param intent an Intent with an action type of LOAD or EXPAND or SAVE
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // One day applies only when the intent has no max-age extra at all.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (intent.hasExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS)) {
                    maxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
                            maxAgeMillis);
                }
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedList = loadPlaylist(filename, maxAgeMillis);
                    // A cancel takes precedence over the load result, even when a playlist was
                    // loaded.
                    if (cancelled || (loaderTask != null && loaderTask.isCancelled()) ||
                            (expanderTask != null && expanderTask.isCancelled())) {
                        // cancelled loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The error broadcast carries the filename but no playlist id, since no
                        // playlist was loaded.
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (loadedList == null) {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(
                                    PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                            // apart.
                            playlistNotLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS,
                                    status.name());
                            playlistNotLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME,
                                    filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        } else {
                            if (loadedList != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(
                                        PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = loadedList;
                                playlistLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                                        loadedList.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedList = getCurrentPlaylist(); // expand the current playlist
                if (loadedList == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither a filename nor an id is available here, so the error broadcast
                    // carries only the status.
                    sendErrorBroadcast(null, null);
                    return;
                }
                // resource ids of the string arrays to expand from
                Playlist expandedList = null;
                String playlistId = loadedList != null ? loadedList.id : null;
                // Every resource id extra defaults to 0. That is not a valid resource id, so
                // getStringArray below throws Resources.NotFoundException unless all four extras
                // are supplied.
                int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID,
                        0);
                String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // A null filename passes this check. savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING,
                        false);
                if (cancelled) {
                    // cancelled expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, loadedList != null ? loadedList.id : null);
                    return;
                } else if (loadedList != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // initialize the expander task for the current playlist
                        expanderTask = new Playlist.PlaylistExpander(loadedList.id, loadedList.title);
                        if (expanderTask != null) {
                            // get string resources
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // copy the playlist's properties onto the expander
                            expanderTask.folder = loadedList.folder;
                            expanderTask.expansionMode = loadedList.expansionMode;
                            expanderTask.shuffleMode = loadedList.shuffleMode;
                            expanderTask.repeatMode = loadedList.repeatMode;
                            expanderTask.ownerClassName = loadedList.ownerClassName;
                            // expand
                            expandedList = expanderTask.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Cancellation is checked after expand so a cancelled run is reported as
                // CANCELLED_EXPANDING rather than as an error.
                if (expanderTask != null && expanderTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (expandedList != null) {
                    // The status is stored and AudioService is updated before the broadcast.
                    // Receivers that call isExpanding or getCurrentPlaylist then see the finished
                    // state.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedList);
                    if (expandedList != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(
                                PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedList;
                        playlistExpandedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                                expandedList.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedList, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A missing current playlist or filename ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME)); // save the current playlist
            } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand method instead
            }
        }
    }

    /** Loads a Playlist from a file using PlaylistLoader.
     * @param filename the playlist to load
     * @param maxAgeMillis the maximum age of the loaded data, or 0 for no limit
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long now;
        Playlist loadedList = null;
        loaderTask = new Playlist.PlaylistLoader();
        if (loaderTask != null) {
            try {
                now = System.currentTimeMillis();
                loaderTask.open(this, filename);
                // This returns without setting a status. The NOT_LOADED broadcast then still
                // reports LOADING.
                if (loaderTask.isCancelled() || loaderTask.isFailed()) {
                    return null;
                }
                // The time is read before open, so time spent opening does not count toward the
                // age. For example, timestamp 1,000 and now 86,402,000 give an age of 86,401,000,
                // which is over one day (86,400,000) and so STALE. A negative age means a
                // timestamp later than now, and that is also treated as stale.
                long cacheAge = now - loaderTask.timestamp;
                // A maxAgeMillis of zero or below turns off the age check. createLoadIntent passes
                // 0 for that reason.
                if (maxAgeMillis > 0L) {
                    if (cacheAge < 0L || cacheAge > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                loadedList = loaderTask.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedList);
            } catch (FileNotFoundException fileNotFoundEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedList;
    }

    /** Gets the playlist currently held by this PlaylistManager.
     * @return the currentPlaylist with the selected audio stream.
     */
    static Playlist getCurrentPlaylist() {
        // The playlist is static so it survives the service being destroyed after its queue
        // drains. It is shared by all instances in the process.
        return currentPlaylist;
    }

    /** Sets the current playlist from outside of the Intent service.
     * @param playlist the playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Creates an Intent to load a playlist into AudioService.
     * @param context the calling context
     * @param filename the name of the playlist file to load
     * @return an Intent that will load the playlist using PlaylistManager
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent startIntent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context,
                Audio503242_PlaylistManager.class);
        startIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        // Zero means no age limit, so cached files of any age are accepted.
        startIntent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L); // no maximum age
        return startIntent;
    }

    /** Saves a Playlist to a file using PlaylistLoader.
     * @param savedList the Playlist object to save
     * @param filename the filename to save to
     */
    private void savePlaylist(Playlist savedList, String filename) {
        String playlistId = null;
        if (savedList == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loaderTask = new Playlist.PlaylistLoader(savedList); // pass the currently loaded playlist in
            // This replaces any previous loader. onDestroy then sees a saver and, while SAVING,
            // leaves it alone.
            if (loaderTask != null) {
                try {
                    loaderTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, playlistId);
                }
            }
        }
    }

    /** the current status of the service */
    private volatile PlaylistStatus status;

    /** Update the status of this PlaylistManager and store it in the preferences.
     * @param status the status that the service should be set to
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /** Save the status of this PlaylistManager.
     * @param key the preference key to store the status under
     * @param status the status that the service should be set to
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PLAYLIST_MANAGER_STRING_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously. This runs on the worker thread for onHandleIntent
                // calls, so blocking there does not stall the UI.
                editor.commit();
            }
        }
    }

    /** Send a broadcast indicating that a playlist was saved.
     * @param filename the filename of the playlist file saved
     */
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a broadcast indicating an error saving/loading or expanding a playlist.
     * @param filename the name of the playlist file being loaded/saved
     * @param playlistId the id of the playlist being worked on
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        // Callers set status before calling this, so the STATUS extra carries the cause of the
        // error.
        Intent errorIntent = new Intent();
        errorIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private static final String PLAYLIST_MANAGER_STRING_PREFIX = "com.calvelor.axc.Audio503242.";

    private static final String PLAYLIST_MANAGER_ACTION_LOAD =
            "com.calvelor.axc.Audio503242.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND =
            "com.calvelor.axc.Audio503242.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE =
            "com.calvelor.axc.Audio503242.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL =
            "com.calvelor.axc.Audio503242.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
            "com.calvelor.axc.Audio503242.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.calvelor.axc.Audio503242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
            "com.calvelor.axc.Audio503242.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
            "com.calvelor.axc.Audio503242.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR =
            "com.calvelor.axc.Audio503242.PlaylistManager.broadcast.ERROR";

    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME =
            "com.calvelor.axc.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS =
            "com.calvelor.axc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS =
            "com.calvelor.axc.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
            "com.calvelor.axc.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
            "com.calvelor.axc.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
            "com.calvelor.axc.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
            "com.calvelor.axc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
            "com.calvelor.axc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
            "com.calvelor.axc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** the loaded or created Playlist, persists at least for the activity lifetime */
    private static Playlist currentPlaylist;

    /** keeps track of the current loaderTask working on loading a Playlist file. */
    private volatile Playlist.PlaylistLoader loaderTask;

    /** keeps track of the current expanderTask working on expanding a Playlist. */
    private volatile Playlist.PlaylistExpander expanderTask;

    /** broadcast manager to send broadcasts for successful or unsuccessful loading */
    private LocalBroadcastManager broadcastManager;

    /** keeps track of whether user has cancelled file loading and expanding yet */
    private volatile boolean cancelled;
}
