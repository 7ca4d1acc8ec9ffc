package com.calvelor.axc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.calvelor.axc.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * AudioCacheService as a screen uses it (its binder and intents), with the
 * services it starts run as Android would run them, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /** More than half the cache's capacity of 1024 KB. */
    private static final byte[] AUDIO = new byte[600 * 1024];

    /**
     * Its root replaces java.io.tmpdir, so each test starts with an empty cache directory.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every broadcast received. A test clears it before a step it awaits, so an earlier matching
     * broadcast cannot end the wait.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class name, so a later intent, such as a cancel, reaches the
     * instance already running.
     */
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    /**
     * Holds /slow.wav after its first 1000 bytes until counted down. tearDown also counts down, so
     * a blocked handler always returns.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private String tmpdir;
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Shared by every startCommand, so each start gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Filling with a non-zero value makes the content check fail on a zero-filled or truncated
        // file.
        Arrays.fill(AUDIO, (byte) 7);
        // Android points java.io.tmpdir at the app's cache directory
        tmpdir = System.getProperty("java.io.tmpdir");
        // Later tests expect the cache at <temporary folder>/audio_cache. tearDown restores the
        // old value.
        System.setProperty("java.io.tmpdir", folder.getRoot().getAbsolutePath());
        // Port 0 picks a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.wav", respond("audio/wav", false));
        server.createContext("/slow.wav", respond("audio/wav", true));
        // The service should refuse this type. The error message is expected to contain
        // "text/html".
        server.createContext("/page.html", respond("text/html; charset=utf-8", false));
        // A pool lets other requests be served while a /slow.wav handler waits on release.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_CACHE_STATUS_CHANGE}) {
            filter.addAction(action);
        }
        // A filter with CATEGORY_DEFAULT matches intents that carry that category and intents that
        // carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bind(controller);
    }

    @After
    public void tearDown() {
        // Freed before stop(0) so no handler thread stays blocked.
        release.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private HttpHandler respond(final String type, final boolean slow) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", type);
                // Content-Length is always the full size, so a paused /slow.wav looks like an
                // unfinished download.
                exchange.sendResponseHeaders(200, AUDIO.length);
                OutputStream out = exchange.getResponseBody();
                out.write(AUDIO, 0, 1000);
                // The flush lets the client receive data, and the service report downloading,
                // while the rest is held back.
                out.flush();
                try {
                    if (slow) {
                        release.await();
                    }
                } catch (InterruptedException ex) {
                    // An interrupted wait fails the request as an I/O error.
                    throw new IOException(ex);
                }
                out.write(AUDIO, 1000, AUDIO.length - 1000);
                out.close();
            }
        };
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // Takes the service through its binder, as a bound screen does.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(
                new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class)))
                .serviceReference.get();
    }

    /** Sends an intent as the screens' intent fallbacks do. */
    private void send(String action, String url) {
        controller.withIntent(new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, url))
                .startCommand(0, ++startId);
    }

    /** Runs the services started so far, one instance per service class as Android does. */
    private void runStartedServices() throws Exception {
        Intent intent;
        // The queue is read until empty, so services started while others run are run in the same
        // call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> runner = started.get(name);
            if (runner == null) {
                runner = Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create();
                started.put(name, runner);
            }
            runner.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the app until the service broadcasts the action (and status). */
    private Intent await(String action, String status) throws Exception {
        // At most 1000 rounds of about 10 ms, roughly 10 s, before the test fails.
        for (int i = 0; i < 1000; i++) {
            // Runs work posted to the main thread, such as toasts and local broadcast delivery.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            // Any matching broadcast since the last clear counts, not only new ones.
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(action) && (status == null
                        || status.equals(intent.getStringExtra(AudioCacheService.EXTRA_STATUS)))) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + action + " " + status + " in " + broadcasts);
        return null;
    }

    private String download(String url) throws Exception {
        // Without this, a DOWNLOADED from an earlier download would end the wait at once.
        broadcasts.clear();
        send(AudioCacheService.ACTION_DOWNLOAD, url);
        await(AudioCacheService.BROADCAST_DOWNLOADED, null);
        return service.getFilePath(url);
    }

    @Test
    public void downloadKeepsTheFileAndMarksTheItem() throws Exception {
        String url = url("/track.wav");
        File file = new File(download(url));
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals(new File(folder.getRoot(), "audio_cache"), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request finds the file and leaves no "Downloading" notification
        broadcasts.clear();
        // downloadFile returns true for a file already in the cache and broadcasts
        // ALREADY_IN_CACHE.
        assertTrue(service.downloadFile(url));
        assertEquals(file.getPath(), await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, null)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedOrMissingDownloadEndsInError() throws Exception {
        // No context is registered for /missing.wav, so the server answers 404.
        String[][] cases = {{"/page.html", "text/html"}, {"/missing.wav", "404"}};
        for (String[] c : cases) {
            String url = url(c[0]);
            broadcasts.clear();
            send(AudioCacheService.ACTION_DOWNLOAD, url);
            Intent error = await(AudioCacheService.BROADCAST_ERROR, null);
            assertEquals(url, error.getStringExtra(AudioCacheService.EXTRA_FILE));
            assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains(c[1]));
            assertEquals(CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(service.getCacheItem(url).downloaded);
            assertFalse(new File(service.getCacheDirectory(), service.getFileName(url)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesThePartialFile() throws Exception {
        String url = url("/slow.wav");
        send(AudioCacheService.ACTION_DOWNLOAD, url);
        // The download is running and holds a partial file when the cancel is sent.
        await(AudioCacheService.BROADCAST_DOWNLOADING, null);
        service.cancelDownload(url);
        // Delivers the cancel to the download service instance that is already running.
        runStartedServices();
        // Released after the cancel so the download resumes and must notice it was cancelled.
        release.countDown();
        await(AudioCacheService.BROADCAST_CACHE_STATUS_CHANGE, CacheState.CANCELLED.name());
        assertFalse(service.getCacheItem(url).downloaded);
        // The partial file has been removed from the cache directory.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        for (Intent intent : broadcasts) {
            assertFalse(intent.getAction().equals(AudioCacheService.BROADCAST_DOWNLOADED));
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = url("/track.wav");
        String path = download(url);
        send(AudioCacheService.ACTION_DELETE, url);
        assertEquals(path, await(AudioCacheService.BROADCAST_DELETED, null)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.getCacheItem(url).downloaded);
    }

    @Test
    public void filesBeyondTheCapacityAreDeletedOldestFirst() throws Exception {
        // The query strings make two cache entries for the same resource. 2 × 600 KB = 1200 KB is
        // more than the 1024 KB capacity, so the first is evicted.
        String first = url("/track.wav?1");
        String second = url("/track.wav?2");
        String firstPath = download(first);
        String secondPath = download(second);
        // The second download cleared broadcasts, so this DELETED was sent during that download.
        assertEquals(first, await(AudioCacheService.BROADCAST_DELETED, null)
                .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(new File(firstPath).exists());
        assertFalse(service.getCacheItem(first).downloaded);
        assertTrue(new File(secondPath).exists());
    }

    @Test
    public void savedCacheIsLoadedByANewService() throws Exception {
        String cacheFile = "test_audio_cache.dat";
        String url = url("/track.wav");
        // Opened before the download so the finished download is saved to cacheFile.
        service.openCache(cacheFile);
        String path = download(url);
        await(AudioCacheService.BROADCAST_SAVED, null);
        controller.destroy();
        // A new process: no map is registered any more
        AudioCacheService.registerCache(cacheFile, null);

        broadcasts.clear();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bind(controller);
        service.openCache(cacheFile);
        await(AudioCacheService.BROADCAST_LOADED, null);
        assertTrue(service.hasItem(url));
        CacheItem item = service.getCacheItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertEquals(path, service.getFilePath(url));
    }
}
