package com.calvelor.axc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.calvelor.axc.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A manager for downloading files and caching them in internal storage.
 * Controls cache persistence.
 */
public class AudioCacheService extends Service implements AudioCacheHolder {
    /**
     * The default capacity of a cache.
     */
    private static final int DEFAULT_CAPACITY_LIMIT_KILOBYTES = 1024;

    /**
     * Default cache size.
     * @return the default cache size.
     */
    static int defaultCacheSize() {
        return DEFAULT_CAPACITY_LIMIT_KILOBYTES;
    }

    /**
     * Holds references to all active map objects.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * The audio cache service local broadcast manager.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The name of the currently-loaded audio cache file.
     */
    private String currentFilename = "";

    /**
     * The name of the audio cache file to load after the in-progress
     * save operation.
     */
    private String queuedFilename = "";

    /**
     * The name of the audio cache file whose load operation is in progress.
     */
    private String loadingFilename;

    /**
     * The name of the audio cache file whose save operation is in progress.
     */
    private String savingFilename;

    /**
     * Registers a backing AudioCacheMap.
     * @param filename the backing filename provided to an
     *                 AudioCacheLoader instance.
     * @param cacheMap a handle to the backing map, or null to unregister.
     */
    public static void registerCache(final String filename,
                                     final AudioCacheMap cacheMap) {
        // Null or empty names are ignored, because ConcurrentHashMap accepts neither null keys nor
        // null values. A null map removes the registration.
        if (filename != null && filename.length() > 0) {
            // Created lazily and held statically, so registrations outlive a single service
            // instance and are shared within the process.
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (cacheMap != null) {
                    audioCaches.put(filename, cacheMap);
                } else {
                    audioCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Retrieves map handle from list of maps.
     * @param filename filename to find.
     * @return the registered map, or null if not found.
     */
    public static AudioCacheMap findCache(final String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 &&
                audioCaches != null) {
            cacheMap = audioCaches.get(filename);
        }
        return cacheMap;
    }

    /**
     * Finds the downloaded file of a source URI in the registered maps.
     * @param fromUri the source URI.
     * @return the full file path, or null if no map holds the file.
     */
    public static String findCachedFile(final String fromUri) {
        // Returns the first registered map that has the file. ConcurrentHashMap does not define an
        // iteration order, so when several maps hold the same URI the choice is not fixed.
        if (audioCaches != null) {
            for (AudioCacheMap cacheMap : audioCaches.values()) {
                if (cacheMap.isAvailable(fromUri)) {
                    return cacheMap.getFilePath(fromUri);
                }
            }
        }
        return null;
    }

    /**
     * Helper method for marking a cache as not found.
     * @param context the runtime context.
     * @param key the filename.
     */
    private static void markNotFound(final Context context,
                                     final String key) {
        // The marker is stored in the "AudioCacheService" preferences under "notfound_" followed
        // by the filename. An empty key is never written.
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE
            );
            SharedPreferences.Editor prefsEditor;
            if (prefs != null) {
                prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + key, true);
                    // apply writes in the background. A read in the same process still sees the
                    // new value at once.
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Helper method for identifying if a cache was not found previously.
     * @param context the runtime context.
     * @param key the filename.
     * @return true if not-found marker present, false otherwise.
     */
    private static boolean isNotFound(final Context context,
                                      final String key) {
        boolean notFound = false;
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + key, false);
            }
        }
        return notFound;
    }

    /**
     * Saves the cache in a background service.
     * @param filename target filename.
     * @param cacheMap the cache to save.
     */
    private void saveCache(final String filename,
                           final AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 &&
                cacheMap != null) {
            // Only one save per filename at a time. A second request for the file already being
            // saved is dropped, not queued. Any change it would have written stays dirty, because
            // the finished save only advances lastSaveTime to savingStartTime.
            if (!filename.equals(savingFilename)) {
                Intent saveCacheIntent = new Intent(this,
                        AudioCacheSaver.class);
                // The saver intent carries only the filename. Registering first makes this map
                // reachable through findCache under that name.
                registerCache(filename, cacheMap);
                saveCacheIntent.putExtra(
                        EXTRA_FILENAME, filename
                );
                // Set before the saver starts so the saver receiver can match its reply, and so a
                // repeat request for this file is suppressed until that reply arrives.
                savingFilename = filename;
                savingStartTime = System.currentTimeMillis();
                // On Android O and later a service started this way must call startForeground
                // within the system time limit, or the app is stopped.
                ContextCompat.startForegroundService(
                        this, saveCacheIntent);
            }
        }
    }

    /**
     * The delete listener for reporting the removal of cached files.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
        /**
         * Callback for when file is deleted.
         * @param fromUri the source HTTP URI.
         * @param toPath the destination filesystem path.
         * @param deleted whether the operation succeeded.
         */
        @Override
        public void fileDeleted(final String fromUri,
                                final String toPath,
                                final boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(
                        R.string.unable_to_delete_file, toPath
                ));
            }
        }
    };

    /**
     * The map storing downloaded files and their corresponding download states.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(),
            deleteListener);

    /**
     * The listener for when elements in the cache change status.
     */
    private CacheListener listener;

    /**
     * The listener for when an element's status is changed.
     */
    private CacheListener statusListener = new CacheListener() {

        @Override
        public void cacheChanged(final String fromUri,
                                 final CacheState newState) {
            // Every status change stamps this time, and that stamp is what makes isDirty true.
            lastChangeTime = System.currentTimeMillis();
            // Alert all components that the status has changed
            Intent cacheBroadcast = new Intent();
            cacheBroadcast.setAction(BROADCAST_CACHE_STATUS_CHANGE);
            cacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            cacheBroadcast.putExtra(EXTRA_STATUS, newState.name());
            cacheBroadcast.putExtra(EXTRA_FILE, fromUri);
            // The state travels as its enum name. Receivers can map it back with
            // CacheState.valueOf.
            localBroadcastManager.sendBroadcast(cacheBroadcast);
            if (listener != null) {
                listener.cacheChanged(fromUri, newState);
            }
        }
    };

    /**
     * Creates a binder for this service.
     * @param intent the Intent used to bind it.
     * @return a service binder object for the caller.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Handler for when service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(
                        NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. The id "audio_cache" must match
        // the one used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET
            );
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer runs before onCreate. This replaces a map that is missing, or that
        // is the shared EMPTY placeholder.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Changes in the map reach clients only through this listener, so it must be attached
        // before any download event arrives.
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.calvelor.axc.FileDownloader.broadcast.DOWNLOADED"
            );
            receiverFilter.addAction("com.calvelor.axc.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.calvelor.axc.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.calvelor.axc.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.calvelor.axc.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        downloaderReceiver,
                        receiverFilter
                );
            }
        }
        if (saverReceiver == null) {
            IntentFilter saveReceiverFilter = new IntentFilter(
                    "com.calvelor.axc.AudioCacheSaver.broadcast.SAVED"
            );
            saveReceiverFilter.addAction(
                    "com.calvelor.axc.AudioCacheSaver.broadcast.CANCELLED"
            );
            saveReceiverFilter.addAction(
                    "com.calvelor.axc.AudioCacheSaver.broadcast.ERROR"
            );
            saveReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                        saverReceiver, saveReceiverFilter
                );
                // Any in-flight marker is cleared only when the receiver is newly registered,
                // because a reply cannot be received before that.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loadReceiverFilter = new IntentFilter(
                    "com.calvelor.axc.AudioCacheLoader.broadcast.LOADED"
            );
            loadReceiverFilter.addAction(
                    "com.calvelor.axc.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
            );
            loadReceiverFilter.addAction(
                    "com.calvelor.axc.AudioCacheLoader.broadcast.CANCELLED"
            );
            loadReceiverFilter.addAction(
                    "com.calvelor.axc.AudioCacheLoader.broadcast.ERROR"
            );
            loadReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        loaderReceiver, loadReceiverFilter
                );
                // As with saving, the load marker is cleared only when this receiver is newly
                // registered.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterReceiverFilter = new IntentFilter(
                    "com.calvelor.axc.AudioCacheUpdater.broadcast.SAVED"
            );
            updaterReceiverFilter.addAction(
                    "com.calvelor.axc.AudioCacheUpdater.broadcast.CANCELLED"
            );
            updaterReceiverFilter.addAction(
                    "com.calvelor.axc.AudioCacheUpdater.broadcast.ERROR"
            );
            updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                        updaterReceiver, updaterReceiverFilter
                );
            }
        }
    }

    /**
     * Saves the cache to file.
     */
    private void saveCacheFile(final String filename) {
        saveCache(filename, cache);
    }

    /**
     * Registers the current cache and saves it to its file.
     */
    private void saveCurrentCache() {
        registerCache(currentFilename, cache);
        saveCacheFile(currentFilename);
    }

    /**
     * The last time the cache was changed by an operation.
     */
    private long lastChangeTime;

    /**
     * The last time the cache was saved to a file.
     */
    private long lastSaveTime;

    /**
     * The time the running save started; changes after it are not in the file.
     */
    private long savingStartTime;

    /**
     * True if the cache is "dirty", false otherwise.
     * Dirty is defined as having undergone a state change that should be
     * persisted in the next cache save operation.
     * @return true if the cache is dirty, false otherwise.
     */
    private boolean isDirty() {
        // Dirty means a status change came after the last save was started. lastSaveTime takes
        // savingStartTime, not the time the save finished, so a change made while a save runs
        // keeps the cache dirty and is picked up by the next saveIfChanged.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handler for when service is being terminated.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    downloaderReceiver
            );
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after savingFilename is reset above, so the dedupe check in saveCache cannot skip
        // this final save.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // The final save registered the map in the static registry, so the saver can still find it
        // after this field is cleared.
        cache = null;
        super.onDestroy();
    }

    /**
     * Handler for low memory conditions.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles the commands sent to this service.
     * @param intent the Intent carrying the command.
     * @param flags Intent control flags.
     * @param startId the start ID alotted to this service thread
     * @return the START_ status code for Intent handling.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename falls back to the current file. If there is none, saveCache
                // ignores the request.
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null &&
                        currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
                boolean onlyIfChanged = intent.getBooleanExtra(
                        EXTRA_ONLY_IF_CHANGED, false);
                // With EXTRA_ONLY_IF_CHANGED set, a clean cache is not rewritten.
                if (!onlyIfChanged || isDirty()) {
                    saveCacheFile(filename);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null &&
                            currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
                loadCache(filename);
            } else if (action.equals(ACTION_SET_ITEM)) {
                // Nothing to do.
            } else if (action.equals(ACTION_DOWNLOAD)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(
                        EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(
                        EXTRA_AUTOPLAY, false);
                PendingIntent autoplayIntent =
                        intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                download(fromUri, overwrite, autoplay,
                        autoplayIntent);
            } else if (action.equals(ACTION_DELETE)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                deleteCached(uri);
            }
        }
        // The system does not recreate this service after killing it unless a new start command
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Handler for when the task that started the service is removed.
     * @param rootIntent the Intent of the removed task.
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Keeps the service ready for a later rebind.
     * @param intent the Intent used to bind the service.
     * @return true so that onRebind is called on a new binding.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    /**
     * Action for setting an item.
     */
    public static final String ACTION_SET_ITEM =
            "com.calvelor.axc.AudioCache.action.SET_ITEM";

    /**
     * Action for downloading a file.
     */
    public static final String ACTION_DOWNLOAD =
            "com.calvelor.axc.AudioCache.action.DOWNLOAD";

    /**
     * Action for deleting a downloaded file.
     */
    public static final String ACTION_DELETE =
            "com.calvelor.axc.AudioCache.action.DELETE";

    /**
     * Specifies the status of a process.
     */
    public static final String EXTRA_STATUS =
            "com.calvelor.axc.extra.STATUS";

    /**
     * Action for saving the cache.
     */
    public static final String ACTION_SAVE_CACHE =
            "com.calvelor.axc.AudioCache.action.SAVE_CACHE";

    /**
     * Action for loading the cache.
     */
    public static final String ACTION_LOAD_CACHE =
            "com.calvelor.axc.AudioCache.action.LOAD_CACHE";

    /**
     * Specifies whether to save the cache only if it has
     * changed since the last save.
     */
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.calvelor.axc.extra.ONLY_IF_CHANGED";

    /**
     * Specifies the filename of the cache.
     */
    public static final String EXTRA_FILENAME =
            "com.calvelor.axc.extra.FILENAME";

    /**
     * A boolean flag to check in loader callbacks for merges
     * and deletes.
     */
    public static final String EXTRA_MERGE_AND_DELETE =
            "com.calvelor.axc.extra.MERGE_AND_DELETE";

    /**
     * Action for starting the service without further work.
     */
    public static final String ACTION_START =
            "com.calvelor.axc.AudioCache.action.START";

    /**
     * Defines a broadcast for cancelled operations.
     */
    public static final String BROADCAST_CANCELLED =
            "com.calvelor.axc.AudioCache.broadcast.CANCELLED";

    /**
     * Defines a broadcast for completed downloads.
     */
    public static final String BROADCAST_DOWNLOADED =
            "com.calvelor.axc.AudioCache.broadcast.DOWNLOADED";

    /**
     * Defines a broadcast for error messages.
     */
    public static final String BROADCAST_ERROR =
            "com.calvelor.axc.AudioCache.broadcast.ERROR";

    /**
     * Defines a broadcast for notifying clients that the cached
     * data changed.
     */
    public static final String BROADCAST_CACHE_STATUS_CHANGE =
            "com.calvelor.axc.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Defines a broadcast for when a file has been removed
     * from local storage.
     */
    public static final String BROADCAST_DELETED =
            "com.calvelor.axc.AudioCache.broadcast.DELETED";

    /**
     * Defines a broadcast message that the specified file is
     * already in the cache.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.calvelor.axc.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Defines a broadcast for when a cache file has been loaded
     * into memory.
     */
    public static final String BROADCAST_LOADED =
            "com.calvelor.axc.AudioCache.broadcast.LOADED";

    /**
     * Defines a broadcast for when a cache file has been saved.
     */
    public static final String BROADCAST_SAVED =
            "com.calvelor.axc.AudioCache.broadcast.SAVED";

    /**
     * Defines a broadcast message that the specified file is
     * currently downloading.
     */
    public static final String BROADCAST_DOWNLOADING =
            "com.calvelor.axc.AudioCache.broadcast.DOWNLOADING";

    /**
     * Specifies the download remote URI.
     */
    public static final String EXTRA_FROM_URI =
            "com.calvelor.axc.extra.FROM_URI";

    /**
     * Specifies the download destination file in device local storage.
     */
    public static final String EXTRA_TO_PATH =
            "com.calvelor.axc.extra.TO_PATH";

    /**
     * Specifies that the local file is to be autoplayed.
     */
    public static final String EXTRA_AUTOPLAY =
            "com.calvelor.axc.extra.AUTOPLAY";

    /**
     * Specifies a PendingIntent for when an autoplayable item
     * is offline-available.
     */
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.calvelor.axc.extra.AUTOPLAY_INTENT";

    /**
     * Specifies whether to overwrite a downloaded file.
     */
    public static final String EXTRA_OVERWRITE =
            "com.calvelor.axc.extra.OVERWRITE";

    /**
     * Specifies the error message of an error broadcast.
     */
    public static final String EXTRA_ERROR_MESSAGE =
            "com.calvelor.axc.extra.ERROR_MESSAGE";

    /**
     * Specifies the filename of the audio cache instance.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.calvelor.axc.extra.AUDIO_CACHE_FILENAME";

    /**
     * Specifies the file name or path to post in a broadcast.
     */
    public static final String EXTRA_FILE =
            "com.calvelor.axc.extra.FILE";

    /**
     * Number of requests holding the foreground notification.
     */
    private int activeDownloads;

    /**
     * The status notification builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set of source URIs for which downloads are in progress.
     */
    private Set<String> pendingDownloads;

    /**
     * Broadcast receiver for download progress messages.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Broadcast receiver for cache saver messages.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Broadcast receiver for cache loader messages.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Broadcast receiver for cache updater messages.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The notification manager for vending out updates.
     */
    private NotificationManager notificationManager;

    /**
     * A helper method that increments the active downloads counter
     * and calls {@link android.app.Service#startForeground(int,
     *  Notification)} with the specified notification.
     * @param notification the Notification to broadcast.
     */
    private void startForegroundNotification(
            final Notification notification
    ) {
        // Each call is matched by at most one decrement in a completion handler. The foreground
        // state and notification stay up until the count returns to zero.
        activeDownloads++;
        // Every call uses the same notification id, so repeated downloads update one notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Retrieves the frequently-updated notification builder.
     * @return the shared {@link NotificationCompat.Builder}.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates only change the text and the bar.
        // setOnlyAlertOnce stops each update from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache");
            notificationBuilder.setContentTitle(
                    getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Allocates space for a pending download item.
     * @param fromUri the source URI being downloaded.
     */
    private void addPending(final String fromUri) {
        // Adding a URI that is already present has no effect. The set is set back to null when it
        // empties, and isPending allows for that.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Broadcasts an error message for the specified file.
     * @param fromUri the audio item involved in the error.
     * @param message the error message to broadcast.
     */
    final void broadcastErrorMessage(final String fromUri,
                                     final String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a generic error message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a completion message.
     * @param fromUri the source URI being downloaded.
     * @param toPath the storage location of the resulting file.
     */
    final void broadcastDownloaded(final String fromUri,
                                   final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a message that a file is downloading.
     * @param fromUri the source URI being downloaded.
     * @param toPath the storage location of the resulting file.
     */
    private void broadcastDownloading(final String fromUri,
                                      final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a completion message when the file is already
     * in the cache.
     * @param fromUri the source URI being downloaded.
     * @param toPath the storage location of the resulting file.
     */
    private void broadcastAlreadyInCache(final String fromUri,
                                         final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a file deletion message.
     * @param fromUri the source URI being downloaded.
     * @param toPath the storage location of the resulting file.
     */
    final void broadcastDeleted(final String fromUri,
                                final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a load completion message.
     * @param filename the filename.
     */
    final void broadcastLoaded(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a cancellation message.
     * @param filename the cache filename whose operation was cancelled.
     */
    final void broadcastCancelled(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast receiver for download progress messages.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Event handler for when a download message arrives.
         * @param context the application context.
         * @param intent Intent containing the progress message.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            boolean visible = false;
            // Events count as visible when they are tagged with the current cache file. Untagged
            // or foreign events are handled only for URIs the current map holds.
            String cacheFilename = intent.getStringExtra(
                    EXTRA_AUDIO_CACHE_FILENAME);
            if (cacheFilename != null &&
                    cacheFilename.equals(currentFilename)) {
                visible = true;
            }
            if ("com.calvelor.axc.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (visible || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(
                                EXTRA_TO_PATH);
                        // DOWNLOADING may arrive for a URI this service did not start. It is
                        // tracked as pending so its completion releases the counter like any
                        // other.
                        cache.setState(fromUri, CacheState.DOWNLOADING);
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.calvelor.axc.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (visible || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(
                                EXTRA_TO_PATH);
                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra(
                                    EXTRA_AUTOPLAY_INTENT);
                            // Autoplay is fired only when the broadcast carries a PendingIntent. A
                            // cancelled PendingIntent is ignored.
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    ;
                                }
                            }
                        }
                        // Read before the URI is removed from pendingDownloads below. Once
                        // removed, isPending would return false, and the foreground counter would
                        // not be released.
                        boolean serviceBound = (visible ||
                                isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (serviceBound) {
                            // Released only for downloads this service started or that belong to
                            // the current cache file. The count is clamped at zero. On reaching
                            // zero, the cache is saved if dirty and the notification is removed
                            // with stopForeground(true).
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads tagged with a cache file other than the current one are handed to
                    // AudioCacheUpdater. This runs even when the current map also holds the URI
                    // and was updated above.
                    if (!visible) {
                        // Let the audio cache updater record the download
                        // in the cache file it belongs to
                        String toPath = intent.getStringExtra(
                                EXTRA_TO_PATH);
                        if (cacheFilename != null &&
                                !cacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent serviceIntent = new Intent(
                                    "com.calvelor.axc.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // All of the downloader's extras are copied, autoplay and its
                                // PendingIntent included. KEY and PATH are then set from the
                                // values checked above.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            // The cache filename is written again after putExtras, so this value
                            // is the one the updater receives.
                            serviceIntent.putExtra(
                                    EXTRA_AUDIO_CACHE_FILENAME,
                                    cacheFilename
                            );
                            serviceIntent.putExtra(
                                    "com.calvelor.axc.extra.KEY", fromUri
                            );
                            serviceIntent.putExtra(
                                    "com.calvelor.axc.extra.PATH", toPath
                            );
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    serviceIntent);
                        }
                    }
                }
                return; // Nothing more to be done
            }
            if ("com.calvelor.axc.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (visible || cache.contains(fromUri)) {
                        long progress = intent.getLongExtra(
                                "com.calvelor.axc.extra.PROGRESS_BYTES",
                                0);
                        long total = intent.getLongExtra(
                                "com.calvelor.axc.extra.TOTAL_BYTES",
                                0);
                        String title = intent.getStringExtra(
                                EXTRA_TO_PATH);
                        if (title != null) {
                            // Keep only the last path segment as the title. A '/' is looked for
                            // first, then '\\'. For example "/files/audio/abc.mp3" becomes
                            // "abc.mp3". A path with no separator is used whole.
                            int slash =
                                    title.lastIndexOf('/');
                            if (slash < 0) {
                                slash =
                                        title.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                title = title.substring(slash + 1);
                            }
                        } else {
                            title = "";
                        }
                        Notification notification =
                                getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) total, (int) progress,
                                false)
                                .build();
                        // Uses the same id as startForeground, so each progress update replaces
                        // the foreground notification rather than adding a second one.
                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification);
                    }
                }
                return; // Nothing more to be done
            }
            if ("com.calvelor.axc.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (visible || cache.contains(fromUri)) {
                        // Read before the state change and the removal below, for the same reason
                        // as in DOWNLOADED.
                        boolean serviceBound = (visible ||
                                isPending(fromUri));
                        cache.setState(fromUri, CacheState.CANCELLED);
                        if (serviceBound) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return; // Nothing more to be done
            }
            if ("com.calvelor.axc.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (visible || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheState.ERROR);
                        String errorMessage =
                                intent.getStringExtra(
                                        EXTRA_ERROR_MESSAGE);
                        // A specific message is broadcast with the URI. Without one, the generic
                        // error is sent with an empty EXTRA_FILE.
                        if (errorMessage != null &&
                                errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_FILE, fromUri).putExtra(EXTRA_ERROR_MESSAGE,
                                    errorMessage);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        boolean serviceBound = (visible ||
                                isPending(fromUri));
                        if (serviceBound) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks if a file is currently being processed by the service.
     * @param fromUri the file to check.
     * @return true if the file is queued in the download manager,
     * false otherwise.
     */
    final boolean isPending(final String fromUri) {
        boolean pending = false;
        if (pendingDownloads != null && fromUri != null) {
            pending = pendingDownloads.contains(fromUri);
        }
        return pending;
    }

    /**
     * Schedules a background load of a cache file.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            // A load already running for this filename is not started again. Clearing
            // queuedFilename stops a finished save from loading the same file a second time.
            if (!filename.equals(loadingFilename)) {
                Intent loadCacheIntent = new Intent(this,
                        AudioCacheLoader.class);
                loadCacheIntent.putExtra(
                        EXTRA_FILENAME, filename
                );
                // Set before the loader starts so its reply can be matched in
                // AudioCacheLoaderReceiver.
                loadingFilename = filename;
                startService(loadCacheIntent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Merges a cache file into the current cache and deletes it.
     * @param filename the filename to load.
     */
    public final void mergeAndDelete(final String filename) {
        // filename must be non-null. Files marked not found earlier, and the current file, are
        // skipped. loadingFilename is not set, so these loads never clash with a regular load.
        if (filename.length() > 0 &&
            !isNotFound(this, filename) &&
            !filename.equals(currentFilename)) {
            Intent loadCacheIntent = new Intent(this,
                    AudioCacheLoader.class);
            loadCacheIntent.putExtra(
                    EXTRA_FILENAME, filename
            );
            loadCacheIntent.putExtra(
                    EXTRA_MERGE_AND_DELETE, true
            );
            startService(loadCacheIntent);
        }
    }

    /**
     * Saves the cache if it is dirty.
     */
    private void saveIfChanged() {
        // Saves to currentFilename. If no file is selected, saveCache does nothing.
        if (isDirty()) {
            saveCache(currentFilename, cache);
        }
    }

    /**
     * Algorithm for entering the specified cache file.
     * @param filename the file to load.
     * @param merge indicates whether to merge the current entries
     *              into an already registered cache.
     */
    private void selectCache(final String filename,
                             final boolean merge) {
        // An unregistered file gets a fresh empty map, registered at once and filled by a
        // background load. The LOADED handler applies the result only if this file is still
        // current at that time.
        AudioCacheMap cacheMap = findCache(filename);
        if (cacheMap == null) {
            cache = new AudioCacheMap(defaultCacheSize(),
                    deleteListener);
            // Reassociate the change/status listener
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            // Reassociate the change/status listener
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            // Current entries are merged only when asked to and when the target is a different
            // map. Merging a map into itself is skipped.
            if (merge && cache != null && cacheMap != cache) {
                cacheMap.merge(cache);
            }
            cache = cacheMap;
        }
        // Set last, because the LOADED handler compares incoming filenames against it.
        currentFilename = filename;
    }

    // Public (read/write/utility) methods

    /**
     * Switches to the specified cache file, saving the current one
     * first if one is selected.
     * @param filename the cache file to use.
     */
    public final void openCache(final String filename) {
        // filename must be non-null. An empty name is ignored, and opening the current file again
        // does nothing.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // With no file selected yet, entries gathered so far are merged into the target
                // cache, so nothing is lost. A current file that is already selected is saved
                // instead and left out of the merge.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                saveCurrentCache();
            }
            // Also reached when cache is null, for example after onDestroy, and then nothing is
            // saved first.
            selectCache(filename, false);
        }
    }

    /**
     * Sets the progress for the specified item.
     * @param fromUri the resource URI.
     * @param progress download progress.
     */
    public final void setProgress(final String fromUri,
                                  final int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    /**
     * Sets the progress and status for the specified item.
     * @param fromUri the resource URI.
     * @param progress download progress.
     * @param status the download status.
     */
    public final void setProgressWithStatus(final String fromUri,
                                            final int progress,
                                            final CacheState status) {
        if (cache != null) {
            cache.setProgressAndState(fromUri, progress, status);
        }
    }

    /**
     * Sets the status for this file.
     * @param fromUri the resource URI.
     * @param status the new status.
     */
    public final void setStatus(final String fromUri,
                                final CacheState status) {
        if (cache != null) {
            cache.setState(fromUri, status);
        }
    }

    /**
     * Sets the downloaded flag for this file.
     * @param fromUri the resource URI.
     * @param flagged true to flag the file, false otherwise.
     */
    public final void setFlagged(final String fromUri,
                                 final boolean flagged) {
        if (cache != null) {
            cache.setDownloaded(fromUri, flagged);
        }
    }

    /**
     * Action for cancelling a download.
     */
    public static final String ACTION_CANCEL =
            "com.calvelor.axc.FileDownloader.action.CANCEL";

    /**
     * Downloads the file if necessary and registers the item locally.
     * @param fromUri the source URI.
     * @param overwrite true to overwrite duplicate files; false otherwise.
     * @param autoplay flag to indicate that an autoplay item is being
     *                 downloaded.
     * @param autoplayIntent intent notifying the autoplaying of the object.
     * @return true if the URI is valid and supported, false otherwise.
     */
    public final boolean download(
            final String fromUri,
            final boolean overwrite,
            final boolean autoplay,
            final PendingIntent autoplayIntent
    ) {
        // A URI already in progress is not queued again. Reporting true lets the caller treat the
        // request as accepted.
        if (isPending(fromUri)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // Without overwrite, an entry that is marked available and whose file still exists is
        // reported as already cached, with no download. A marked entry whose file is gone falls
        // through and is fetched again.
        if (!overwrite) {
            // Don't download if it's already in the cache
            // and overwrite is not set
            if (cache.isAvailable(fromUri)) {
                String localPath = cache.getFilePath(fromUri);
                File localFile = new File(localPath);
                if (localFile.exists()) {
                    cache.setState(fromUri, CacheState.READY);
                    // Notify the user through Broadcasts that the cached file is available
                    broadcastAlreadyInCache(fromUri, localPath);
                    return true;
                }
            }
        }
        // When the network preferences forbid downloading, the method returns before the
        // foreground counter is touched, so nothing has to be released.
        if (!NetworkPrefs.canDownload()) {
            return false;
        }
        // Start the foreground service and show a message to the user
        startForegroundNotification(notification);
        // Queue the item and hand it over to the downloader.
        cache.setState(fromUri, CacheState.QUEUED);
        // mkdirs returns false when the directory already exists. The result is not needed, since
        // the path is created only for the downloader to write into.
        File output = new File(cache.getDirectory());
        output.mkdirs();
        // The name must be stored before getFilePath is called, because the path is built from the
        // stored file name.
        String guid = cache.createFileName(fromUri);
        cache.setFileName(fromUri, guid);
        String path = cache.getFilePath(fromUri);
        Intent downloadServiceIntent = new Intent(this, FileDownloader.class);
        downloadServiceIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadServiceIntent.putExtra(EXTRA_TO_PATH, path);
        downloadServiceIntent.putExtra("com.calvelor.axc.extra.ACCEPT_HEADER",
                "audio/*");
        downloadServiceIntent.putExtra(EXTRA_AUTOPLAY,
                autoplay);
        // The downloader echoes this name back in its broadcasts. The receiver compares it with
        // currentFilename to decide whether the event is for the current cache.
        downloadServiceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                currentFilename);
        downloadServiceIntent.putExtra("com.calvelor.axc.extra.TIMESTAMP",
                System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadServiceIntent.putExtra(
                    EXTRA_AUTOPLAY_INTENT,
                    autoplayIntent);
        }
        // The overwrite argument only decides the availability check above. The downloader always
        // receives false here.
        downloadServiceIntent.putExtra(EXTRA_OVERWRITE,
                false);
        ArrayList<String> notAcceptableMimeTypes = new ArrayList<>();
        notAcceptableMimeTypes.add("text/html");
        downloadServiceIntent.putStringArrayListExtra(
                "com.calvelor.axc.extra.UNACCEPTABLE_MIME_TYPES",
                notAcceptableMimeTypes);
        // The URI is added to pendingDownloads only after the downloader is started. From then on,
        // completion broadcasts for it release the foreground counter.
        startService(downloadServiceIntent);
        // Track the pending download
        addPending(fromUri);
        return true;
    }

    /**
     * Downloads the file if necessary and registers the item locally.
     * @param fromUri the source URI.
     * @return true if the URI is valid and supported, false otherwise.
     */
    public final boolean downloadFile(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Cancels a download that was previously requested.
     * @param fromUri the resource to download.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null &&
                fromUri.length() > 0) {
            CacheState state = cache.getState(fromUri);
            // Only queued or downloading items can be cancelled. The bookkeeping happens when the
            // downloader's CANCELLED broadcast comes back.
            if (state == CacheState.QUEUED ||
                    state == CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent(ACTION_CANCEL,
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
                cancelIntent.putExtra("com.calvelor.axc.extra.TIMESTAMP",
                        System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                        currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Deletes a file that is already on local storage.
     * @param onlineLocation the online location to remove.
     * @return true if the file is being removed; false otherwise.
     */
    public final boolean deleteCached(final String onlineLocation) {
        if (cache != null && onlineLocation != null &&
                onlineLocation.length() > 0) {
            if (cache.isAvailable(
                    onlineLocation)) {
                final String path = cache.getFilePath(
                        onlineLocation);
                // Returns true for any available entry, even when there is no path and nothing is
                // deleted.
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        FileDelete task = new FileDelete(
                                new FileDelete.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean result) {
                                        // The entry is reset only after the delete reports
                                        // success. On failure it stays marked as downloaded.
                                        if (result) {
                                            cache.setDownloaded(onlineLocation, false);
                                            cache.setState(onlineLocation, CacheState.READY);
                                            broadcastDeleted(onlineLocation, path);
                                        } else {
                                            broadcastErrorMessage(onlineLocation,
                                                    getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }
                        );
                        task.execute(path);
                    } else {
                        // When the file is already gone, the entry is reset at once and no
                        // deletion broadcast is sent.
                        cache.setDownloaded(onlineLocation, false);
                        cache.setState(onlineLocation, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the file cache item associated with the online location.
     * @param fromUri the filename to lookup.
     * @return the CacheItem, or {@link CacheItem#empty()} if there is
     * no cache.
     */
    public final CacheItem getCacheItem(final String fromUri) {
        CacheItem cacheItem;
        // The map is null after onDestroy. Callers then get CacheItem.empty(), never null.
        if (cache != null) {
            cacheItem = cache.getItem(fromUri);
        } else {
            cacheItem = CacheItem.empty();
        }
        return cacheItem;
    }

    /**
     * Gets a flag indicating whether the file is already in cache.
     * @param fromUri the filename to lookup.
     * @return true if the item is in the cache (it may still be downloading),
     * false otherwise.
     */
    public final boolean hasItem(final String fromUri) {
        boolean flag = false;
        if (cache != null) {
            flag = cache.contains(fromUri);
        }
        return flag;
    }

    /**
     * Gets a flag indicating whether the file is already on local storage.
     * @param fromUri the filename to lookup.
     * @return true if the item is on local storage, false otherwise.
     */
    public final boolean isAvailable(final String fromUri) {
        boolean flag = false;
        if (cache != null) {
            flag = cache.isAvailable(fromUri);
        }
        return flag;
    }

    /**
     * Gets the local file path for the specified HTTP URI.
     * @param fromUri the filename to lookup.
     * @return the full file path, or an empty string if unable to retrieve.
     */
    public final String getFilePath(final String fromUri) {
        String fullPath = "";
        if (cache != null) {
            fullPath = cache.getFilePath(fromUri);
        }
        return fullPath;
    }

    /**
     * Gets the local filename for the specified HTTP URI.
     * @param fromUri the filename to lookup.
     * @return the file name and extension, or an empty string.
     */
    public final String getFileName(final String fromUri) {
        String filename = "";
        if (cache != null) {
            filename = cache.getFileName(fromUri);
        }
        return filename;
    }

    /**
     * Gets the offline cache directory path.
     * @return the absolute directory path, or an empty string.
     */
    public final String getCacheDirectory() {
        String directory = "";
        if (cache != null) {
            directory = cache.getDirectory();
        }
        return directory;
    }

    /**
     * Completion callback for the cache saver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * BroadcastReceiver onReceive handler.
         * @param context the application context.
         * @param intent the message to handle.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.calvelor.axc.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Replies for any file other than the one being saved are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // Use the time the save started, not the current time. The file holds no
                    // changes made after that point, so those changes must still count as dirty.
                    lastSaveTime = savingStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    // A load held back behind this save is started only after the file has been
                    // written.
                    if (queuedFilename != null &&
                            queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            // A cancelled or failed save leaves lastSaveTime unchanged, so the cache stays dirty
            // and the next saveIfChanged tries again. Any queued load still proceeds.
            if ("com.calvelor.axc.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null &&
                            queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.calvelor.axc.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null &&
                            queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Completion callback for the cache loader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * BroadcastReceiver onReceive handler.
         * @param context the application context.
         * @param intent the message to handle.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.calvelor.axc.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeDelete) {
                        boolean merged = false;
                        // In merge-and-delete mode the loaded map is found by its own filename.
                        // The current entries are merged into it, and it then becomes the current
                        // cache under currentFilename.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = findCache(filename);
                            if (cacheMap != null) {
                                // Always true here, since the enclosing check already excludes
                                // null.
                                if (cacheMap != null) {
                                    // Reassociate the change/status
                                    // listener
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusListener = statusListener;
                                    if (cacheMap != cache) {
                                        if (cache != null) {
                                            cacheMap.merge(cache);
                                        }
                                    }
                                    cache = cacheMap;
                                    // Registered under the current name before the old name is
                                    // removed below, so the map stays reachable through findCache.
                                    registerCache(currentFilename, cache);
                                }
                                // Now delete the local file storage, if any
                                File cacheFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. That is where the merged cache file is deleted.
                                final String pathToDelete = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDelete task = new FileDelete(new FileDelete.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                            if (!result) {
                                                broadcastErrorMessage(pathToDelete,
                                                        getString(R.string.unable_to_delete_file, pathToDelete));
                                            }
                                        }
                                    });
                                    task.execute(pathToDelete);
                                }
                                // Marks the name as consumed so that later mergeAndDelete calls
                                // skip it, whether or not the file deletion succeeds.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && audioCaches != null) {
                                    audioCaches.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merged entries exist only in memory, so the cache is marked
                            // dirty and the next saveIfChanged writes them to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }
                    } else if (filename.equals(currentFilename)) {
                        // A regular load is applied only if its file is still the current one. A
                        // result for a file that was switched away from is ignored.
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.calvelor.axc.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.calvelor.axc.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeDelete) {
                    // A merge source that does not exist is marked so it is not asked for again.
                    // No error is broadcast for it.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if ("com.calvelor.axc.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Loader errors in merge-and-delete mode are dropped without a broadcast.
                if (!mergeDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Completion callback for the cache updater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * BroadcastReceiver onReceive handler.
         * @param context the application context.
         * @param intent the message to handle.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.calvelor.axc.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.calvelor.axc.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(
                            "com.calvelor.axc.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            EXTRA_AUTOPLAY, false);
                    // The autoplay PendingIntent is fired here for downloads recorded by the
                    // updater. A cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra(
                                        EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                ;
                            }
                        }
                    }
                    // Only a download this service is tracking releases the foreground counter.
                    // Either way, clients are told the file is downloaded.
                    boolean serviceBound = isPending(fromUri);
                    if (serviceBound) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
                return;
            }
            if ("com.calvelor.axc.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.calvelor.axc.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean serviceBound = isPending(fromUri);
                    if (serviceBound) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.calvelor.axc.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.calvelor.axc.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean serviceBound = isPending(fromUri);
                    if (serviceBound) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
