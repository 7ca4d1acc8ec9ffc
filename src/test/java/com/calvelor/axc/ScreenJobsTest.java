package com.calvelor.axc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of each of the six screens, opened from its MAIN/LAUNCHER entry in the manifest,
 * with the services the screen starts and binds driven as the app would, and the media host stand-in serving.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    private static final String REMOTE = "http://localhost:8089/track.wav";
    /**
     * The six rows after expansion: the screens' M3U entry is replaced by two remote tracks.
     */
    private static final List<String> EXPANDED = Arrays.asList("Track 1", "Track 2", "Remote track", "Live stream",
            "Remote track one", "Remote track two");

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String name : new String[] {"Audio503201", "Audio503213", "Audio503219", "Audio503230", "Audio503237",
                "Audio503242"}) {
            screens.add(new Object[] {name});
        }
        return screens;
    }

    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaHost host;
    private ServiceController<AudioService> audio;
    private ActivityController<Activity> screen;
    private Activity activity;

    public ScreenJobsTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws IOException {
        host = MediaHost.start();
        // The 1000 ms duration is what the seek bar's maximum must show.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        audio = Robolectric.buildService(AudioService.class).create();
        Service cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The screen's bindService calls then receive these instances' binders.
        bind(new Intent("com.calvelor.axc.audio.action.START", null, app, AudioService.class), audio.get());
        bind(new Intent("com.calvelor.axc.AudioCache.action.START", null, app, AudioCacheService.class), cache);
    }

    /** What binding this intent gives the screen, as the system would. */
    private void bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    @After
    public void tearDown() {
        // This also clears the proxy properties, so later tests are not sent to a stopped server.
        host.stop();
    }

    private void open() throws Exception {
        open(-1, false);
    }

    /**
     * Opens the screen as the launcher does, from its MAIN/LAUNCHER entry in the manifest, with this AutoPlayTrack;
     * loadFirst: its playlist loads before the service connection arrives, an order the system may take.
     */
    @SuppressWarnings("unchecked")
    private void open(int autoPlayTrack, boolean loadFirst) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        launcher.putExtra("AutoPlayTrack", autoPlayTrack);
        ResolveInfo entry = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(app.getPackageName() + "." + name)) {
                entry = info;
            }
        }
        assertNotNull(name + " has a launcher entry", entry);
        launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        // Only created and started here, so loadFirst can run the manager's work before the screen
        // resumes.
        screen = Robolectric.buildActivity((Class<Activity>) Class.forName(entry.activityInfo.name), launcher).create().start();
        // loadFirst: the manager's work, then its broadcasts (flushed by one the screen ignores), before the connection
        if (loadFirst) {
            // Only the manager intents at the front of the queue run early; anything else waits
            // for run().
            for (Intent next; (next = shadowOf(app).peekNextStartedService()) != null
                    && next.getComponent().getClassName().endsWith("_PlaylistManager"); ) {
                handle(shadowOf(app).getNextStartedService());
            }
            LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("com.calvelor.axc." + name
                    + ".PlaylistManager.broadcast.PLAYLIST_SAVED"));
        }
        activity = screen.postCreate(null).resume().visible().topActivityResumed(true).get();
        run();
    }

    /** Runs what the screen asked of its services (started intents), as the system would, until all is idle. */
    private void run() throws Exception {
        ShadowLooper.idleMainLooper();
        // Each handled intent may start more services, so the looper idles and the queue is read
        // again until empty.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            handle(started);
        }
        // Measuring and laying out makes the list create its rows; 2000 px is tall enough for all
        // six.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    /** Runs this started service intent, as the system would. */
    @SuppressWarnings("unchecked")
    private void handle(Intent started) throws Exception {
        Class<?> type = Class.forName(started.getComponent().getClassName());
        if (type == AudioService.class) {
            // The shared controller keeps one AudioService, the same one the screen is bound to.
            audio.withIntent(started).startCommand(0, 1);
        } else if (IntentService.class.isAssignableFrom(type) && type.getSimpleName().endsWith("_PlaylistManager")) {
            // A new manager per intent, given onCreate and then its request on the test thread.
            Service manager = Robolectric.buildService((Class<Service>) type, started).get();
            manager.onCreate();
            // Looked up on IntentService, where it is declared; invoke still dispatches to the
            // manager's override.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(manager, started);
        }
    }

    /**
     * Only children laid out by run() are read.
     */
    private List<String> rows() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private void tap(int row) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // This finds no holder unless run() has laid the list out.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        run();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        run();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String playing() {
        AudioItem item = audio.get().getCurrentItem();
        return audio.get().getPlaybackState() + (item == null ? "" : " " + item.title);
    }

    @Test
    public void opensWithItsTitleAndTracks() throws Exception {
        // Checked before open() so the screens already use the chosen media host.
        String media = host.useStandInIfRunning() ? "stand-in on 8089" : "test media host";
        open();
        CharSequence title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        System.out.println(name + ": " + title + " | " + rows() + " (" + media + ")");
        assertEquals(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string",
                app.getPackageName())), title.toString());
        assertEquals(EXPANDED, rows());
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        open();
        tap(1);
        assertEquals("Playing Track 2", playing());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void playsPausesResumesAndStops() throws Exception {
        open();
        // Play before any track is chosen plays the first one
        click(R.id.play);
        assertEquals("Playing Track 1", playing());
        assertEquals("Track 1", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        click(R.id.pause);
        assertEquals("Paused Track 1", playing());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals("Playing Track 1", playing());
        assertTrue(shown(R.id.pause));
        menu(R.id.stop);
        assertEquals("Stopped", playing());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPreviousWhilePlayingAndNot() throws Exception {
        open();
        tap(0);
        click(R.id.next);
        assertEquals("Playing Track 2", playing());
        click(R.id.prev);
        assertEquals("Playing Track 1", playing());

        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("other", "Other screen");
        other.folder = "Audio503201/playlist_0";
        other.ownerClassName = Audio503201.class.getName();
        audio.get().setPlaylist(other.expand(new String[] {"track_1.wav"}, new String[] {"Other"},
                new String[] {""}, new String[] {"ASSET"}).build());
        // The service now plays another screen's playlist.
        audio.withIntent(new Intent(audio.get().getPlayAction()).putExtra("com.calvelor.axc.extra.TRACK_INDEX", 0))
                .startCommand(0, 1);
        click(R.id.next);
        click(R.id.next);
        // Next and previous move only this screen's selection, from Track 1 to 2 to 3 and back to
        // 2, while Other keeps playing.
        click(R.id.prev);
        assertEquals("Playing Other", playing());
        click(R.id.play);
        // Play then starts this screen's selection.
        assertEquals("Playing Track 2", playing());
    }

    @Test
    public void openingWhileATrackPlaysLeavesItPlaying() throws Exception {
        open();
        tap(1);
        // Both with no auto-play track and with track 0, the playlist loading before the service
        // connection.
        for (int track = -1; track <= 0; track++) {
            screen.pause().stop().destroy();
            open(track, true);
            assertEquals("AutoPlayTrack " + track, "Playing Track 2", playing());
        }
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndSurviveARestart() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());

        screen.pause().stop().destroy();
        open();
        assertEquals(EXPANDED, rows());
        Menu options = shadowOf(activity).getOptionsMenu();
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        // From ALL_TRACKS the repeat indicator goes to off.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, audio.get().getRepeatMode());
    }

    @Test
    public void seekBarSeeksTheService() throws Exception {
        open();
        tap(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Reported as a user change, at half of the 1000 ms track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        run();
        int position = audio.get().getCurrentPosition();
        // The track plays on after the seek, so a small window past 500 is allowed.
        assertTrue("at " + position, position >= 500 && position < 600);
        // 500 ms is still under a second.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void goToCurrentTrack() throws Exception {
        open();
        tap(4);
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void survivesARotationWithItsState() throws Exception {
        open();
        tap(1);
        click(R.id.pause);
        // Recreating replaces the activity, so the reference must be taken again.
        screen.recreate();
        activity = screen.get();
        run();
        assertEquals(EXPANDED, rows());
        assertTrue(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).isSelected());
        assertEquals("Paused Track 2", playing());
        assertEquals("Track 2", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void aTrackThatFailsToPlayShowsTheError() throws Exception {
        // Row 2, "Remote track", uses this URL, so its playback fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        open();
        tap(2);
        assertEquals("Stopped", playing());
        assertEquals(app.getString(R.string.audio_unable_to_play, "Remote track"), text(R.id.track_title));
    }

    @Test
    public void aFailedExpansionLeavesTheResourceTracks() throws Exception {
        host.fail("/playlist.m3u");
        open();
        // With the M3U answering 404, the fifth row keeps its resource title.
        assertEquals(Arrays.asList("Track 1", "Track 2", "Remote track", "Live stream", "Remote playlist"), rows());
    }
}
