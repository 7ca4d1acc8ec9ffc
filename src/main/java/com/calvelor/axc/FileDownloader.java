/*
 * Downloads a URL to a file, one request at a time, and reports each stage as a local broadcast
 * carrying the request's extras: DOWNLOADING, PROGRESS, then CANCELLED, ERROR or DOWNLOADED.
 * Cancel intents are recorded on arrival in onStartCommand, so a running download sees them
 * between chunks. When a queued cancel intent's own turn comes, it does nothing.
 */
package com.calvelor.axc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a track URL into a file, one request at a time, and reports
 * through local broadcasts that echo the request's extras.
 * A cancel request takes effect on arrival.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST =
            "com.calvelor.axc.FileDownloader.broadcast.";
    private static final String EXTRA_TIMESTAMP =
            "com.calvelor.axc.extra.TIMESTAMP";

    /**
     * The time of the latest cancel request per source URI.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Creates the service.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Records a cancel request as it arrives, then queues the intent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        // onStartCommand runs as intents arrive while onHandleIntent runs on the worker thread,
        // hence the concurrent map. A later cancel for the same URI replaces the earlier time.
        if (AudioCacheService.ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cancel applies to requests for its URI stamped no later than it. For example, a request
     * stamped 1000 is cancelled by a cancel stamped 1000 or 1200, but a new request stamped 1500
     * is not, since 1200 < 1500. A cancel without a timestamp counts as 0.
     */
    private boolean isCancelled(final String fromUri, final long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(final Intent request, final String name,
                           final Intent extras) {
        Intent broadcastIntent = new Intent(BROADCAST + name);
        // Request extras go in first, so an extra with the same key in the second intent overrides
        // them.
        broadcastIntent.putExtras(request);
        broadcastIntent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (AudioCacheService.ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                "com.calvelor.axc.extra.UNACCEPTABLE_MIME_TYPES");
        String error = null;
        // A request cancelled while waiting in the queue skips the connection and the DOWNLOADING
        // broadcast and goes straight to CANCELLED.
        boolean cancelled = isCancelled(fromUri, timestamp);
        if (!cancelled) {
            broadcast(intent, "DOWNLOADING", new Intent());
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept",
                        intent.getStringExtra("com.calvelor.axc.extra.ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                if (type != null) {
                    // Drops parameters and lower-cases the type, so audio/MPEG; charset=x becomes
                    // audio/mpeg before it is compared with the unacceptable list. A rejected type
                    // becomes the error text.
                    type = type.split(";")[0].trim().toLowerCase();
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    error = "HTTP " + code;
                } else if (unacceptable != null && unacceptable.contains(type)) {
                    error = type;
                } else {
                    // getContentLength gives -1 when the server sends no length, and that -1 is
                    // then broadcast as the total.
                    long total = connection.getContentLength();
                    long progress = 0;
                    long lastReport = 0;
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        while (!cancelled && (count = in.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                            progress += count;
                            // Progress is broadcast at most every 500 ms. Because lastReport
                            // starts at 0, the first chunk is always reported.
                            if (System.currentTimeMillis() - lastReport >= 500) {
                                lastReport = System.currentTimeMillis();
                                broadcast(intent, "PROGRESS", new Intent()
                                        .putExtra("com.calvelor.axc.extra.PROGRESS_BYTES", progress)
                                        .putExtra("com.calvelor.axc.extra.TOTAL_BYTES", total));
                            }
                            // Checked after each write, so a cancel stops the loop before the next
                            // read.
                            cancelled = isCancelled(fromUri, timestamp);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                }
            } catch (IOException ex) {
                error = ex.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Both failure paths delete the file so no partial download stays behind. The error
        // message is the download_failed string filled with the URI and the error text.
        if (cancelled) {
            file.delete();
            broadcast(intent, "CANCELLED", new Intent());
        } else if (error != null) {
            file.delete();
            broadcast(intent, "ERROR", new Intent().putExtra(
                    AudioCacheService.EXTRA_ERROR_MESSAGE,
                    getString(R.string.download_failed, fromUri, error)));
        } else {
            broadcast(intent, "DOWNLOADED", new Intent());
        }
    }
}
