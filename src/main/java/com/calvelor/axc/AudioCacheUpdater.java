/*
 * Marks one track as downloaded in a cache file. It takes the map registered for that file, or
 * else reads the file into a new map. It then sets the track's local file name, downloaded flag
 * and DOWNLOADED state, and writes the whole map back with AudioCacheSaver.save. The result goes
 * out as a local broadcast carrying all of the request's extras, so receivers can match it to
 * their request.
 */
package com.calvelor.axc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file that is not the current one,
 * as a foreground service, and reports SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Creates the service.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Enters the foreground, as a service started for the foreground must.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        // Enters the foreground before the superclass queues the intent for the worker thread.
        startForeground(R.id.audio_cache_notification,
                AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra(
                AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.calvelor.axc.extra.KEY");
        String path = intent.getStringExtra("com.calvelor.axc.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.findCache(filename);
            // With no registered map, the file on disk is the base. When a map is registered, that
            // same instance is changed in place, so the in-memory map and the saved file agree.
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(
                        AudioCacheService.defaultCacheSize(), null);
                try {
                    InputStream in = openFileInput(filename);
                    try {
                        cacheMap.read(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException ex) {
                    // A new cache file
                }
            }
            // Only the last path component is stored; for example, the path /x/cache/a1.mp3 gives
            // the file name a1.mp3.
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cacheMap);
        } catch (IOException | ClassNotFoundException ex) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent(
                "com.calvelor.axc.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
