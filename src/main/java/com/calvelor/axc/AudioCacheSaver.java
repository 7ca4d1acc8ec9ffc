package com.calvelor.axc;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the registered map of a cache file to that file, as a foreground
 * service, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Creates the service.
     */
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Enters the foreground, as a service started for the foreground must.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        startForeground(R.id.audio_cache_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds the notification shown while a cache file is written.
     * @param service the foreground service.
     * @return the notification.
     */
    static Notification savingNotification(final Service service) {
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    /**
     * Writes a map to a private file.
     * @param service the service writing.
     * @param filename the file name.
     * @param cacheMap the map.
     * @throws IOException if writing fails.
     */
    static void save(final Service service, final String filename,
                     final AudioCacheMap cacheMap) throws IOException {
        OutputStream out = service.openFileOutput(filename, MODE_PRIVATE);
        try {
            cacheMap.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "SAVED";
        try {
            save(this, filename, AudioCacheService.findCache(filename));
        } catch (IOException ex) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent(
                "com.calvelor.axc.AudioCacheSaver.broadcast." + result);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
