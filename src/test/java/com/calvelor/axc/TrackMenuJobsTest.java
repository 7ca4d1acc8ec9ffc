package com.calvelor.axc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The jobs of a track's context menu (track info, ringtones, share, offline cache) on each audio screen,
 * started as the launcher starts it, against the media host stand-in.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackMenuJobsTest {
    /**
     * Row indexes in the six-row playlist; REMOTE_ONE lists the same URL as REMOTE, and row 1 is
     * not used.
     */
    private static final int ASSET = 0;
    private static final int REMOTE = 2;
    private static final int STREAM = 3;
    private static final int REMOTE_ONE = 4;
    private static final int SECOND = 5;
    private static final String TRACK_URL = "http://localhost:8089/track.wav";
    private static final String SECOND_URL = "http://localhost:8089/second.wav";

    /**
     * "{0}" is the screen's simple name, so each run is labelled by its screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : new Class<?>[] {Audio503201.class, Audio503213.class, Audio503219.class,
                Audio503230.class, Audio503237.class, Audio503242.class}) {
            screens.add(new Object[] {screen.getSimpleName(), screen});
        }
        return screens;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Class<? extends Activity> screen;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The last entry is the source the player prepared most recently; tests compare it with the
     * cached file.
     */
    private final List<DataSource> played = Collections.synchronizedList(new ArrayList<DataSource>());
    private String tmpdir;
    private MediaHost host;
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private int startId;

    public TrackMenuJobsTest(String name, Class<? extends Activity> screen) {
        this.screen = screen;
    }

    /** A state the test waits for while the app runs. */
    private abstract static class Until {
        abstract boolean done() throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        // Android points java.io.tmpdir at the app's cache directory
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        host = MediaHost.start();
        app = RuntimeEnvironment.getApplication();
        // Drops Robolectric's scoped-storage media store: the app targets SDK 27, which inserts file paths
        ShadowContentResolver.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every asset opens as the same source, so its tags can be given before the screen opens it
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                played.add(source);
                // 1000 ms duration with no preparation delay: long enough that the 300 ms the
                // playback test advances does not reach the end.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // Bound before the screen is built, so its bindService calls are answered by these
        // instances.
        audio = bind(AudioService.class, "com.calvelor.axc.audio.action.START");
        cache = bind(AudioCacheService.class, "com.calvelor.axc.AudioCache.action.START");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        // setup() runs create, start and resume and makes the screen visible, as a launch does.
        controller = Robolectric.buildActivity(screen, launcher).setup();
        activity = controller.get();
        runUntil("the expanded playlist", new Until() {
            @Override
            boolean done() {
                RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
                // Six rows: the row constants index into this list.
                return adapter != null && adapter.getItemCount() == 6;
            }
        });
    }

    @After
    public void tearDown() {
        // The screen goes first, so it unbinds while the services still exist.
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // This static registration outlives the test instance, and every screen runs every test,
        // so it is set back to null here.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Also undoes the file descriptor transform set in setUp.
        DataSource.reset();
        host.stop();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** Creates a service the screen binds, and answers the screen's bind intent with it. */
    private <S extends Service> S bind(Class<S> type, String action) {
        ServiceController<S> service = Robolectric.buildService(type).create();
        // Keyed by class name, the key runStartedServices looks up, so a start reaches the bound
        // instance.
        services.put(type.getName(), service);
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.get().onBind(intent));
        return service.get();
    }

    /** Runs the services started so far, one instance per service class as Android does. */
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // Services that are started but never bound are built on their first start.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            // Each start gets a new, increasing start id.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the app (main looper, started services, background work) until the state is reached. */
    private void runUntil(String what, Until until) throws Exception {
        // At most 1000 rounds of 10 ms sleep, about 10 seconds plus the work, before the test
        // fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (until.done()) {
                return;
            }
            // Gives background threads (tasks, downloads, the local host) time to move on between
            // rounds.
            Thread.sleep(10);
        }
        fail("no " + what);
    }

    /** Long-presses the row, as a user opens its context menu, and returns the menu dialog's list. */
    private ListView longPress(int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // An off-screen row has no view holder until the scroll is laid out, so the looper must
        // idle first.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        // The context menu is an AlertDialog whose list items are the MenuItems.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** The entries of the row's context menu. */
    private List<String> entries(int row) {
        ListView menu = longPress(row);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        // Not left showing, so a later wait on the latest dialog cannot match this menu.
        ShadowDialog.getLatestDialog().dismiss();
        return titles;
    }

    private List<String> titles(int... entries) {
        List<String> titles = new ArrayList<>();
        for (int entry : entries) {
            titles.add(app.getString(entry));
        }
        return titles;
    }

    /** Opens the row's context menu and chooses the entry. */
    private void choose(int row, int entry) {
        ListView menu = longPress(row);
        String title = app.getString(entry);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                // The click handler runs on the main looper, so it is idled before returning.
                shadowOf(menu).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(title + " not offered for row " + row);
    }

    private String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // GONE and INVISIBLE both read as null.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Chooses "Track info" for the row and returns the dialog it ends in. */
    private Dialog trackInfo(int row) throws Exception {
        choose(row, R.string.audio_context_menu_track_info);
        runUntil("track info dialog", new Until() {
            @Override
            boolean done() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A showing dialog with title_text is the track info dialog, not the context menu.
                return dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Android prepares a managed dialog on every show, Robolectric only when it creates it: drop it
        activity.removeDialog(2);
        return dialog;
    }

    /** The title, artist, album, year and stream status the dialog shows (null: hidden). */
    private List<String> fields(Dialog dialog) {
        return Arrays.asList(text(dialog, R.id.title_text), text(dialog, R.id.artist_text),
                text(dialog, R.id.album_text), text(dialog, R.id.year_text), text(dialog, R.id.shoutcast_text));
    }

    private static void tag(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws Exception {
        // An empty title falls back to the row's name ("Track 1"), while an empty album is hidden
        // (null); non-streams show no stream status.
        tag(DataSource.toDataSource("asset"), "", "Asset artist", "Asset album", "1999");
        tag(DataSource.toDataSource(TRACK_URL, new HashMap<String, String>()), "", "Remote artist", "", "2001");

        assertEquals(Arrays.asList("Track 1", "Asset artist", "Asset album", "1999", null), fields(trackInfo(ASSET)));
        assertEquals(Arrays.asList("Remote track", "Remote artist", null, "2001", null), fields(trackInfo(REMOTE)));

        Dialog stream = trackInfo(STREAM);
        // The stream title is "Live stream", a blank line, then the song from the status page.
        assertEquals("Live stream\n\nStand-in Artist - Song, with a comma", text(stream, R.id.title_text));
        assertEquals("Server online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
                text(stream, R.id.shoutcast_text));
        assertNull(text(stream, R.id.artist_text));
    }

    @Test
    public void unreachableStreamShowsItsTitleOnlyAndIsNotAskedAgain() throws Exception {
        // With the status page out of reach, the dialog shows only the stream title.
        host.unreachable();
        List<String> titleOnly = Arrays.asList("Live stream", null, null, null, null);
        assertEquals(titleOnly, fields(trackInfo(STREAM)));
        // The host is back, but the screen remembers the failed status page
        host.stop();
        host = MediaHost.start();
        assertEquals(titleOnly, fields(trackInfo(STREAM)));
    }

    @Test
    public void setsEachSoundTypeAndTellsTheUser() throws Exception {
        int[][] cases = {
                {R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE, R.string.ringtone},
                {R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION,
                        R.string.notification_sound},
                {R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM, R.string.alarm_sound},
        };
        for (int[] c : cases) {
            // Unset before the choice, so the non-null URI afterwards proves this choice set it.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, c[1]));
            choose(ASSET, c[0]);
            // For example "Track 1" plus the name of the sound type, as the toast shows it.
            final String message = app.getString(R.string.sound_set, "Track 1", app.getString(c[2]));
            runUntil(message, new Until() {
                @Override
                boolean done() {
                    return message.equals(ShadowToast.getTextOfLatestToast());
                }
            });
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, c[1]));
        }
    }

    /** The user's choice on the system's write-settings screen. */
    private void allowWriteSettings(boolean allowed) {
        ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Checks the confirm dialog's message and presses OK. */
    private void confirm(int message) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(message), text(dialog, android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the alarm sound without the write-settings and storage permissions, and allows the first. */
    private ShadowActivity.PermissionsRequest askForAlarmSound() {
        // Denied write-settings makes the app ask first and open the system settings screen.
        allowWriteSettings(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With rationale required, the storage request is preceded by a confirm dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(ASSET, R.string.audio_context_menu_alarm_sound);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for this app's package only.
        assertEquals("package:com.calvelor.axc", settings.intent.getDataString());
        allowWriteSettings(true);
        // Returning from the settings screen with the op now allowed moves on to the storage
        // permission.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        confirm(R.string.file_save_permission_request);
        // The storage request the app made after the second confirm.
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void alarmSoundAfterWriteSettingsAndStoragePermission() throws Exception {
        ShadowActivity.PermissionsRequest request = askForAlarmSound();
        assertEquals(3, request.requestCode);
        // Granted before the result is delivered, as Android updates the permission before the
        // callback; the result is fed back by hand with the app's request code, 3.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        runUntil("alarm sound", new Until() {
            @Override
            boolean done() {
                return RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null;
            }
        });
    }

    @Test
    public void refusesLiveStreamMissingStorageAndRefusedPermission() throws Exception {
        // A live stream is refused at once, with no permission or storage check.
        choose(STREAM, R.string.audio_context_menu_ringtone);
        assertEquals("Unable to set a live stream as ringtone", ShadowToast.getTextOfLatestToast());
        // Without mounted storage the sound is refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(ASSET, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowActivity.PermissionsRequest request = askForAlarmSound();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denied storage permission starts no service and leaves every default sound unset.
        assertNull(shadowOf(app).peekNextStartedService());
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    @Test
    public void shareSendsTheListeningToText() {
        choose(REMOTE, R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text is "Listening to ", the row's title, a space and the URL.
        assertEquals("Listening to Remote track " + TRACK_URL, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private File[] cacheFiles() {
        File[] files = new File(folder.getRoot(), "audio_cache").listFiles();
        // listFiles() returns null while the directory does not exist yet, which reads as no
        // files.
        return files == null ? new File[0] : files;
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileAndDeleteRemovesIt() throws Exception {
        choose(REMOTE, R.string.audio_context_menu_download_and_play);
        runUntil("the downloaded track playing", new Until() {
            @Override
            boolean done() {
                return audio.isPlaying() && TRACK_URL.equals(audio.getCurrentItem().url);
            }
        });
        File[] files = cacheFiles();
        assertEquals(1, files.length);
        // The stub path is relative to the directory the tests run in.
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/track.wav").toPath()),
                Files.readAllBytes(files[0].toPath()));
        // The player was given the local file path, not the URL.
        assertEquals(DataSource.toDataSource(files[0].getPath()), played.get(played.size() - 1));
        assertTrue(entries(REMOTE).containsAll(titles(R.string.audio_context_menu_pause,
                R.string.audio_context_menu_stop, R.string.audio_context_menu_restart,
                R.string.audio_context_menu_delete_download)));

        // The same URL further down the list plays from the file too
        choose(REMOTE_ONE, R.string.audio_context_menu_play);
        runUntil("the other row playing", new Until() {
            @Override
            boolean done() {
                return audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == REMOTE_ONE;
            }
        });
        assertEquals(DataSource.toDataSource(files[0].getPath()), played.get(played.size() - 1));

        choose(REMOTE, R.string.audio_context_menu_delete_download);
        runUntil("the file deleted", new Until() {
            @Override
            boolean done() {
                return cacheFiles().length == 0;
            }
        });
        List<String> entries = entries(REMOTE);
        assertTrue(entries.containsAll(titles(R.string.audio_context_menu_download_and_play,
                R.string.audio_context_menu_download)));
        assertFalse(entries.contains(app.getString(R.string.audio_context_menu_delete_download)));
    }

    private void runUntilCached(final String url, final CacheItem.CacheState state) throws Exception {
        runUntil(url + " " + state, new Until() {
            @Override
            boolean done() {
                return cache.getCacheItem(url).state == state;
            }
        });
    }

    @Test
    public void failedOrCancelledDownloadPlaysNothingKeepsNoFileAndIsOfferedAgain() throws Exception {
        // The first download fails; the second is held so it is still DOWNLOADING when cancelled.
        host.fail("/track.wav");
        host.hold("/second.wav");
        choose(REMOTE, R.string.audio_context_menu_download_and_play);
        choose(SECOND, R.string.audio_context_menu_download);
        runUntilCached(TRACK_URL, CacheItem.CacheState.ERROR);
        runUntilCached(SECOND_URL, CacheItem.CacheState.DOWNLOADING);
        choose(SECOND, R.string.audio_context_menu_cancel_download);
        // Delivers the cancel to the cache service before the held download is released, so it
        // ends CANCELLED instead of finishing.
        runStartedServices();
        host.release();
        runUntilCached(SECOND_URL, CacheItem.CacheState.CANCELLED);
        // The failed download-and-play never falls back to playing the URL.
        assertFalse(played.contains(DataSource.toDataSource(TRACK_URL)));
        assertEquals(0, cacheFiles().length);
        for (int row : new int[] {REMOTE, SECOND}) {
            List<String> entries = entries(row);
            assertTrue(entries.containsAll(titles(R.string.audio_context_menu_download_and_play,
                    R.string.audio_context_menu_download)));
            assertFalse(entries.contains(app.getString(R.string.audio_context_menu_cancel_download)));
        }
    }

    private void runUntilPlayback(final AudioService.PlaybackState state) throws Exception {
        runUntil(state.name(), new Until() {
            @Override
            boolean done() {
                return audio.getPlaybackState() == state;
            }
        });
    }

    @Test
    public void pausePlayRestartAndStopActOnThePlayingTrack() throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A tap on the row starts playback; the menu then acts on the playing track.
        list.findViewHolderForAdapterPosition(ASSET).itemView.performClick();
        runUntilPlayback(AudioService.PlaybackState.Playing);
        choose(ASSET, R.string.audio_context_menu_pause);
        runUntilPlayback(AudioService.PlaybackState.Paused);
        choose(ASSET, R.string.audio_context_menu_play);
        runUntilPlayback(AudioService.PlaybackState.Playing);
        // Advances the looper clock 300 ms, within the 1000 ms duration, so playback is still
        // running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(audio.getCurrentPosition() >= 300);
        choose(ASSET, R.string.audio_context_menu_restart);
        // choose() idles the looper, so the restart has already taken effect here.
        assertTrue(audio.getCurrentPosition() < 300);
        assertTrue(audio.isPlaying());
        choose(ASSET, R.string.audio_context_menu_stop);
        runUntilPlayback(AudioService.PlaybackState.Stopped);
    }
}
