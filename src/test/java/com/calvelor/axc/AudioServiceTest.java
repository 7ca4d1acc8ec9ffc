package com.calvelor.axc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService driven by intents as the audio screens send them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The same URL is the third track of the test playlist, and the failure test makes it throw.
     */
    private static final String URL = "http://localhost/track.wav";

    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source reports a 1000 ms duration and no preparation delay, so idling the looper
        // for 1000 ms is enough for a track to complete.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.calvelor.axc.broadcast.STATE_CHANGED");
        filter.addAction("com.calvelor.axc.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.calvelor.axc.broadcast.POSITION_CHANGED");
        filter.addAction("com.calvelor.axc.broadcast.TRACK_CHANGED");
        filter.addAction("com.calvelor.axc.broadcast.ERROR");
        // A broadcast's categories must all be in the filter to match, so adding the default
        // category also catches broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every matching broadcast is kept in arrival order; states() and extras() read this list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Indices 0 and 1 are assets and index 2 is the remote URL.
        playlist = playlist("Audio503201/playlist_0");
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    /**
     * Only the id varies, so the download test can tell the playlist it waits for from an
     * unrelated one with the same tracks.
     */
    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Test");
        expander.folder = "Audio503201/playlist_0";
        expander.ownerClassName = Audio503201.class.getName();
        // The four arrays are parallel, one entry per track: file or URL, title, description and
        // type.
        return expander.expand(new String[] {"track_1.wav", "track_2.wav", URL},
                new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
                new String[] {"ASSET", "ASSET", "REMOTE"}).build();
    }

    private void send(String action, int index) {
        // Flags 0 and start id 1, as for a first start.
        controller.withIntent(new Intent(action).putExtra("com.calvelor.axc.extra.TRACK_INDEX", index))
                .startCommand(0, 1);
        // Idling runs the service's posted work and delivers its local broadcasts before anything
        // is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                // With no extras this records "null", so a broadcast that lacks the extra still
                // shows up in the list.
                values.add(String.valueOf(intent.getExtras() == null ? null : intent.getExtras().get(extra)));
            }
        }
        return values;
    }

    private List<String> states() {
        return extras("com.calvelor.axc.broadcast.STATE_CHANGED", "com.calvelor.axc.extra.STATE");
    }

    @Test
    public void streamsAUrlTrackInTheForeground() {
        // Index 2 is the REMOTE track.
        send(service.getPlayAction(), 2);
        assertTrue(service.isStreaming());
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(URL, service.getCurrentItem().url);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pausesResumesAndStopsItselfWhenUnbound() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), 0);
        // Resuming from Paused goes straight to Playing, with no second Preparing.
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
        assertFalse(service.isTrackLoaded());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        // No client is bound, so after Stopped the service must have stopped itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void completionFollowsRepeatMode() {
        List<String> outcomes = new ArrayList<>();
        // All modes run one after another on the same service and playlist.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            // ONE_TRACK starts from index 1 so a replay cannot be mistaken for a wrap to 0; the
            // others start from the last track, where OFF must stop and ALL_TRACKS must wrap.
            send(service.getPlayAction(), mode == Playlist.RepeatMode.ONE_TRACK ? 1 : 2);
            // Clearing after play leaves only the broadcasts caused by completion.
            broadcasts.clear();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            outcomes.add(mode + ":" + states() + playlist.getCurrentIndex());
            broadcasts.clear();
        }
        // OFF stops on the last index, ONE_TRACK plays index 1 again and ALL_TRACKS wraps to 0.
        assertEquals(Arrays.asList("OFF:[Stopped]2", "ONE_TRACK:[Preparing, Playing]1",
                "ALL_TRACKS:[Preparing, Playing]0"), outcomes);
    }

    @Test
    public void failingSourceGivesErrorAndStopped() {
        // Opening this URL now throws, so preparation fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("refused"));
        send(service.getPlayAction(), 2);
        assertEquals("[Preparing, Stopped]", states().toString());
        // The message names the failing track by its title.
        assertEquals("[Unable to play Three]", extras("com.calvelor.axc.broadcast.ERROR",
                "com.calvelor.axc.extra.ERROR_MESSAGE").toString());
    }

    @Test
    public void downloadThenPlayWaitsForItsPlaylist() {
        Intent load = new Intent(app, Audio503201_PlaylistManager.class);
        // The service does not hold the playlist "other", so it can only fire the pending intent
        // that loads it.
        controller.withIntent(new Intent(service.getPlayAction())
                .putExtra("com.calvelor.axc.extra.TRACK_INDEX", 1)
                .putExtra("com.calvelor.axc.extra.PLAYLIST_ID", "other")
                .putExtra("com.calvelor.axc.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, load, 0))).startCommand(0, 1);
        // The manager is started and nothing plays until that playlist arrives.
        assertEquals(load.getComponent(), shadowOf(app).getNextStartedService().getComponent());
        assertTrue(service.isStopped());
        // A load notice for another id leaves the service waiting.
        AudioService.onPlaylistLoaded(playlist("unrelated"));
        // The screen's expansion of the waited-for playlist ends first
        Playlist.PlaylistExpander original = new Playlist.PlaylistExpander("other", "Other");
        original.folder = "Audio503201/playlist_0";
        original.ownerClassName = Audio503201.class.getName();
        Audio503201_PlaylistManager.setCurrentPlaylist(original.build());
        String extra = "com.calvelor.axc.PlaylistManager.extra.";
        Robolectric.buildService(Audio503201_PlaylistManager.class).create().get().onHandleIntent(
                new Intent("com.calvelor.axc.Audio503201.PlaylistManager.action.EXPAND")
                        .putExtra(extra + "FILES_RES_ID", R.array.Audio503201_track_files)
                        .putExtra(extra + "TITLES_RES_ID", R.array.Audio503201_track_titles)
                        .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio503201_track_descriptions)
                        .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio503201_track_types));
        // The notice for the awaited id resumes the pending play, with the manager's playlist and
        // not the one passed here, as the assertSame below shows.
        AudioService.onPlaylistLoaded(playlist("other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Audio503201_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        // Index 1 of the expanded resource tracks.
        assertEquals("Track 2", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
