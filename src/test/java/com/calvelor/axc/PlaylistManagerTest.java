package com.calvelor.axc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The six playlist managers run as the screens start them, and the playlist rules the screens rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String[] SCREENS = {"503201", "503213", "503219", "503230", "503237", "503242"};
    private static final String EXTRA = "com.calvelor.axc.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Volatile because the handler reads it on a server thread while the test thread changes it.
     */
    private volatile boolean serveM3u = true;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/playlist.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // One titled entry and one relative entry; the relative one must come back
                // resolved against the M3U's own base URL.
                byte[] body = "#EXTM3U\n#EXTINF:1,Remote one\nhttp://localhost:8089/track.wav\nsecond.wav\n"
                        .getBytes("UTF-8");
                // With the M3U off, the answer is a 404 with no body.
                exchange.sendResponseHeaders(serveM3u ? 200 : 404, serveM3u ? body.length : -1);
                exchange.getResponseBody().write(serveM3u ? body : new byte[0]);
                exchange.close();
            }
        });
        server.start();
        // The track arrays name the media host on port 8089: reach this server in its place, as their HTTP proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    @After
    public void tearDown() {
        // Clearing them keeps later tests from reaching a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        server.stop(0);
    }

    @Test
    public void expandReplacesTheM3uByItsTracksAndSaves() throws Exception {
        for (String screen : SCREENS) {
            String file = "Audio" + screen + "_playlist.json";
            // Each screen's resource tracks contain an entry that can be expanded.
            assertTrue(Playlist.isExpandable(context, array(screen, "types"), array(screen, "files")));
            Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(context);
            placeholder.folder = "Audio" + screen + "/playlist";
            placeholder.ownerClassName = "Audio" + screen;
            setPlaceholder(screen, placeholder.build());
            Intent expand = new Intent()
                    .putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"))
                    .putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

            // The broadcasts in order, then the status the manager stored.
            assertEquals(screen, "PLAYLIST_EXPANDED PLAYLIST_SAVED SAVED", run(screen, "EXPAND", expand));
            Playlist saved = read(file);
            // Five resource tracks with the M3U at index 4 replaced by its two entries gives 6.
            assertEquals(screen, 6, saved.size());
            assertEquals("http://localhost:8089/second.wav", saved.getItemUrl(5));
            assertEquals("Remote one", saved.getItem(4).title);
            assertEquals(placeholder.folder, saved.folder);
            // The expanded playlist takes its folder as its id.
            assertEquals(placeholder.folder, saved.id);
            assertEquals(placeholder.ownerClassName, saved.ownerClassName);

            // The M3U now answers 404: expansion still reports success but keeps the M3U entry, so
            // 5 tracks remain.
            serveM3u = false;
            assertEquals(screen, "PLAYLIST_EXPANDED PLAYLIST_SAVED SAVED", run(screen, "EXPAND", expand));
            saved = read(file);
            assertEquals(5, saved.size());
            assertEquals(AudioItem.TrackType.M3U, saved.getItem(4).trackType);
            // Restored for the next screen.
            serveM3u = true;
        }
    }

    @Test
    public void loadReportsFreshStaleMissingAndUnreadableFiles() throws Exception {
        for (String screen : SCREENS) {
            String file = "Audio" + screen + "_playlist.json";
            Intent save = new Intent().putExtra(EXTRA + "FILENAME", file);
            // Each screen has its own file name, so nothing is saved yet.
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(screen, "LOAD", load(file, 0)));

            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
            builder.folder = "Audio" + screen + "/playlist";
            setPlaceholder(screen, builder.fromResources(context, array(screen, "files"), array(screen, "titles"),
                    array(screen, "descriptions"), array(screen, "types")).build());
            assertEquals("PLAYLIST_SAVED SAVED", run(screen, "SAVE", save));
            // One day of allowed age covers a playlist saved moments ago.
            assertEquals("PLAYLIST_LOADED FRESH", run(screen, "LOAD", load(file, DateUtils.DAY_IN_MILLIS)));

            // Re-saving the loaded playlist keeps the time it was built, so it still grows stale.
            Thread.sleep(20);
            assertEquals("PLAYLIST_SAVED SAVED", run(screen, "SAVE", save));
            // The 20 ms pause above makes the playlist older than the 10 ms allowed.
            assertEquals("PLAYLIST_NOT_LOADED STALE", run(screen, "LOAD", load(file, 10)));

            OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
            // Truncated JSON overwrites the saved file so loading fails to parse.
            out.write("{\"items\":".getBytes("UTF-8"));
            out.close();
            assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(screen, "LOAD", load(file, 0)));
        }
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffleModes() {
        Playlist playlist = new Playlist.PlaylistExpander(context).fromResources(context,
                R.array.Audio503201_track_files, R.array.Audio503201_track_titles,
                R.array.Audio503201_track_descriptions, R.array.Audio503201_track_types).build();
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // The Audio503201 resources give five tracks, indices 0 to 4.
        playlist.setCurrentIndex(3);
        // Completion repeats the track in ONE_TRACK, while a manual advance moves on.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(4, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, advancing past the last track fails and keeps the index.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(4, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        // With repeat off, previous at 0 stays at 0.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 to 4, advance from 4 to 0.
        playlist.previous();
        assertEquals(4, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertTrue(playlist.sharesShuffleOrder(playlist));
        // -1 makes the first advance land on the first track of the shuffle order.
        playlist.setCurrentIndex(-1);
        List<Integer> played = new ArrayList<Integer>();
        for (int i = 0; i < playlist.size(); i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            played.add(playlist.getCurrentIndex());
        }
        // size() advances visit every track exactly once.
        assertEquals(playlist.size(), new HashSet<Integer>(played).size());
        playlist.previous();
        // Previous steps back along the shuffle order, not by index.
        assertEquals(played.get(played.size() - 2).intValue(), playlist.getCurrentIndex());
    }

    private int array(String screen, String kind) {
        // Resolved by name so one loop covers all six screens; a missing array gives id 0.
        return context.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array",
                context.getPackageName());
    }

    private static Intent load(String file, long maxAgeMillis) {
        return new Intent().putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private Playlist read(String file) throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, file);
        return loader.createPlaylist(context);
    }

    /** Hands the manager its placeholder playlist, as the screen does before EXPAND or SAVE. */
    private static void setPlaceholder(String screen, Playlist playlist) throws Exception {
        // Looked up by name so one loop covers all six managers.
        Class<?> type = Class.forName("com.calvelor.axc.Audio" + screen + "_PlaylistManager");
        Method set = type.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        set.setAccessible(true);
        set.invoke(null, playlist);
    }

    /**
     * Runs one request through the screen's manager and returns the broadcasts it sent, then the status it stored.
     */
    @SuppressWarnings("unchecked")
    private String run(String screen, String action, Intent extras) throws Exception {
        String prefix = "com.calvelor.axc.Audio" + screen + ".PlaylistManager.";
        final StringBuilder outcome = new StringBuilder();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                outcome.append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)).append(' ');
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        Class<? extends Service> type = (Class<? extends Service>) Class.forName(
                "com.calvelor.axc.Audio" + screen + "_PlaylistManager");
        Intent intent = new Intent(extras).setAction(prefix + "action." + action).setClass(context, type);
        // create() runs onCreate on the built manager.
        Service manager = Robolectric.buildService(type, intent).create().get();
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Called directly so the request finishes on the test thread before the broadcasts are
        // read.
        onHandleIntent.invoke(manager, intent);
        // Local broadcasts are delivered on the main looper, so it must idle before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering keeps one run's broadcasts out of the next run's outcome.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // The preferences are named by the prefix without its trailing dot; a missing STATUS reads
        // as "null".
        return outcome + context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }
}
