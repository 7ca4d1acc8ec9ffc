/*
 * Loads a named private cache file into a new map sized by AudioCacheService.defaultCacheSize()
 * and registers it with AudioCacheService under the file name. In every case it then sends one
 * local broadcast whose action ends in the outcome. The broadcast echoes the file name and the
 * request's merge-and-delete flag, which is false when absent.
 */
package com.calvelor.axc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file into a new map, registers the map under the file's
 * name and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Creates the service.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheMap cacheMap = new AudioCacheMap(
                    AudioCacheService.defaultCacheSize(), null);
            InputStream in = openFileInput(filename);
            try {
                cacheMap.read(in);
            } finally {
                in.close();
            }
            // Reached only after the whole file is read and the stream closed, so a failed read
            // never registers a map.
            AudioCacheService.registerCache(filename, cacheMap);
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException ex) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent(
                "com.calvelor.axc.AudioCacheLoader.broadcast." + result);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
